/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, and keeps the
 * play, pause and stop buttons, the time label and the track title in step with the player. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded and expanded
 * by Radio264219_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop undoes
 * both, so the receivers and the connection live only between those two calls. Row context menus
 * lead through the write-settings and storage permission steps to SetRingtoneService, with
 * pendingPermissionA and pendingPermissionB carrying the request across dialogs and callbacks.
 * Track info dialog text lives in fields that onSaveInstanceState and onCreate carry across
 * recreation.
 */
package com.dalroren.radio.al.alam;

import android.annotation.TargetApi;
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
 * The activity is its own click listener for the control buttons and the AudioListAdapter
 * item-click and context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio264219 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * One static checker is shared by every instance; isParentReachable is its only user here, and
	 * it always passes the "material" key.
	 */
	private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Passed to StationNames.getName to build the fallback share text when no track or item text
     * is available; it starts at -1.
     */
    int listeningId = -1;

    private int toolbarColor;
    private String statusText;

    /**
     * Set from playerConnection once the bound service connects and cleared in onDestroy; most
     * player calls check it for null first, because the bind completes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;

    private TrackInfoLoader loadingTask;
    private boolean cacheBound;

	/**
	 * Request code of a pending ringtone request: 1 for ringtone, 2 for notification sound, 3 for
	 * alarm. Every outcome (grant, denial, cancel, result) sets it and pendingPermissionB back to
	 * -1, which means nothing is pending.
	 */
	private int pendingPermissionA = -1;
    /**
     * Playlist index of the row whose sound is to be set, kept here because neither the permission
     * result nor the settings-screen result carries it.
     */
    private int pendingPermissionB = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

	private static boolean configured = true;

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
    protected boolean isParentReachable() { return appHelper.isReachable(this, "material"); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio264219_activity_title); }

	@Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour; the controls background then stays as the layout set it, but
		// the text colour is still applied below.
		if(color != -1)
		{
			toolbarColor = color;
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsContainer != null)
				controlsContainer.setBackgroundColor(toolbarColor);
		}

		// A textColor of -1 makes applyToolbarTheme fall back to the toolbar theme's text colour.
		applyToolbarTheme(textColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The codes are the ones retryWithStoragePermission passes to requestPermissions, so each
        // maps back to its ringtone type; the sound is set only when the first result is a grant,
        // and the index comes from pendingPermissionB. Example: code 3 granted with
        // pendingPermissionB 5 calls setRingtoneOf(5, TYPE_ALARM).
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingPermissionB, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        // Cleared after every result, including denials and codes handled by the superclass, so a
        // stale index can never be reused by a later request.
        pendingPermissionA = -1;
        pendingPermissionB = -1;
	}

	/**
	 * Second step of the chain, reached once writing system settings is allowed. The code and
	 * index are stored first so the dialog and permission callbacks can read them. If storage
	 * permission is missing the user is asked, with a rationale dialog first when the platform
	 * wants one, and onRequestPermissionsResult finishes the job; if it is already granted the
	 * sound is set at once. Example: code 2, index 4, permission held runs setRingtoneOf(4,
	 * TYPE_NOTIFICATION).
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void retryWithStoragePermission(int requestCode, int trackIndex)
	{
		pendingPermissionA = requestCode;
		pendingPermissionB = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used as the request code so
								// onRequestPermissionsResult can map the result back to the same
								// ringtone type.
								ActivityCompat.requestPermissions(Radio264219.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionA);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionA = -1;
								pendingPermissionB = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionA = -1;
						pendingPermissionB = -1;
					}
				});
				// Returning here leaves the pending values in place until the dialog is answered
				// or cancelled.
				return;
			}
			// The ringtone code doubles as the permission request code, which is how
			// onRequestPermissionsResult picks the ringtone type.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode)
		{
			case 1:
				setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionA = -1;
		pendingPermissionB = -1;
	}


	/**
	 * First step of the chain when the app may not write system settings. After confirmation it
	 * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50;
	 * onActivityResult then checks canWriteSettings and continues with the stored code and index.
	 * Declining or cancelling clears them.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionA = requestCode;
        pendingPermissionB = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    // Any button other than the positive one is treated as a refusal.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing with back or a touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M there is no separate grant for writing system settings, so true sends
     * callers straight to the storage step.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no telephony service is returned, and is false only when the device
     * reports PHONE_TYPE_NONE; onCreateItemContextMenu and setRingtoneOf use it to keep ringtones
     * away from devices without a phone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        boolean phoneCapable = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = true;
            } else {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream, and, for a ringtone, that the device has a phone; each
     * failure shows its own toast and returns. Only when all pass are the item, the playlist
     * folder and the type handed to SetRingtoneService.
     */
    private void setRingtoneOf(int trackIndex, int ringtoneType)
    {
        // Equal to Environment.MEDIA_MOUNTED, the only state in which the file can be written.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneReceiver is registered in onStart for this service's RINGTONE_SET
                    // and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to the name used in toast text: alarm is checked first, then
     * ringtone and notification; any other value throws IllegalArgumentException, so callers must
     * pass one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    @Override
    protected void setContentView()
    {
        // Inflates the layout holding the recycler, controls stub and ad container that onCreate
        // looks up by id.
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager set up next must exist before onStart registers the receivers with
		// it.
		super.onCreate(savedInstanceState);
		// Local Broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Toolbar
		setToolbarTitle(R.string.Radio264219_activity_title);
		// Play/Pause/Stop Controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the radio controls; NO_ID lets the inflated root keep its own id
		// instead of taking the stub's, and a failed inflate hides the stub.
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if(controls == null)
				controlsStub.setVisibility(View.GONE);
		}
		// Buttons are found once here and found again lazily by updatePlayPauseButtons if a field
		// is still null.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		// Audio Recycler View
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler has no null check, so the layout must provide R.id.recycler or onCreate
		// fails here.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needShowTrackInfo = false;
		if(savedInstanceState != null)
		{
			// Restore dialog info
			needShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The dialog flag, the last failed stream URL and any item whose info was still being
			// fetched come back from the bundle; a saved pending item counts as a reason to show
			// the info dialog again.
			showingTrackInfo = needShowTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				needShowTrackInfo = true;
			// Restore strings for dialog
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll offset is restored so onPrepareDialog can return the description to where
			// the user left it.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			// Redisplays the last track title so the label survives rotation before the player
			// sends fresh text.
			if(statusText != null)
				setTrackTitle(statusText);
			// Flags
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// These flags drive the refresh action and spinner in onCreateOptionsMenu.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean needAutoPlay = false;
		Intent thisIntent = getIntent();
		if(thisIntent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
			// activity does not restart a track.
			autoPlayTrack = savedInstanceState == null ? thisIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			needAutoPlay = thisIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is wanted on a fresh start unless the launch came from a
		// notification; refreshList or onServiceConnected acts on it once both the playlist and
		// the service exist.
		autoPlayPending = (savedInstanceState == null && !needAutoPlay);
		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built from the resource arrays at once; when it is busy its result
		// broadcast will supply the playlist.
		if(!Radio264219_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264219_track_types, R.array.Radio264219_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// The maximum age is 0 when the info dialog is to be shown and otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day.
				loadPlaylist(needShowTrackInfo || showingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio264219/radio_playlist_1041433_437239_264219";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264219_track_files, R.array.Radio264219_track_titles, R.array.Radio264219_track_descriptions, R.array.Radio264219_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// This overwrites the id set a few lines above, so the built playlist's id is the
				// class name.
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				// Installs the adapter and, if the service is already bound, runs any pending
				// autoplay.
				this.refreshList();
			}
		}
		else
		{
			// A restored instance keeps its saved expandability and refresh flags; only a fresh
			// start recomputes them. The spinner restarts if an expansion is still running.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264219_track_types, R.array.Radio264219_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio264219_PlaylistManager.isExpanding(this))
				this.startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		// -1 makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. If the user granted
		// access there, the stored request moves on to the storage permission step; if not, it is
		// dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionA != -1 && pendingPermissionB != -1)
				{
					retryWithStoragePermission(pendingPermissionA, pendingPermissionB);
				}
			}
			else
			{
				pendingPermissionA = -1;
				pendingPermissionB = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Sets textColor from the argument, or from the toolbar theme when given -1; if the theme
	 * attribute is absent, the previous value stays. highlightColor is the theme accent,
	 * defaulting to the text colour. The control icons are tinted and the title and time labels
	 * coloured with textColor.
	 */
	private void applyToolbarTheme(int colorFlag)
	{
		if(colorFlag != -1)
			textColor = colorFlag;
		else
		{
			int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(parentTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentTheme));
			}
		}
		highlightColor = textColor;

		int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(parentTheme != 0)
		{
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, parentTheme), textColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if(trackTitleText != null)
			trackTitleText.setTextColor(textColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setTextColor(textColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if(stopImage != null)
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * Starting colours, kept until a theme or swatch supplies one.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * The allowed flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; with the values set here only share and track info are
	 * offered.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareVisible = true;
	/**
	 * Blink phase: each tick shows the time label when true, hides it when false, then flips;
	 * starting false means the first tick hides it.
	 */
	private boolean blinkVisible = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the track info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Toggles the time label while playback is paused; startBlinking runs it, and stopBlinking
        // stops it and forces the label visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (blinkVisible){
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                }
                else{
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
				textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
	 * several toasts; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is kept on the toolbar with its icon when shareVisible; otherwise it is
		// removed.
		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{

				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{

					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for refreshable playlists; a spinner asked for before the
		// menu existed (progressWhenReady) starts now that the item can be found.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}


	/**
	 * Null whenever the menu has no refresh action; startRefreshAnimation then only records the
	 * request.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, and is saved in the bundle so
	 * recreation keeps it.
	 */
	private boolean progressWhenReady;
	/**
	 * True for expandable playlists; decides whether the menu offers refresh.
	 */
	private boolean needRefresh;
	private AudioCacheService cacheService;
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistCacheTask cacheTask;
	/**
	 * True while the track info dialog should be visible; cleared by its OK button or cancel,
	 * saved in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are the dialog's text, filled by the info callbacks and read by
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it is saved so
	 * a fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Consumed once by refreshList or onServiceConnected, whichever first has both a playlist and
	 * a service.
	 */
	private boolean autoPlayPending;
	/**
	 * URL of the last stream whose info fetch failed with code -1 or -3; isNewHtml uses it to skip
	 * fetching that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Description scroll offset, reset to 0 for new info and restored after recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum age;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and
	 * the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.LOAD", null, this, Radio264219_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264219_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Always yields "radio_event"; callers here discard the value.
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * False until the service is bound and a playlist exists; receivers and button state use it so
	 * a player busy with another playlist does not drive this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals the last one whose stream
	 * info failed.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty name, and checks that a file exists at the path
	 * the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.SAVE", null, this, Radio264219_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264219_playlist.json");
		Radio264219_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist from an expander holding only the id and modes, names the
	 * resource arrays to expand from, and asks it to save afterwards. The intent uses the
	 * application context. The spinner started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264219_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio264219/radio_playlist_1041433_437239_264219";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264219_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264219_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264219_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264219_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264219_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264219_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, the activity's own file
	 * that holds the list scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved mode wins, then the current playlist's mode, then the player's, then SEQUENTIAL. The
	 * saved string is an enum name() written by setShuffleMode, so valueOf maps it back; a name
	 * that is not a constant would throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adding the URI for remote
	 * items, then wraps it in the listening_to text. Example: title "News", artist "Band", album
	 * "Live", no year gives "News (Band, Live)". With no title the URI alone is used, and a null
	 * item yields empty inner text.
	 */
	private String describeItem(AudioItem item)
	{
		String itemText = "";
		if(item != null && item.title != null && item.title.length() > 0)
		{
			String itemArtist = item.artist;
			String itemAlbum = item.album;
			String itemYear = item.year;

			boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
			boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
			boolean hasYear = itemYear != null && itemYear.length() > 0;
			itemText = item.title;
			if(hasArtist || hasAlbum || hasYear)
			{
				itemText = itemText + " (";
				if(hasArtist)
				{
					itemText = itemText + itemArtist;
					if(hasAlbum)
					{
						itemText = itemText + ", " + itemAlbum;
					}
					if(hasYear)
					{
						itemText = itemText + ", " + itemYear;
					}
				}
				else if(hasAlbum)
				{
					itemText = itemText + itemAlbum;
					if(hasYear)
					{
						itemText = itemText + ", " + itemYear;
					}
				}
				else if(hasYear)
				{
					itemText = itemText + itemYear;
				}
				itemText = itemText + ")";
			}
			if(item.isRemote())
			{
				if(itemText.length() > 0)
				{
					itemText = itemText + " ";
				}
				itemText = itemText + item.uri;
			}
		}
		else if(item != null && item.uri != null && item.uri.length() > 0)
		{
			itemText = item.uri;
		}
		return getString(R.string.listening_to, new Object[] { itemText });
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before the task runs; every step reads the playlist and services through it.
		 */
		Radio264219 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks every playlist item until cancelled and returns whether any cache entry changed,
		 * so onPostExecute can decide whether the list needs a redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if(currentPlaylist != null && activity.cacheService != null)
			{
				// Cached flags are trusted only while storageReady is true and the file exists;
				// otherwise they are cleared.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					// When the player holds this playlist its current item marks the current row;
					// otherwise a placeholder item is compared.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Reconciliation rules: a cached entry whose file is unavailable is
							// unflagged; a DOWNLOADED entry becomes cached if its file exists,
							// else NONE; a QUEUED entry is queued again when downloads are allowed
							// and the item is downloadable and not live; a PLAYING or STREAMING
							// entry that is not the current item becomes STOPPED.
							if(activity.cacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.cached)
								{
									if(!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.markCached(url, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.markCached(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state is then taken from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if(playingThisPlaylist && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the cached flags are reconciled; the continue
					// statements skip entries that are already consistent, so changed is set only
					// when something was rewritten.
					int count = activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String url = item.uri;
							if(activity.cacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.cached)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.markCached(url, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.markCached(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the adapter alone.
			if(!this.isCancelled())
			{
				if(changed.booleanValue() && this.activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

			}
		}
	}

	/**
	 * With a refresh item the action view expands at once; without one the request is kept in
	 * progressWhenReady for onCreateOptionsMenu to honour.
	 */
	private void startRefreshAnimation()
	{
		if(refreshItem != null)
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
	 * Both branches clear progressWhenReady, so a request still waiting for the menu is dropped as
	 * well.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = false;
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// The label is forced visible because the blinker may have stopped in its hidden phase.
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop drops it.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Pause shows only when playing and the player holds this playlist; otherwise play shows, so
	 * exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the player is bound and holds this playlist. The title is written only
	 * while trackTitleView is null, which playTrack and onStop arrange. A position of -1 shows
	 * "0:00". While playing, the one-second progress loop is restarted, with removeCallbacks first
	 * so repeated calls do not stack loops.
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if(position != -1)
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter the first time and swaps its playlist after that, then scrolls to the
	 * row saved by savePlaylistPosition. Autoplay follows, only when both playlist and service
	 * exist: an explicit AutoPlayTrack once, otherwise track 0 if autoPlayPending. Either plays
	 * only when the player is stopped, or paused on another playlist.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264219));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(playlist != null && audioService != null)
			{
				if(autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped())
					{
						playTrack(autoPlayTrack);
					}
					else if(audioService.isPaused() && !sameList)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else
				{
					// With nothing pending there is no autoplay work, and autoPlayPending is
					// already false.
					if(!autoPlayPending)
					{
						return;
					}

					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped())
					{
						playTrack(0);
					}
					else if(audioService.isPaused() && !sameList)
					{
						playTrack(0);
					}
				}

				autoPlayPending = false;
			}
		}
	}

	// Hands the new playlist to the player, keeping the current track if the player already plays it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Keeps the player's place when a new playlist replaces the old one. If the player's
		// playlist neither matches the shown one nor is the same playlist as the new one, nothing
		// changes. Otherwise the index comes from the player's playlist when its item there is the
		// one playing; failing that, the playing item is looked up in the new playlist, first by
		// item, then by URI. Example: service index 2 whose item now sits at 5 in the new list
		// sets index 5. An invalid result leaves the new index untouched.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied onto the new playlist before the service receives
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles playlist manager results. A load is saved right after it is applied, a missing
	 * playlist starts an expansion, and an expansion or expand error stops the refresh animation.
	 * Repeat is kept from the playlist shown until then.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Decides whether the player should take the new playlist before the field is replaced, by
		 * comparing against the old playlist: yes when the player has none or holds the old one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = false;
			if(loaded)
			{
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = true;
				}

				// Repeat comes from the playlist shown until now, and shuffle from
				// getPlaylistMode, because the loaded playlist's own modes are overwritten.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio264219_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					// Blinking restarts when the loaded list is the one the player is paused on.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio264219_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
				return;
			}
			// Only an ERROR broadcast with a status acts here: ERROR_EXPANDING stops the spinner,
			// while ERROR_SAVING and ERROR_LOADING leave everything as it is.
			if(!"com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					switch(PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * On connect the cache service is stored, told which cache file to use, and asked to load this
	 * screen's cache file; on disconnect only the flags and loadingTask are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio264219_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			loadingTask = null;
		}
	};

	/**
	 * Runs once a second while the player plays: reads the position, shows it (a position of -1
	 * shows "0:00") and reschedules itself only while still playing, so pausing ends the loop. It
	 * posts through the seek bar when one exists, else through the time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {

						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The playlist index is set first so the player receives it, and the item comes from the
	 * adapter, so recyclerView must exist. Nothing happens without an item and a service. The
	 * player gets this playlist, autoplay is turned off, and the play action carries TRACK_INDEX.
	 * trackTitleView is dropped so updateNowPlaying rewrites the title. If not yet bound, it binds
	 * with the same intent and the connection callback refreshes the display.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if(adapter != null)
		{
			item = adapter.getItem(index);
		}
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * On connect the display is refreshed and blinking starts if paused. If the player already
	 * holds this same playlist, its object replaces the local one, so both share one current
	 * index; an empty or absent player playlist is given the local one instead. Pending autoplay
	 * then runs with the same stopped-or-paused-elsewhere rule as refreshList, and both autoplay
	 * markers are cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * The label is found lazily because the controls come from a stub and onStop clears cached
	 * views.
	 */
	private void setCurrentTime(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}


	/**
	 * statusText records the text so onSaveInstanceState can restore the title after recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Play hands this playlist to the player and plays its current index, or 0 without a playlist.
	 * Previous and next go through the player when it plays this playlist; otherwise they only
	 * move the playlist cursor and redraw rows. Shuffle toggles between SEQUENTIAL and SHUFFLE;
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264219");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					default:
						break;
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// 0 passes the item on to the superclass, 1 reports it handled.
		int handled = 0;
		switch (menuItem.getItemId())
		{
			// The scroll position is saved before expanding so refreshList returns to the same row
			// after the new playlist arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264219");
				handled = 1;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = 1;
				break;
			case R.id.share:
			{
				// Share text is the player's now-playing text plus the URI of a remote item, or
				// else describeItem for the playlist's current item, or else the station name from
				// listeningId. A now-playing text equal to no_track is left out.
				String analyticsString = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						analyticsString = getString(R.string.listening_to, new Object[] { title });
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote())
					{
						if (analyticsString.length() > 0) {
							analyticsString = analyticsString + " ";
						}
						analyticsString = analyticsString + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					analyticsString = describeItem(playlist.getCurrentItem());
				}
				if (analyticsString.length() == 0) {
					analyticsString = getString(R.string.listening_to, new Object[] { StationNames.getName(this, listeningId) });
				}
				Intent chooserIntent = new Intent("android.intent.action.SEND");
				chooserIntent.setType("text/plain");
				chooserIntent.putExtra("android.intent.extra.TEXT", analyticsString);
				startActivity(chooserIntent);
				handled = 1;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = 1;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = 1;
				}
				else
				{
					handled = 0;
				}
				break;
			// The shuffle items change the mode yet leave handled at 0, so the superclass also
			// receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = 0;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = 0;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = 1;
				}
				else
				{
					handled = 0;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = 1;
				}
				else
				{
					handled = 0;
				}
				break;
			default:
				handled = 0;
		}
		if (handled == 0) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex for refreshList, plus
	 * the player state and current track when a playlist exists. commit writes synchronously
	 * before the method returns.
	 */
	private void savePlaylistPosition()
	{
		String playerState;
		if(layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", pos);
					if(playlist != null)
					{
						playerState = playlist.playerState.name();
						prefsEditor.putString("playerState", playerState);
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}


	@Override
	protected void onPause()
	{
		// Saving the position here lets refreshList return to it when the screen comes back.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}


	/**
	 * Clears the fetch state at once, then on the main thread replaces progress dialog 3 with info
	 * dialog 2. Stream info adds the song title after a blank line and a block of status,
	 * listener, peak, maximum and bitrate lines; null or empty info gives the item title only.
	 * Artist, album and year are blanked because streams provide none.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String shoutcastInfo;
					if((info != null) && (info != StreamInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						String trackText;
						if(info.getSongTitle().length() > 0)
						{
							trackText = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackText = item.title;
						}
						trackInfoTitle = trackText;
						// A non-zero status reads as online, 0 as offline.
						String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo = statusText + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
								Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
						}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
								Integer.valueOf(info.peakListeners)
						}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
								Integer.valueOf(info.maxListeners)
						}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
								Integer.valueOf(info.bitrate)
						});
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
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


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the player holds this playlist, so another screen's
	 * playback never changes these controls.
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
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and pause with zeroed progress; Stopped resets
				// progress and blanks the title unless it already reads no_track; Playing restarts
				// the progress loop; Paused shows play and blinks the time. Rows are redrawn after
				// any state so their indicators follow.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
				return;
			}
			// Empty text becomes no_track. Non-empty text is blanked while the player is stopped,
			// unless the title already reads no_track, in which case the new text is shown.
			if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if(nowPlaying != null && nowPlaying.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR shows its message as the title; TRACK_CHANGED changes nothing here.
			if(!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public final void onItemClick(int positionClicked)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(positionClicked < 0)
		{
			return;
		}
		playTrack(positionClicked);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264219");
	}

	/**
	 * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the row position, which onContextItemSelected decodes. Ringtone also needs a
	 * phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && isPhoneCapable())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The row position is carried as the item id, so -1 means no row and falls to the
		// superclass.
		int playlistIndex = menuItem.getItemId();
		if( playlistIndex != -1 )
		{
			Intent shareIntent;
			AudioItem audioItem;
			int groupId = menuItem.getGroupId();
			switch(groupId)
			{
				// Groups 1 to 3 start the permission chain: straight to the storage step when
				// settings may already be written, else through the write-settings screen.
				case 1:
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							retryWithStoragePermission(1, playlistIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, playlistIndex);
						}
						return true;
					}
					break;
				case 2:
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							retryWithStoragePermission(2, playlistIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, playlistIndex);
						}
						return true;
					}
					break;
				case 3:
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							retryWithStoragePermission(3, playlistIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, playlistIndex);
						}
						return true;
					}
					break;
				// Sharing uses describeItem for the row, falling back to the station name when
				// that text is empty.
				case 4:
					if(shareAllowed)
					{
						AudioItem sharedItem;
						if(playlist != null)
						{
							sharedItem = playlist.getItem(playlistIndex);
							if(sharedItem != null)
							{
								String partText = describeItem(sharedItem);
								String shareText;
								if(partText.length() == 0)
								{
									shareText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, listeningId) });
								}
								else
								{
									shareText = partText;
								}


								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// The progress dialog's onPrepareDialog starts the fetch for pendingItem.
				case 6:
					if(playlist != null)
					{
						audioItem = playlist.getItem(playlistIndex);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 14 to 19 and 11 to 13 act on the row's player or cache entry; any group
				// that reaches break still returns true below.
				case 14:
				case 15:
					playTrack(playlistIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264219");
					return true;
				case 16:
					if(audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if(isPlaying)
						{
							boolean isCurrentItem = playlist.isCurrentIndex(playlistIndex);
							if(isCurrentItem)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(shareIntent);
								return true;
							}
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if(isPlaying)
						{
							boolean isCurrentItem = playlist.isCurrentIndex(playlistIndex);
							if(isCurrentItem)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(shareIntent);
								return true;
							}
						}
					}
					break;
				case 11:
				{
					if(playlist != null)
					{
						audioItem = playlist.getItem(playlistIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							String partText = audioItem.uri;
							String title = audioItem.title;
							// Each PendingIntent gets its own RequestCodes.next() code; with flags
							// 0, an earlier PendingIntent with an equal intent and the same code
							// would be returned with its old extras instead.
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlistIndex);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if(list != null)
							{
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", list.id);
							}

							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264219_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}

							Intent loadIntent = Radio264219_PlaylistManager.createLoadIntent(this, "Radio264219_playlist.json");
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if(autoplayIntent != null)
							{
								// With the cache service bound the download is started directly;
								// otherwise the same request goes to AudioCacheService as a
								// DOWNLOAD intent carrying the autoplay PendingIntent.
								if(cacheService != null)
								{
									cacheService.download(partText, false, true, autoplayIntent);
								}
								else
								{
									Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", partText);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264219");
								return true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
				case 19:
					if(playlist != null)
					{
						audioItem = playlist.getItem(playlistIndex);
						if(audioItem != null)
						{
							Intent intent;
							if(cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
								return true;
							}
							else
							{
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				// For the row the player is on, playback stops first; either way the cached
				// progress is reset to 0 and rows are redrawn.
				case 18:
					if(audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean rescheduleNeeded = false;
						if(isPlaying && playlist.isCurrentIndex(playlistIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if(cacheService != null)
							{
								cacheService.updateProgress(playlist.getUri(playlistIndex), 0);
							}
							rescheduleNeeded = true;
						}
						else if(cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(playlistIndex), 0);
							rescheduleNeeded = true;
						}
						if(rescheduleNeeded)
						{
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if(recyclerAdapter != null)
							{
								recyclerAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 12:
				{
					if(playlist != null)
					{
						audioItem = playlist.getItem(playlistIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.queueDownload(audioItem.uri);
								return true;
							}
							else
							{
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
					break;
				}
				case 13:
				{
					if(playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(playlistIndex);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				}
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled so its callback does not touch this destroyed
		// activity.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog on
	 * every show. Id 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Id 3 is the fetch progress;
	 * cancelling it stops the task and removes the dialog so the next show recreates it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section is shown only when its string is non-empty and hidden otherwise; the
		// description scroll is restored by posting, so it runs after layout has sized the text.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the info fetch: a live stream uses StreamInfoTask unless its URL last failed,
			// in which case empty info is shown at once; an asset uses AssetInfoTask on its file
			// descriptor; anything else uses RemoteInfoTask. With no pending item the progress
			// dialog is simply removed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.TrackListener streamInfoListener = new StreamInfoTask.TrackListener()
						{
							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								showTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String url, int code)
							{
								// A stream whose server has no info counts as failed.
								if (code == -3 || code == -1)
									lastBadHtml = item.uri;
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener trackInfoListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// An empty fetched title falls back to the item's own title; null info
						// blanks artist, album and year.
						String title = info != null ? info.title : null;
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					infoTask = assetTask;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the fetch state is cleared and the
						// progress dialog is removed through the handler.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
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
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			if (handler != null)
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
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED
		// status reloads with a one-day maximum age of 86,400,000 ms, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio264219_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The pending item is saved only while a fetch runs, and onCreate treats its presence as a
		// reason to reopen the info dialog.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so the description reopens at the
		// same place.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds with the START action unless already bound or binding. Each receiver is registered
		// only while its field is null and is unregistered and nulled in onStop, so registrations
		// stay paired.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Does nothing until the service connects; playerConnection refreshes the display again
		// then.
		updateNowPlaying();

	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// task, unbinds and unregisters. Progress callbacks are removed from both views that may
		// have posted them, cached views are dropped so they are looked up again, and the spinner
		// stops.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio264219_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		stopBlinking();
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Applies the mode to the shown playlist and to the player's, and persists the name read back
	 * by getPlaylistMode; the toast shows only for a non-empty message, which onClick passes and
	 * the menu does not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Tells the player first, then the shown playlist, and persists the mode name under
	 * REPEAT_MODE; the toast follows the same rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

}
