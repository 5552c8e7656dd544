/*
 * Runs one radio station screen. It builds a playlist from resource arrays or has a playlist
 * manager service load or expand one, shows it in a recycler list, and drives a bound audio
 * service by sending it intents to play, pause, stop, skip and go back. State comes back through
 * local broadcasts from the audio service and the playlist manager, and these update the title,
 * time text, seek bar and play/pause buttons. The binding and the receivers are normally set up in
 * onStart and released in onStop. Long-pressing a track offers track info, sound settings and
 * sharing. Track info is fetched behind progress dialog 3 and then shown in info dialog 2.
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
 * The activity is its own click listener for the control buttons, and it is also the list
 * adapter's item-click and context-menu listener, so taps on rows and on controls all arrive here.
 */
public class Radio265009 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity.
	 * Runnables posted from track-info callbacks therefore run on the main thread, where dialogs
	 * may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private TrackInfoLoader adRequest;
	
	/**
	 * Never reassigned in this class, so StationNames.getName receives -1 whenever the share text
	 * has nothing better to use.
	 */
	int fallbackNameId = -1;

	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio265009_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Codes 1 to 3 serve two purposes: they are permission request codes, and they select the
	 * sound type in ensureStoragePermission and onRequestPermissionsResult. Code 50 is only for
	 * the write-settings screen opened with startActivityForResult, and onActivityResult matches
	 * on it alone.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * The two pending fields carry a sound request across the asynchronous permission steps. -1
	 * means nothing is in flight. They are set together and cleared together whenever the chain
	 * finishes, is declined or is cancelled, and onActivityResult continues only when both are
	 * set.
	 */
	private int pendingRequestCode = -1; // Permission
	private int pendingRingtoneType = -1; // Permission
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and they are checked again in
	 * onContextItemSelected before acting. Share also controls whether the options menu keeps its
	 * share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Stores the request, then takes one of three paths. If storage permission is already granted,
	 * it maps the code to a RingtoneManager type, calls setRingtone at once and clears the pending
	 * state. Otherwise it either shows a rationale dialog first or requests the permission
	 * directly, and the answer arrives in onRequestPermissionsResult. For example, code 1 with
	 * position 4 and the permission granted gives setRingtone(4, TYPE_RINGTONE).
	 */
	private void ensureStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform says an explanation should be
			// shown, which typically means after an earlier denial.
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (show) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aButton) {
								switch (aButton) {
									case DialogInterface.BUTTON_POSITIVE:
										String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
										// Reads the field rather than the parameter. The field
										// still holds the code stored at the top of the method, so
										// the result comes back under that same code.
										ActivityCompat.requestPermissions(Radio265009.this,
												new String[]{permission},
												pendingRequestCode);
										break;
									// Cancel and any other button clear the pending state, so a
									// later unrelated permission result cannot act on a stale
									// position.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface aDialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						requestCode);
			}
		} else {
			// Any code other than 1 to 3 sets no sound, but the pending state is still cleared
			// below.
			switch (requestCode) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing system settings, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Saves the request and asks the user to open the system write-settings screen for this
	 * package. The outcome returns to onActivityResult under code 50, which checks the grant again
	 * and moves on to the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aButton) {
						switch (aButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI is a fixed string. It must match the application
								// id, or the settings screen opens for another package.
								intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
								startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Checks run in this order, and each failure shows a toast and stops: external storage
	 * mounted, playlist present, valid index, not a live stream, and telephony present for the
	 * ringtone type. On success the item, the playlist folder and the type are handed to
	 * SetRingtoneService, which does the work outside the activity. An index of -1 fails
	 * isValidIndex and shows the could-not-get-item toast.
	 */
	private void setRingtone(int aPosition, int aType) {
		// The literal is the value of Environment.MEDIA_MOUNTED. Any other storage state is
		// reported with the name of the requested sound type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(aPosition) ? playlist.getItem(aPosition) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio. Notification and alarm sounds
					// are allowed on Wi-Fi-only devices.
					if (!hasPhoneService() && aType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", aType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this file are mapped. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int aType) {
		int resId;
		switch (aType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + aType);
		}
		return getString(resId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. resultCode is not used; permission is
		// checked again instead. The chain then continues to the storage step with the saved
		// position, and only when both pending fields are set.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				// The user came back without granting the permission, so the chain ends here and
				// the saved position is discarded.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The position is not part of the permission result, so it comes from pendingRingtoneType,
	 * which was saved before the request. The pending state is cleared after every result,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				// An empty grantResults array means the request was interrupted, and it is treated
				// as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				// Codes outside 1 to 3 belong to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The same click listener serves both OK and Cancel and tells them apart by the button
	 * constant. Back or an outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aCallBack,
								   DialogInterface.OnCancelListener aCancelCallBack) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, aCallBack)
				.setNegativeButton(android.R.string.cancel, aCallBack)
				.setOnCancelListener(aCancelCallBack)
				.create()
				.show();
	}

	/**
	 * Lowercases the fixed type name and adds a suffix, giving "radio_event".
	 */
	static private String getEventName() {
		String basicName = "Radio".toLowerCase();
		return basicName + "_event";
	}
	
	/**
	 * The order matters. The broadcast manager is fetched first because onStart registers
	 * receivers with it. Then the control stub is inflated and the buttons wired, saved state is
	 * restored, autoplay is decided, and the playlist is either requested from the manager service
	 * or built on the spot from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// LocalBroadcastManager delivers only within this process. Every receiver in this class is
		// registered through this instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio265009_activity_title);

		boolean showingInfo = false;
		// The generic controls placeholder is filled with the radio controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps whatever id its layout gives it, instead of
			// taking an id from the stub.
			stub.setInflatedId(View.NO_ID);
			View child = stub.inflate();
			if (child == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not already cached, and gets a listener only if the
		// layout has it.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Tells the list that its own size does not depend on adapter contents, so changes to the
		// data do not trigger a full relayout of the list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (savedInstanceState != null) {
			// Keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a track-info fetch was under way when the state was saved. It
			// counts as showing info, which later makes loadPlaylist use a max age of 0.
			if (trackInfoItem != null) {
				showingInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean resuming = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The requested track is honored only on a fresh start. On recreation it is -1, so a
			// rotation does not restart playback. A launch from the notification sets resuming,
			// which turns autoStart off.
			autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			resuming = intent.getBooleanExtra("fromNotification", false);
		}
		// True only on a fresh launch that did not come from the notification. It is consumed by
		// onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
		// service.
		autoStart = (savedInstanceState == null && !resuming);
		
		// When the manager service is idle, this screen starts the work itself. When the manager
		// is busy, the screen only restores its flags and waits for the manager's broadcast.
		if (!Radio265009_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio265009_track_types,
					R.array.Radio265009_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 0 while track info is showing. Otherwise it is 1000 × 60 × 60 ×
				// 24 = 86,400,000 ms, which is one day.
				loadPlaylist((showingTrackInfo || showingInfo ? 0 : 1000 * 60 * 60 * 24));
			} else {
				// The non-expandable case builds the playlist synchronously from the four resource
				// arrays, so the list can be shown at once without any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio265009/radio_playlist_1041433_437239_265009";
				expander = expander.fromResources(this, R.array.Radio265009_track_files, R.array.Radio265009_track_titles,
						R.array.Radio265009_track_descriptions, R.array.Radio265009_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's name, the same value expandPlaylist uses, so both ways of
				// building produce playlists with the same id.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets needRefresh and playlistExpandable to the same
				// result. On recreation both keep their restored values.
				needRefresh = 
						playlistExpandable = Playlist.isExpandable(this, R.array.Radio265009_track_types,
								R.array.Radio265009_track_files);
			}
			// If an expansion is running, the refresh item is put into its expanded state now, or
			// as soon as the menu exists.
			if (Radio265009_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarTheme take the text color from the toolbar theme instead of
		// a given color.
		applyToolbarTheme(-1);
	}
	
	/**
	 * A swatch of -1 means none was found, and the controls keep their current background. The
	 * title color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	/**
	 * With -1 the color comes from the toolbar theme attribute. If that attribute is 0, no theme
	 * is set and toolbarColor keeps its earlier value. The resulting color tints the play, pause
	 * and stop icons and the title and time text.
	 */
	private void applyToolbarTheme(int theToolbarColor) {
		if (theToolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarColor = theToolbarColor;
		}
		// The tint starts as the toolbar color and is replaced by the theme's accent color only
		// when a toolbar theme exists.
		toolbarTint = toolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
		}
		// Icons are looked up again rather than taken from the cached fields, so this also works
		// when the buttons are not yet cached.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect. bindRequested
	 * stops a second bindService while one is pending. Both are reset together in onStop after
	 * unbinding, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * autoStart plays track 0 once a service and a playlist exist. autoPlayTrack selects a
	 * specific track instead, and -1 means none. Whichever path plays first resets both.
	 */
	private boolean autoStart;
	private int autoPlayTrack = -1;
	private int toolbarSwatchColor;
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	private boolean retainingInstance;
	private int displayRotation = -1;

	// Player Type Stuff
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One toast is reused, so rapid shuffle or repeat changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	// Blinker stuff

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts as false, so the first tick hides the time and flips the flag to true, and the next
	 * tick shows it again. The time therefore flashes while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Only starts the timer. The per-tick runnable does nothing until the time view has been
	 * looked up.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time visible, so it is not left hidden mid-cycle. Nothing happens while the time
	 * view has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Audio Cache Hooks

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;

	// Cache Service Hooks

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName aName, IBinder aBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)aBinder).serviceReference.get();
			cacheBound = true;

			// The file is selected before the load is requested, so the load applies to the chosen
			// file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio265009_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adRequest = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Playlist Manager

	private boolean playlistExpandable;

	/**
	 * Applies results from the playlist manager service. A loaded or expanded playlist replaces
	 * the local one but keeps the old repeat mode and the saved shuffle mode, and is merged into
	 * the audio service. A loaded list is also saved back. Not-loaded falls back to expanding from
	 * resources. Saved needs no action. Errors only end the refresh progress, and only for
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares against the list
				// the service was given earlier. A service with no playlist counts as a match.
				boolean match = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode mode = getPlaylistMode();

				// The manager hands the playlist over through static state rather than through the
				// intent, so this reads whatever the manager last stored.
				Playlist loaded = Radio265009_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					// Merging happens before the list view refresh, so the service's current track
					// and player state are copied onto the new list first.
					mergeServicePlaylist(playlist);
					refreshPlaylistView();

					// Writes the loaded list back through the manager. Expanded lists skip this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayback();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean match = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist loaded = Radio265009_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					mergeServicePlaylist(playlist);
					refreshPlaylistView();

					// The service gets the new instance only if it was already playing this
					// playlist or had none.
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The expansion has finished, so the refresh item returns to its normal state.
				hideRefreshMenu();
			} else if (!"com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (error != null) {
					// Enum.valueOf throws IllegalArgumentException on an unknown status name. Only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// Service Hooks

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connection it first refreshes the controls, resuming the blink if the service is
		// paused on this playlist. It then reconciles playlists: an empty service takes this one,
		// and if the service already holds the same playlist this screen adopts the service's
		// instance, so both share one current index. Last comes autoplay, where an explicit track
		// wins over autoStart. Example: launched with AutoPlayTrack 2 while the service is paused
		// on another playlist, loaded is false and track 2 plays.
		@Override
		public void onServiceConnected(ComponentName aName, IBinder aBinder) {
			ServiceBinder binder = (ServiceBinder)aBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			refreshPlayback();
			
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
     
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// setAutoPlay(false) is applied before any play intent, so handing over the list
				// by itself does not start audio.
				if (serviceList == null || serviceList.size() == 0) {
					// Use this instance of the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted instance, so the highlighted row
						// follows the service's index.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Worked out after the adoption above, so a shared playlist counts as loaded.
				boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
				// The track plays only when the service is stopped, or paused on a different
				// playlist. A paused session of this playlist is left for the user to resume. Both
				// flags are consumed either way, so a later rebind does not replay.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStart = false;
				} else if (autoStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
						playTrack(0);
					}
					autoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName aName) {
			// Only the flag changes. bindRequested stays true, so onStart does not bind again
			// until onStop resets it.
			serviceBound = false;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * False when either side is missing. The result depends on isSamePlaylist, not on object
	 * identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * of another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state extra. Enum.valueOf gives
				// NullPointerException for null and IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					// Preparing resets the seek bar and time to zero and shows pause. Playing
					// restarts progress polling. Paused starts the blink. Stopped clears a real
					// title but leaves the no-track text in place.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlayback();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Redraws every row after any state change, so per-row play indicators match the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seek_position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					setTimeText(TimeFormatter.format(seek_position));
				} else {
					int seek_position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seek_position));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is shown as the no-track string, not as a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A stopped service may still report text, e.g. after a cancelled download
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// Only the ERROR action shows text. TRACK_CHANGED falls through without any
				// change.
				String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}	
	}
	
	/**
	 * Polls the service once a second while it is playing and reposts itself on whichever view
	 * exists. When playback stops it stops reposting, and refreshPlayback starts it again. A
	 * position of -1 is shown as "0:00", and the seek bar is given -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek_position = audioService.getPosition();
					if (seek_position != -1) {
						seekBar.setProgress(seek_position);
						setTimeText(TimeFormatter.format(seek_position));
					} else {
						seekBar.setProgress(seek_position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seek_position = audioService.getPosition();
					if (seek_position != -1) {
						setTimeText(TimeFormatter.format(seek_position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar if it is not cached. The time text is reset even when there is no seek
	 * bar.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The view is looked up once and cached. Unlike the title view, it is not cleared in onStop.
	 */
	private void setTimeText(String aText) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(aText);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives into
	 * onSaveInstanceState and comes back in onCreate.
	 */
	private void setTrackTitle(String aTitle) {
		statusText = aTitle;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(aTitle);
		}
	}

	/**
	 * The playlist goes through static manager state rather than the intent, so it must be set
	 * before the service starts. The file name matches the one used by loadPlaylist and
	 * createLoadIntent.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.SAVE",
				null, this, Radio265009_PlaylistManager.class);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265009_playlist.json");
		Radio265009_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Stores the first fully visible row, so refreshPlaylistView can scroll back to it, together
	 * with the player state and the current track. Nothing is saved when no layout manager exists
	 * yet. commit writes synchronously.
	 */
	private void savePlaybackState() {
		int currentIndex = 0;
		if (layoutManager != null) {
			// Keep top track visible
			currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			if (currentIndex == -1) currentIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int track = playlist.getCurrentIndex();
						editor.putInt("currentTrack", track);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Play, pause and stop act only when a service is bound. Previous and next move the service
	 * when it plays this playlist; otherwise they move only the local cursor and redraw the list.
	 * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override // OnClickListener
	public void onClick(View aView) {
		if (aView != null) {
			int id = aView.getId();
			// Play hands this playlist to the service before starting it, so the service resumes
			// at this list's current index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio265009");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// This only changes the local cursor when the service is playing something else,
				// so the next Play starts from the new position.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, including a null one, counts as shuffle-on, so a
				// tap switches to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or a null repeat mode counts as OFF, so the first tap moves
				// to ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int aPosition) {
		if (aPosition < 0) {
			return;
		}
		playTrack(aPosition);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio265009");
	}

	/**
	 * Each entry's item id is the row position, so onContextItemSelected gets the position back
	 * from getItemId. The group id chooses the action. The track-info entry is added only when the
	 * item exists. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu aMenu, int aPosition) {
		if (playlist != null && playlist.isValidIndex(aPosition)) {
			AudioItem item = playlist.getItem(aPosition);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The position comes from the item id and the action from the group. Ids of -1 and unknown
	 * groups go to the base class. The return value reports the item as handled, except where the
	 * base class decides.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int position = -1;
		boolean retValue = true;
		position = aItem.getItemId();
		if (position != -1) {
			int menuGroup = aItem.getGroupId();

			// Group 11 downloads and then plays. A PLAY intent for the audio service is wrapped in
			// a PendingIntent and handed to the cache service, which fires it when the file is
			// ready. Only tracks that can be downloaded and are not live streams qualify.
			if (menuGroup == 11) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code. Equal intents with the
							// same code would otherwise be merged into one PendingIntent by the
							// platform.
							int requestIndex = RequestCodes.next();
							Playlist copyPlaylist = playlist;
							String title = item.title;

							Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (copyPlaylist != null) {
								intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", copyPlaylist.id);
							}
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265009_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}

							Intent managerIntent = Radio265009_PlaylistManager.createLoadIntent(this, "Radio265009_playlist.json");
							// A second PendingIntent lets the audio service ask the manager to
							// reload the saved playlist file before playing.
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestIndex, intent, 0);
							if (pendingIntent != null) {
								// The bound cache service is called directly. Without it, the same
								// request goes out as a DOWNLOAD start intent with autoplay set.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingIntent);
								} else {
									Intent cacheServiceIntent =
										new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
									cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheServiceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio265009");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else if (menuGroup == 12) {
				// Group 12 only queues the download, without autoplay.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								Intent cacheServiceIntent =
									new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
								cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
				}
			} else if (menuGroup == 13) {
				// Group 13 cancels a download, which needs the bound cache service and does
				// nothing without it.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			} else if (menuGroup == 6) {
				// Group 6 stores the item and opens progress dialog 3. onPrepareDialog starts the
				// fetch from trackInfoItem.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
			} else if (menuGroup == 14
					|| menuGroup == 15) {
				// Groups 14 and 15 both play the chosen row.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio265009");
			} else if (menuGroup == 16) {
				// Groups 16 and 17 pause or stop only when the chosen row is the service's current
				// track in this same playlist. Otherwise nothing happens.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// this is the same playlist so pause it in this service
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			} else if (menuGroup == 17) {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// this is the same playlist so stop it in this service
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			} else if (menuGroup == 18) {
				// Group 18 resets the stored progress of the row to 0. If that row is the one
				// playing, playback stops first. The list is redrawn only when something was
				// reset.
				boolean cleared = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// this is the same playlist so stop everything and clear the file
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						// currently playing something else, just clear the file
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (menuGroup == 19) {
				// Group 19 deletes the cached file, directly or through a DELETE start intent when
				// the cache service is not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent cacheServiceIntent =
								new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							startService(cacheServiceIntent);
						}
					}
				}
			} else if (menuGroup == 1) {
				// Groups 1 to 3 need the write-settings grant first and storage permission second.
				// Each branch runs only while its feature flag is on.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
				}
			} else if (menuGroup == 2) {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					}
				}
			} else if (menuGroup == 3) {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					}
				}
			} else if (menuGroup == 4) {
				// Shares the chosen row's description as plain text. Missing items or playlists
				// show a toast instead.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = buildNowPlayingText(item);
							// The station name is used when the built text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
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
			} else {
				retValue = super.onContextItemSelected(aItem);
			}
		} else {
			retValue = super.onContextItemSelected(aItem);
		}
		return retValue;
	}

	/**
	 * Sends the manager the resource array ids to expand in the background and asks it to save the
	 * result to the playlist file. An expander playlist without resources is stored as the
	 * manager's current list first. The refresh item is shown as busy until the PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio265009_PlaylistManager.class);

		// Path, source, modes and id match the synchronous build in onCreate, so both kinds of
		// playlist compare as the same playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio265009/radio_playlist_1041433_437239_265009";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist expanded = expander.build();
		Radio265009_PlaylistManager.setCurrentPlaylist(expanded);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265009_track_files);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265009_track_titles);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265009_track_descriptions);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265009_track_types);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265009_playlist.json");
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshMenu();
	}

	/**
	 * The refresh item is kept only when the playlist can be refreshed. A busy state requested
	 * before the menu existed is applied now. Share is shown as an icon when visible and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		boolean retval = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, aMenu);

		if (shareVisible) {
			MenuItem share = aMenu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			aMenu.removeItem(R.id.share);
		}
				
		if (needRefresh) {
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			// showRefreshMenu ran before the menu existed and left this flag set, so the busy
			// state is applied now that the item is available.
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload finishes the menu and decides the return value.
		retval = super.onCreateOptionsMenu(inflater, aMenu, true);
		return retval;
	}

	/**
	 * Expands the refresh item's action view. If the menu is not built yet, the request is kept in
	 * progressWhenReady and applied in onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not expand
	 * the item.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Acts only when the service is playing this playlist. The title is rewritten only when the
	 * title view is not cached, which playTrack and onStop arrange by clearing it. Removing the
	 * updater before posting it keeps a single pending update even when this runs repeatedly.
	 */
	private void refreshPlayback() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int seek_position = audioService.getPosition();
				setTimeText((seek_position != -1 ? TimeFormatter.format(seek_position) : "0:00"));
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying() ? true : false);
		}
	}

	private void playTrack(int aIndex) {
		if (playlist != null) {
			// The local index is set first, so the list highlights the row even when no service is
			// bound.
			playlist.setCurrentIndex(aIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem nextItem = (adapter != null ? 
				adapter.getItem(aIndex) : 
				null);
		if (nextItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			nextIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", aIndex);
			startService(nextIntent);
			// Clearing the cached view makes the next refreshPlayback look it up again and write
			// the new now-playing text.
			trackTitleView = null;
			// Binding again with the play intent covers a service that was unbound after the
			// screen started.
			if (!serviceBound) {
				bindRequested = true;
				bindService(nextIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when requested and the service
	 * is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean aShowPause) {
		boolean showPause = (aShowPause ? isPlayingCurrentPlaylist() : false);
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent. The two flags stop a second bind while the first is still
		// pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if it is null. onStop unregisters it and sets it back
		// to null, so start and stop pairs stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once instead of waiting for the next broadcast.
		refreshPlayback();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds and resets both bind flags, unregisters all three receivers,
	 * stops the blink and the progress polling, and drops cached views so they are looked up again
	 * later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Radio265009_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

		// The title view and seek bar are looked up again on the next use after the screen
		// returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. The autoplay rules match onServiceConnected. Whichever of the two runs first with both
	 * a playlist and a service consumes the flags.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio265009));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
    
		// getPreferences is private to this activity and is the file savePlaybackState wrote
		// "listIndex" to.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay waits until both exist. The flags stay set for onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// With no explicit track and autoStart off, there is nothing to start.
			if (!autoStart) {
				return;
			}
			boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
				playTrack(0);
			}
		}
		// Also reached after an explicit track, so autoStart is consumed in that case too.
		autoStart = false;
	}

	/**
	 * After the screen comes back, the manager's last recorded status decides what happens.
	 * EXPANDED expands again, and SAVED reloads with a max age of one day. Other statuses leave
	 * the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio265009_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

	/**
	 * Brings the service onto a new instance of the same playlist without losing its place. The
	 * playing track is located in the new list, the player state is copied, and the service gets
	 * the new list. If the service holds a different playlist, it is left untouched.
	 */
	private void mergeServicePlaylist(Playlist aNewList) {
		if (audioService == null || aNewList == null) {
			return;
		}
	    
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();

			// we need to update if current is saved or completely new
			if (!servicePlaylist.matches((Object)playlist)) {
				// A service list that is neither equal to the local list nor the same playlist as
				// the new one belongs to someone else, so nothing changes.
				if (!servicePlaylist.isSamePlaylist(aNewList)) {
					return;
				}
				
				// Figure out the playing track
				int activeTrackIndex = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only while it still points at the service's
				// current item. Example: index 5 now holds another item, so the new list is
				// searched first by item and then by URI, and a match at 7 becomes the current
				// index.
				if (activeTrackIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
					AudioItem activeItem = audioService.getCurrentItem();
					activeTrackIndex = -1;
					if (activeItem != null) {
						activeTrackIndex = aNewList.indexOf(activeItem);
						if (activeTrackIndex == -1) {
							activeTrackIndex = aNewList.indexOfUri(activeItem.uri);
						}
					}
				}
				// An item not found anywhere leaves -1, which fails isValidIndex, so the new list
				// keeps its own index.
				if (aNewList.isValidIndex(activeTrackIndex)) {
					aNewList.setCurrentIndex(activeTrackIndex);
				}
			}
			// Copies the player state even when the lists were equal, so the new instance reports
			// the same state as the service.
			aNewList.playerState = audioService.getState();
		}
	
		// Reached when the service has no list or when the lists belong together.
		audioService.setPlaylist(aNewList);
		audioService.playerType = 3;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the visible row every time the screen pauses, so returning to it restores the scroll
	 * position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		boolean retval = false;
		retval = super.onPrepareOptionsMenu(aMenu);
		return retval;
	}

	/**
	 * Refresh saves the scroll position before expanding. Repeat items need a playlist and
	 * otherwise go to the base class. Shuffle items also return the base class's answer. Share
	 * builds text from the service's current track, else from the playlist's current item, else
	 * from the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean retval = false;
		switch (aItem.getItemId()) {
			case R.id.refresh: {
				// Saving first lets refreshPlaylistView scroll back to this row once the expanded
				// list arrives.
				savePlaybackState();
				expandPlaylist();
				retval = true;
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio265009");
				break;
			}
			// Only shows a toast. No navigation happens here.
			case R.id.goto_current_track: {
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				retval = true; 
				break;
			}
			// These items pass a null title, so setRepeatMode shows no toast.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					retval = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					retval = super.onOptionsItemSelected(aItem);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					retval = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					retval = super.onOptionsItemSelected(aItem);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					retval = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					retval = super.onOptionsItemSelected(aItem);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// The shuffle mode is applied first, and the base class still decides the return
				// value.
				retval = super.onOptionsItemSelected(aItem);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				retval = super.onOptionsItemSelected(aItem);
				break;
			}
			case R.id.share: {
				retval = true;
				String text = "";

				// Example: the service reports "Song A" for a remote item, so the text is the
				// listening-to string for "Song A", a space, and the stream URI. The no-track text
				// is left out.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null
							&& nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}

					// Only remote items add their URI. Local files are identified by the
					// now-playing text alone.
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (current.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += current.uri;
						}
					}
				} else {
					// if not playing anything then use the current one in the playlist
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Used when the service has no track. A current index of -1 leaves the
						// text empty.
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// Empty text falls back to the station name, so the share sheet never gets an
				// empty body.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			default: {
				retval = super.onOptionsItemSelected(aItem);
				break;
			}
		}
		
		return retval;
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts, then appends the URI for
	 * remote items. Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)". Without a
	 * title the URI alone is used. The result is wrapped in the listening-to string, even for a
	 * null item.
	 */
	private String buildNowPlayingText(AudioItem aItem) {
		String nowPlayingText = "";

		if (aItem != null) {
			String title = aItem.title;
			if (title != null && title.length() > 0) {
				String album = aItem.album;
				String artist = aItem.artist;
				String shoutcast = aItem.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);

				// The brackets are added only when at least one of album, artist and year is
				// present.
				if (haveAlbum || haveArtist || haveShoutcast) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (haveShoutcast) {
						title += shoutcast;
					}
					title += ")";
				}
				// The space is added only when the title so far is not empty, then the URI
				// follows.
				if (aItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += aItem.uri;
				}
				nowPlayingText = title;
			} else {
				// With no title and no URI the inner text stays empty.
				String audioUrl = aItem.uri;
				if (audioUrl != null && audioUrl.length() > 0) {
					nowPlayingText = aItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores it under REPEAT_MODE
	 * in the shared audio preferences. A toast appears only for a non-empty title.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String aTitle) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// commit writes synchronously, so the mode is on disk before the method returns.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (aTitle != null && aTitle.length() > 0) {
			showToast(aTitle);
		}
	}

	/**
	 * The service's playlist may be a separate instance from the local one, so both get the mode.
	 * It is stored under PLAYLIST_MODE, where getPlaylistMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aMode, String aTitle) {
		if (playlist != null) {
			playlist.shuffleMode = aMode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		// If no service is bound, only the local list and the stored preference change.
		if (serviceList != null) {
			serviceList.shuffleMode = aMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aTitle != null && aTitle.length() > 0) {
			showToast(aTitle);
		}
	}

	/**
	 * Precedence: the stored preference, then the local playlist, then the service, then
	 * SEQUENTIAL. An unknown stored name makes valueOf throw. A local playlist with a null shuffle
	 * mode yields null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	/**
	 * A shared file name, unlike getPreferences, which is private to this activity and holds only
	 * the scroll and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}
	
	boolean showingTrackInfo;

	private void showToast(String aTitle) {
		if (aTitle != null && aTitle.length() > 0) {
			// The toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(aTitle);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset of the info dialog is captured only
	 * while it is showing and its view exists. Otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle aOutState) {
		super.onSaveInstanceState(aOutState);
		if (trackInfoItem != null) {
			aOutState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		aOutState.putString("LastBad7Html", lastBadHtml);
		aOutState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the view, so rotating keeps the reader's place in
		// the description.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				aOutState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		aOutState.putString("TrackInfoTitle", trackInfoTitle);
		aOutState.putString("TrackInfoAlbum", trackInfoAlbum);
		aOutState.putString("TrackInfoArtist", trackInfoArtist);
		aOutState.putString("TrackInfoYear", trackInfoYear);
		aOutState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		aOutState.putString("TrackInfoDescription", trackInfoDescription);

		aOutState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		aOutState.putBoolean("NeedRefreshAction", needRefresh);
		aOutState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		aOutState.putString("StatusText", statusText);
	}

	// Track Info Stuff

	TrackInfoTask infoTask;
	/**
	 * Volatile, so a write from any thread is seen by the thread that calls isNewHtml.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Dialog 2 shows track info in a custom view that stays in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is the
	 * indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int aId) {
		Dialog dlg = null;
		switch (aId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dlg = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface aDialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			// Cancelling stops the running task and removes the dialog, so the next showDialog(3)
			// creates it fresh and onPrepareDialog starts a new fetch.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dlg = progressDialog;
				break;
			}
			default: {
				dlg = super.onCreateDialog(aId);
				break;
			}
		}
		return dlg;
	}

	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * For dialog 2, it fills the fields and shows each optional section with its heading and
	 * divider only when the section has text. For dialog 3, it starts the fetch that matches the
	 * track type, and results come back through the handler, which swaps dialog 3 for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {
		super.onPrepareDialog(aId, aDialog);
		switch (aId) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						// A missing or empty title is shown as the no-title string.
						if (titleTextView != null) {
							titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title)));
						}
						
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// The same show-or-hide pattern repeats for artist, album, year, stream
						// detail and description.
						if (trackInfoArtist != null &&
								trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null &&
								trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null &&
								trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// Posting defers the scroll until after layout. Scrolling now
								// would do nothing because the content has no height yet.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3: {
				// Captured as final so the callbacks still know the track after trackInfoItem is
				// cleared.
				final AudioItem track = trackInfoItem;
				if (track != null) {
					// Live streams query stream metadata. Everything else reads tags from an asset
					// or a remote file.
					if (track.type.isLiveStream()) {
						// A URI whose last request failed is not fetched again. The dialog shows
						// the item with empty stream info instead.
						if (isNewHtml(track.uri)) {
							trackInfoItem = track;
							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
								@Override
								public void onStreamInfo(StreamInfo aResult) {
									showTrackInfo(track, aResult);
								}

								@Override
								public void onError(String aHtml, int aCode) {
									// The failed uri is remembered before the dialog switch, so
									// the next request for this stream is skipped. onStreamInfo
									// follows with the empty info.
									if (aCode == -3 || aCode == -1)
										lastBadHtml = track.uri;
								}
							};
							// Stored in infoTask, so cancelling dialog 3 or destroying the
							// activity can stop it.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(track.uri);
						} else {
							showTrackInfo(track, StreamInfo.empty());
						}
					} else {
						trackInfoItem = track;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo aResult) {
								// A null result goes to the error path, which shows the item with
								// empty stream info.
								if (aResult == null) {
									onTrackInfoError();
									return;
								}
								// Cleared before posting, so a late cancel of dialog 3 finds no
								// task and does not act.
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = aResult.title;
											trackInfoAlbum = aResult.album;
											trackInfoArtist = aResult.artist;
											trackInfoYear = aResult.year;
											// Tag results have no stream detail, so that section
											// stays hidden. The description comes from the
											// playlist item.
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							public void onTrackInfoError() {
								showTrackInfo(track, StreamInfo.empty());
							}
						};
						// Asset tracks are opened through the AssetManager and read with a file
						// descriptor. Remote ones are read from their URI.
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String assetPath = track.uri;

								// Example: folder "f" and URI "a.mp3" give "f/a.mp3". A null or
								// empty folder leaves the URI unchanged.
								String playlistFolder = (playlist != null ? playlist.folder : null);
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									assetPath = playlistFolder + "/" + assetPath;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(track, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(track.uri);
						}
					}
				} else if (handler != null) {
					// With no item to fetch, for example after a restore, the progress dialog is
					// just removed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Clears the task and the item at once, then switches from dialog 3 to dialog 2 on the main
	 * thread with the scroll position reset.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo aResult) {
		infoTask = null;
		trackInfoItem = null;
	
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(track, aResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Real stream info gives a title with the current song and a multi-line detail block of
	 * status, listener counts and bitrate. The empty info gives the plain item title and no
	 * detail. Artist, album and year are cleared either way, and the description comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem aItem, StreamInfo aInfo) {
		String trackDetail;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// info.
		if (aInfo != null && aInfo != StreamInfo.empty()) {
			String NL = System.getProperty("line.separator");
			// Example: item title "Station" and song "Tune" give "Station", a blank line, and then
			// "Tune".
			trackInfoTitle = (aInfo.getSongTitle().length() > 0 ?
					aItem.title + NL + NL + aInfo.getSongTitle() :
					aItem.title);
			// A status of 0 is shown as offline, and any other value as online.
			trackDetail = getString(aInfo.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + NL +
				getString(R.string.metadata_current_listeners, Integer.valueOf(aInfo.currentListeners),
					Integer.valueOf(aInfo.uniqueListeners)) + NL +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(aInfo.peakListeners)) + NL +
				getString(R.string.metadata_max_listeners, Integer.valueOf(aInfo.maxListeners)) + NL +
				getString(R.string.metadata_bitrate, Integer.valueOf(aInfo.bitrate));
		} else {
			trackInfoTitle = aItem.title;
			trackDetail = "";
		}
		trackInfoShoutcast = trackDetail;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = aItem.description;
	}

	/**
	 * False for a null URI or for the last URI that failed, so that stream is not queried again.
	 */
	private boolean isNewHtml(String aHtml) {
		return (aHtml != null && !aHtml.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file on disk at the path the
	 * service reports.
	 */
	private boolean hasCachedFile(String aFileName) {
		return audioCacheService != null && aFileName != null && aFileName.length() > 0
				&& new File(audioCacheService.getFilePath(aFileName)).exists();
	}

	/**
	 * Loads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Works in the background to bring the cache service's records in line with the files on disk
	 * and with the player. It returns true when anything changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads it without a null check.
		 */
		Radio265009 activity;
	
		@Override
		protected final Object doInBackground(Object[] aParameters) {
			boolean modified = false;
	
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(modified);
			}
	
			// A cached flag is kept only when isWifi is true and the file exists. Queued items are
			// queued again only when downloads are allowed.
			boolean allowed = NetworkState.isWifi();
			boolean queue = NetworkState.isDownloadAllowed();
			// With a service, the play state of each row is also brought up to date. Without one,
			// only the cached flags are fixed.
			if (activity.audioService != null) {
				boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem activeItem = (active ? activity.audioService.getCurrentItem() : AudioItem.empty());
				int length = activity.playlist.size();
				// The loop checks isCancelled on every pass, so cancel(true) from onStop ends it
				// early.
				for (int i = 0; !isCancelled() && i < length; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean trackMatch = item.isSameAs(activeItem);
					// Items the cache service does not know are skipped here, but the active
					// track's status below is still set.
					if (activity.audioCacheService.isAvailable(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// A cached item whose file is missing, or that is not on Wi-Fi, is
						// unmarked.
						if (cacheItem.cached) {
							if (!(allowed && activity.hasCachedFile(cacheItem.fileName))) {
								activity.audioCacheService.markCached(uri, false);
								modified = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A finished download is marked as cached only if its file is present
							// on Wi-Fi. Otherwise its state goes back to NONE.
							if (allowed && activity.hasCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.markCached(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							modified = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// A row still marked as playing or streaming that is not the active track
						// is set to STOPPED.
						if (queue && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!active || !trackMatch)) {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							modified = true;
						}
					}

					// The active track's status comes from the service: STREAMING or PLAYING while
					// playing, and PAUSED when paused. A stopped service leaves the row unchanged.
					if (active && trackMatch) {
						CacheItem.CacheState status;
						if (activity.audioService.isPlaying()) {
							status = (activity.audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING);
						} else if (activity.audioService.isPaused()) {
							status = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						activity.audioCacheService.setItemStatus(uri, status);
						modified = true;
					}
				}
			} else {
				// Without a service, only cached flags and finished downloads are reconciled. Play
				// states are left alone.
				int length = activity.playlist.size();
				for (int i = 0; !isCancelled() && i < length; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.audioCacheService.isAvailable(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// Kept as is when it is still valid, otherwise unmarked.
						if (cacheItem.cached) {
							if (allowed && activity.hasCachedFile(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.markCached(uri, false);
						} else {
							// Only finished downloads need their cached flag fixed.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (allowed && activity.hasCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.markCached(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						modified = true;
					}
				}
			}
    
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object aResult) {
			// A cancelled task does not redraw, since the screen may already be stopped.
			if (isCancelled()) {
				return;
			}
			// A null result counts as no change.
			boolean result = (aResult != null ? ((Boolean)aResult).booleanValue() : false);
    
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given max age in milliseconds. The
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long aTimeoutMilliSecs) {
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.LOAD",
				null, this, Radio265009_PlaylistManager.class);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265009_playlist.json");
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", aTimeoutMilliSecs);
		startService(playlistIntent);
	}

	/**
	 * Cancels any running info task and drops the track and service references before the base
	 * class tears the screen down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
}
