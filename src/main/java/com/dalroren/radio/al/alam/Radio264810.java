/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in play, pause and stop buttons, a time label and a track
 * title. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio264810_PlaylistManager, which hands the result back through a static cached playlist plus a
 * local broadcast. Broadcast receivers and the service binding live only between onStart and
 * onStop. A long press opens a context menu for setting ringtones (after permission steps),
 * sharing, cache actions and a track info dialog whose metadata loads asynchronously. Shuffle and
 * repeat modes persist in shared preferences.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls back.
 */
public class Radio264810 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean flagEnabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	/**
	 * The three receiver fields are non-null only between onStart and onStop; onStart's null
	 * checks keep each receiver registered once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a running sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, saved in onSaveInstanceState and restored by a
	 * posted scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written just before showDialog(2), read in onPrepareDialog, and
	 * carried across recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as GettingTrackInfo so
	 * onCreate knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last URI whose stream query failed with code -3 or -1; isNewHtml compares against it so that
	 * URI is not queried again. The volatile keyword makes a write from another thread visible
	 * here.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not launched from a notification; the first place that has both a
	 * playlist and a service consumes it and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the system asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can apply it; saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and compared against the no_track string.
	 */
	private String statusText;
	/**
	 * Passed to StationNames.getName for the share fallback text.
	 */
	int stationId = -1;
	
	private PlayerType streamType = PlayerType.STREAM;
	boolean showingTrackInfo;
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBinding is set before bindService and blocks a second bind from onStart while one is
	 * pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature flags for the context menu and share action; each is checked both when the menu is
	 * built and when an item is picked.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Connection to AudioCacheService; the binder exposes the service through serviceReference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// On connect, keeps the service instance, marks it bound, selects the cache data file
			// and requests a load from the activity's own cache file.
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264810_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clears the bound flag and the pending load task when the cache service goes away.
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; task callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioService audioService;
	private TrackInfoLoader cacheLoadTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Second permission step for the ringtone flow; ringtoneType is 1, 2 or 3 (ringtone,
	 * notification, alarm) and also serves as the permission request code, so
	 * onRequestPermissionsResult can map the answer back. The type and index are stored first
	 * because the dialog and the asynchronous result need them later. With storage write
	 * permission already granted it calls setAsRingtone at once and clears the pending values.
	 */
	private void requestRingtonePermission(int ringtoneType, int index)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		
		int permissionCheck =
			ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The system says a rationale should be shown, so the user confirms first; OK requests
			// the permission, Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = 
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									String [] permissions = 
									{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									};
									// Uses the stored pendingRequestCode, which equals the
									// ringtoneType passed in, as the request code.
									ActivityCompat.requestPermissions(Radio264810.this, 
										permissions, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Clearing both values stops a later result from acting on a
									// stale track index.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					};
					
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request),
						listener,
						cancelListener);
			}
			else
			{
				// No rationale needed, so the system prompt opens directly with the ringtone type
				// as request code.
				String [] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
		}
		else
		{
			// Maps 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types; any
			// other value does nothing.
			switch (ringtoneType)
			{
				case 1:
				{
					setAsRingtone(
						index, 
						android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(
						index, 
						android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(
						index, 
						android.media.RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			
			// The request is finished here, so nothing stays pending for onActivityResult or
			// onRequestPermissionsResult.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Blinks the time label while playback is paused: each tick applies the current flag and flips
	 * it, so a false flag hides the label and the next tick shows it again. Started on Paused and
	 * stopped on Preparing, Playing, Stopped and in onStop.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		}
	);

	/**
	 * -1 means no ringtone request is pending; otherwise it holds the type 1 to 3.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Asks Radio264810_PlaylistManager to load the saved playlist JSON; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers
	 * pass 0 or 86,400,000 ms (24 hours) as the max age value.
	 */
	private void requestPlaylistLoad(long delayFromLastLoadMillisecs)
	{
		Intent playlistManagerIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.LOAD",
			null,
			Radio264810.this,
			Radio264810_PlaylistManager.class);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264810_playlist.json");
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", delayFromLastLoadMillisecs);
		startService(playlistManagerIntent);
	}
	
	/**
	 * Fills the track info fields for a live stream and opens dialog 2. The task fields are
	 * cleared first, since the fetch is over, and the work is posted to the handler so the dialogs
	 * change on the UI thread whatever thread delivered the info.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						String shoutcastInfo;
						// Drops the progress dialog before the info dialog is shown.
						removeDialog(3);
						
						// Null or the shared empty instance means no server info, so the shoutcast
						// text stays empty and onPrepareDialog hides that section.
						if ( (info == null) || (info == StreamInfo.empty()) )
						{
							shoutcastInfo = "";
							trackInfoTitle = item.title;
						}
						else
						{
							String lineSeparator = System.getProperty("line.separator");
							String stationName = info.getSongTitle();
							
							if ( (stationName.length() > 0) )
							{
								// Example: title "Station A" and song "Song B" give "Station A", a
								// blank line, then "Song B".
								trackInfoTitle = item.title + lineSeparator + lineSeparator + stationName;
							}
							else
							{
								trackInfoTitle = item.title;
							}
							
							int currentListeners = info.currentListeners;
							int uniqueListeners = info.uniqueListeners;
							int peakListeners = info.peakListeners;
							int maxListeners = info.maxListeners;
							
							// One line each for online or offline status, current and unique
							// listeners, peak, maximum and bitrate, joined with the platform line
							// separator.
							shoutcastInfo =
								getString(
									((info.status != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline)))
								+ lineSeparator
								+ getString(
									R.string.metadata_current_listeners,
									new Object[] {currentListeners,
										uniqueListeners})
								+ lineSeparator
								+ getString(
									R.string.metadata_peak_listeners,
									new Object[] {peakListeners})
								+ lineSeparator
								+ getString(
									R.string.metadata_max_listeners,
									new Object[] {maxListeners})
								+ lineSeparator
								+ getString(
									R.string.metadata_bitrate,
									new Object[] {info.bitrate});
						}
						
						trackInfoShoutcast = shoutcastInfo;
						// Artist, album and year are blank for streams, so those sections are
						// hidden; scroll starts at the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Builds the share text for an item. With a title it appends any album, artist and year in
	 * parentheses, for example title "Song", album "A", year "1999" and no artist give "Song (A,
	 * 1999)"; remote items then get a space and their URI. Without a title the URI alone is used,
	 * and with neither the empty string is wrapped. The result is always run through the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item)
	{
		String itemString = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Get any additional info
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				hasAlbum = true;
				if (album == null || album.length() == 0) hasAlbum = false;
				hasArtist = true;
				if (artist == null || artist.length() == 0) hasArtist = false;
				hasYear = true;
				if (year == null || year.length() == 0) hasYear = false;
				
				// Only the fields present appear, in album, artist, year order, separated by
				// commas.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// Remote items carry their URI so the recipient can open the stream.
				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				itemString = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					itemString = item.uri;
				}
			}
		}
		
		String itemDescription = getString(R.string.listening_to, itemString);
		
		return itemDescription;
	}

	/**
	 * Shows pause only when playing is true and the service holds this activity's playlist; in
	 * every other case play is shown and pause hidden, so at most one of the two is visible. The
	 * buttons are looked up lazily because the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing ? isPlayingPlaylist() : false;
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNew = html != null && !html.equals(lastBadHtml);
		
		return isNew;
	}

	/**
	 * Index from the AutoPlayTrack intent extra on a fresh start, -1 when absent; reset to -1 once
	 * used so it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reuses one Toast so a quick series of messages replaces the text instead of queueing toasts;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Track index waiting for a permission answer, -1 when none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * First permission step on devices that need a grant to write system settings: after
	 * confirmation it opens the system write-settings screen for this package with request code
	 * 50, and onActivityResult rechecks and continues with requestRingtonePermission using the
	 * stored type and index. Cancel or back clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = 
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			};
			
			DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
			showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Refreshes the seek bar and time label once a second while the service plays. A position of
	 * -1 shows "0:00". It reposts itself on the seek bar if there is one, otherwise on the time
	 * label, and stops rescheduling once playback stops; refreshPlaybackUi starts it again, and
	 * onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int timeMillisecs;
				if (seekBar != null)
				{
					timeMillisecs = audioService.getPosition();
					if (timeMillisecs != -1)
					{
						seekBar.setProgress(timeMillisecs);
						setTimeText(TimeFormatter.format(timeMillisecs));
					}
					else
					{
						seekBar.setProgress(timeMillisecs);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					// Returning here keeps the seek bar branch from also posting on the time
					// label, which would run two chains at once.
					return;
				}
				else
				{
					timeMillisecs = audioService.getPosition();
					if (timeMillisecs != -1)
					{
						setTimeText(TimeFormatter.format(timeMillisecs));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Looks the label up on first use, since it lives in the inflated controls layout, and skips
	 * silently if it is absent.
	 */
	private void setTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * A cachedTextColor of -1 means resolve the text color from the toolbar_theme attribute; any
	 * other value is used as is. The accent color starts as the text color and is replaced by the
	 * theme's accent when that theme resolves. Play, pause and stop icons are tinted with SRC_IN
	 * so only their shape takes the text color, and the title and time labels get the same color.
	 */
	private void applyToolbarColors(int cachedTextColor)
	{
		int themeRes;
		if (cachedTextColor == -1)
		{
			themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the attribute did not resolve, so the previous text color
			// stays.
			if (themeRes != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else
		{
			toolbarTextColor = cachedTextColor;
		}
		
		toolbarAccentColor = toolbarTextColor;
		themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTextColor);
		}
		
		// Update button colors
		ImageView imgv;
		imgv = (ImageView)findViewById(R.id.play);
		if (imgv != null) imgv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		imgv = (ImageView)findViewById(R.id.pause);
		if (imgv != null) imgv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView txtv;
		txtv = (TextView)findViewById(R.id.track_title);
		if (txtv != null) txtv.setTextColor(toolbarTextColor);
		txtv = (TextView)findViewById(R.id.time_current);
		if (txtv != null) txtv.setTextColor(toolbarTextColor);
		imgv = (ImageView)findViewById(R.id.stop);
		if (imgv != null) imgv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type, that the device has a phone radio;
	 * each failure shows a long toast naming the problem. On success it hands the item, its folder
	 * and the type to SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR
	 * broadcast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Verify that we have a playlist
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						final String type = getRingtoneTypeName(ringtoneType);
						String caption = getString(
							R.string.unable_to_set_live_stream,
							type);
						Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
						return;
					}
					
					// A device whose phone type is none cannot ring, but notification and alarm
					// sounds are still allowed.
					if (!(isPhoneCapable()) && (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent setRingtoneIntent = new Intent(
						this, 
						SetRingtoneService.class);
					setRingtoneIntent.putExtra(
						"com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
						item);
					setRingtoneIntent.putExtra(
						"com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					setRingtoneIntent.putExtra(
						"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(setRingtoneIntent);
				}
				else Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
		else
		{
			String type = getRingtoneTypeName(ringtoneType);
			String caption = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Makes the index current, then starts playback only when the adapter returns an item and the
	 * service is known. startService keeps the service running beyond the binding. Clearing
	 * trackTitleView makes the next refreshPlaybackUi set the title again, because that method
	 * writes the title only when the cached view is null.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				Radio264810.this,
				audioService.getClass());
			intent.putExtra(
				"com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			trackTitleView = null;
			
			// Not yet bound: bind with the same intent and let onServiceConnected refresh the UI;
			// when bound, refresh now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else 
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Binding to AudioService; on connect it stores the service, refreshes the controls, restarts
	 * blinking if the service is paused on this playlist, syncs the playlist and performs any
	 * pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				// onStop stops the blink timer, so blinking resumes here when a paused service is
				// bound again.
				if (isPlayingPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			
			if (playlist != null && (audioService != null))
			{
				// Sync playlist to what the service is playing
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the activity's playlist.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					// Use activity playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist)) // Just use the service instance
				{
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
				}

				// Start playing any autoplay track; as in setupPlaylistAdapter, only when the
				// service is stopped, or is paused on a different list.
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on another list gives true and the pending track plays;
				// service paused on this list gives false, so a rebind does not restart it.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
				// Either path clears both autoplay markers, so autoplay happens once whether the
				// service or the playlist arrives second; setupPlaylistAdapter does the same when
				// the playlist arrives after the service.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (mayAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}

		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameId;
		switch (ringtoneType)
		{
			case android.media.RingtoneManager.TYPE_ALARM:
			{
				typeNameId = R.string.alarm_sound;
				break;
			}
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
			{
				typeNameId = R.string.notification_sound;
				break;
			}
			case android.media.RingtoneManager.TYPE_RINGTONE:
			{
				typeNameId = R.string.ringtone;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		final String typeName = getString(typeNameId);
		return typeName;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Requests a fresh expansion of the resource-defined playlist. The intent carries only
	 * resource array ids, so a skeleton playlist (path, automatic source, current shuffle mode,
	 * repeat off, class name as id) goes through the manager's static cache. The manager is told
	 * to save after expanding and answers with PLAYLIST_EXPANDED or an ERROR broadcast; the
	 * refresh progress shown here is hidden on either.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio264810_PlaylistManager.class);
			
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264810/radio_playlist_1041433_437239_264810";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the same id onCreate gives the playlist built straight from resources.
		expander.id = getClass().getName();
		
		// Send the playlist to the expander via the cached instance
		Radio264810_PlaylistManager.setCachedPlaylist(expander.build());

		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264810_track_files);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264810_track_titles);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264810_track_descriptions);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264810_track_types);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264810_playlist.json");
		playlistManagerIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the listIndex saved by savePlaylistPosition (0 if none). With both a playlist and a
	 * service it performs any pending autoplay, using the same stopped-or-paused-elsewhere rule as
	 * onServiceConnected; without them the markers stay for onServiceConnected to use.
	 */
	private void setupPlaylistAdapter()
	{
		if (playlistView == null) return;
		
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(
				new AudioListAdapter(
					this,
					this,
					Radio264810.this,
					playlist,
					R.layout.audio_list_row_radio264810));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist == null || (audioService == null)) return;

		if (autoPlayTrack >= 0)
		{
			final Playlist serviceList = audioService.getPlaylist();
			boolean sameAsService = playlist.isSamePlaylist(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
			{
				playTrack(autoPlayTrack);
			}
			
			// The track index is consumed even when the service state blocks playback, so it is
			// never retried.
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart)
		{
			final Playlist serviceList = audioService.getPlaylist();
			boolean sameAsService = playlist.isSamePlaylist(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
			{
				playTrack(0);
			}
		}
		else return;

		autoPlayOnStart = false;
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file, holding
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
		
		return prefs;
	}

	/**
	 * Order of precedence: saved preference, then the activity playlist, then the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode()
	{
		Playlist.ShuffleMode currentShuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) currentShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (currentShuffleMode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return currentShuffleMode;
	}

	/**
	 * Saves the first fully visible row as listIndex, using 0 when none is fully visible
	 * (NO_POSITION), plus the playlist's player state name and current track. commit writes
	 * synchronously, so the values are stored before onPause returns.
	 */
	private void savePlaylistPosition()
	{
		int firstVisibleItem;
		if (layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with this activity's,
	 * whether or not it is actually playing; most UI updates and receiver handling are gated on
	 * it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings permission comes with installation, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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
	 * Only a reported phone type of none gives false; a missing TelephonyManager counts as phone
	 * capable.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = 
			(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Expands the refresh action view as a progress indicator; before the menu exists it only sets
	 * the pending flag, which onCreateOptionsMenu picks up.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Always clears the pending flag, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshProgressPending = false;
	}

	/**
	 * Runs only when the service holds this playlist. With a track it writes the title just once
	 * per view lookup (further titles come from broadcasts), shows the position ("0:00" for -1)
	 * and, while playing, restarts the progress updater after removing any queued run so only one
	 * chain ticks. Without a track the time resets to "0:00".
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			// Get the most recent song if there is one
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int timeMillisecs = audioService.getPosition();
				if (timeMillisecs != -1)
				{
					setTimeText(TimeFormatter.format(timeMillisecs));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static cache, since the intent carries only the
	 * file name; completion is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.SAVE",
			null,
			Radio264810.this,
			Radio264810_PlaylistManager.class);
		playlistManagerIntent.putExtra(
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264810_playlist.json");
		Radio264810_PlaylistManager.setCachedPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Applies the mode to the activity and service playlist objects (which may be the same
	 * instance), persists it as PLAYLIST_MODE so getCurrentShuffleMode prefers it later, and
	 * toasts a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) playlist.shuffleMode = mode;
		
		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) svcPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Updates the service through setRepeatMode and the activity playlist directly, then persists
	 * REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
			
		if (message != null && message.length() > 0) showToast(message);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list is not the same playlist as the new one, the service keeps its own
		// list and nothing changes. Otherwise the service's current index is kept when it still
		// points at the service's current item, else the item is searched in the new list, first
		// as an item and then by URI. Example: the service plays an item at index 4 that sits at
		// index 2 in the new list, so indexOf returns 2 and that becomes current. The service's
		// playback state is copied before handing over.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					
					// Synchronize the service data with the newly loaded data
					int newIndex = servicePlaylist.getCurrentIndex();
					if ( (newIndex == -1) ||
						!AudioItem.areSame(
							servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem()) )
					{
						// Find the current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					
					// An index that is not found (-1) leaves the new list's current index as
					// loaded.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Negative indices are ignored; a valid tap plays the track and logs a Play analytics event.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Ensure item is valid
		if (index < 0) return;
		
		playTrack(index);
		
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264810");
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
			{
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles AudioService broadcasts, ignoring all of them unless the service holds this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!(isPlayingPlaylist())) return;
			
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlaybackState constant name; null or an unknown name
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing resets the display: title from the service, pause shown, seek bar
					// and time at zero, and blinking stopped with the label forced visible since a
					// tick may have hidden it.
					case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();

							setTrackTitle(title);
						}
						
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
							
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows play and starts blinking the time label.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null) blinkTimer.start();
						break;
					}
					// Stopped zeroes the seek bar and time, shows play, ends blinking and blanks
					// the title unless it already shows the no_track text.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				
				// Every state change redraws the rows so their per-item indicators follow the
				// player.
				RecyclerView.Adapter listAdapter = playlistView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions come in milliseconds; the seek bar moves only when it exists, the time
				// label always.
				int seekPosition;
				
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string; while the service is stopped a
				// non-empty text is replaced by "" unless the title already shows no_track, which
				// matches what the Stopped state leaves on screen.
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title; a missing message leaves the title unchanged.
				String errorMessage = 
					intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the current
	 * one, a missing saved list triggers expansion, and errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the same one, false when no service is bound.
				final boolean isPlayingPlaylist =
					(audioService != null) ? (
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) ) ) : false;
					
				// Loaded and expanded lists keep the current list's repeat mode, off without one.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				// Get the playlist instance that was loaded by the service
				Playlist loadedPlaylist = Radio264810_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					// Syncing the service before the adapter update keeps the service's current
					// track in the new list; the list is then saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupPlaylistAdapter();
					savePlaylist();
					
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null)
					{
						// A paused service on this list gets blinking back, as in
						// onServiceConnected.
						if (isPlayingPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null) blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list, so build one from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as for a loaded list but without saving here, since the expand
				// request already asked the manager to save; progress is hidden even when no list
				// came back.
				final boolean isPlayingPlaylist =
					(audioService != null) ? (
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) ) ) : false;
					
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				// Get the playlist instance that was expanded by the service
				Playlist expandedPlaylist = Radio264810_PlaylistManager.getCachedPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshProgress();
			}
			else if ("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
					intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error needs UI work, hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	 * Each menu item's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and its item id the row index, so onContextItemSelected can recover both.
	 * Nothing is added for an invalid index, and the track info entry needs a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Ensure item is valid
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry needs both the feature flag and a phone-capable device.
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264810_activity_title);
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
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared themeChecker with the "material" name.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
	 * the grant was given and a request is pending, the storage permission step follows, otherwise
	 * the pending values are cleared. The base class always sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches control clicks by view id. Play hands this playlist to the service and plays its
	 * current index (0 without a playlist); pause and stop send service actions. Previous and next
	 * use the service when it holds this list, else only move the local selection without playing.
	 * The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null) return;

		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{					
				// Pressing play makes this activity's playlist the service's playlist even if the
				// service held another one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Radio264810.this,
					audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264810");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null,
					Radio264810.this,
					audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Radio264810.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio264810.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter listAdapter = playlistView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Radio264810.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = playlistView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row index and the group id the action. For groups 1 to 3 a disabled
	 * feature falls through to return true; an enabled one starts with the write-settings step
	 * unless that is already granted, then continues with storage permission and setAsRingtone.
	 * Groups 11 to 19 cover download, queue, cancel, play, pause, stop, progress reset and delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		
		// Ensure item is valid
		if (index == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case 1:
			{
				if (!ringtoneEnabled) break;
				
				if (canWriteSettings())
				{
					requestRingtonePermission(
						1, index);
				}
				else
				{
					requestWriteSettingsPermission(
						1,
						index);
				}
				
				return true;
			}
			case 2:
			{
				if (!notificationSoundEnabled) break;
				
				if (canWriteSettings())
				{
					requestRingtonePermission(
						2,
						index);
				}
				else
				{
					requestWriteSettingsPermission(
						2,
						index);
				}
				return true;
			}
			case 3:
			{
				if (!alarmSoundEnabled) break;
				
				if (canWriteSettings())
				{
					requestRingtonePermission(
						3,
						index);
				}
				else
				{
					requestWriteSettingsPermission(
						3,
						index);
				}
				return true;
			}
			case 4:
			{
				if (!shareEnabled) break;
				
				// Share builds a text/plain ACTION_SEND with the item description, falling back to
				// the station name when the description is empty; a missing playlist or item shows
				// a toast instead.
				Intent intent = null;
				int textId;
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String itemDescription = describeItem(item);
						if (itemDescription.length() == 0)
						{
							itemDescription = getString(R.string.listening_to,
								StationNames.getName(this, stationId));
						}
										
						// Send the track
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
					}
					else
					{
						textId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					textId = R.string.error_no_playlist;
					Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
				break;
			}
			// Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
			// the fetch.
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				
				break;
			}
			// Download-and-play for downloadable non-stream items: a PendingIntent to AudioService
			// carries the index, player type, playlist id, manager action prefix, title and a
			// nested PendingIntent that reloads the playlist. RequestCodes.next() gives each
			// PendingIntent its own request code so they do not match an earlier one. A bound
			// cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true
			// reaches it.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Set up the post-download intent
						Intent downloadIntent;
						final int requestCode = RequestCodes.next();
						Playlist itemPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent(
							"com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (itemPlaylist != null)
						{
							playIntent.putExtra(
								"com.dalroren.radio.al.alam.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						
						playIntent.putExtra(
							"com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
							Radio264810_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra(
								"com.dalroren.radio.al.alam.extra.TITLE", title);
						}

						Intent loadIntent =
							Radio264810_PlaylistManager.createLoadIntent(
								Radio264810.this, "Radio264810_playlist.json");
						playIntent.putExtra(
							"com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								Radio264810.this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playAction = PendingIntent.getService(
							Radio264810.this, requestCode, playIntent, 0);
						if (playAction != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, playAction);
							}
							else 
							{
								downloadIntent = new Intent(
									"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playAction);
								startService(downloadIntent);
							}
							
							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264810");
						}
						else Toast.makeText(
							Radio264810.this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
				
				return true;
			}
			// Queues a download without autoplay, through the bound cache service or a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(item.uri);
						}
						else 
						{
							Intent queueIntent = new Intent(
								"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							queueIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							queueIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				
				return true;
			}
			// Cancelling needs the bound cache service; without it nothing happens but the
			// selection still counts as handled.
			case 13:
			{
				// Cancel any download of the item
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264810");
				return true;
			}
			// Pause and stop act only when the row is the current item of the service's playlist;
			// otherwise the menu falls through to the final return true.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio264810.this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio264810.this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			}
			// Resetting progress stops playback first when the row is the playing item, then sets
			// its cache progress to 0; rows redraw only when something was reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean tracksReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						
						tracksReset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						tracksReset = true;
					}
						
					if (tracksReset)
					{
						RecyclerView.Adapter listAdapter = playlistView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service or a DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						}
						else
						{
							// Set up the intent to delete the item
							Intent deleteIntent = new Intent(
								"com.dalroren.radio.al.alam.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up, in order: the controls stub and button listeners, the list view, state restored
		// from the bundle, autoplay markers from the launching intent, then the playlist source,
		// volume stream, ad and toolbar colors.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264810_activity_title);
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of the
			// stub's.
			musicControlsView.setInflatedId(View.NO_ID);
			View layout = musicControlsView.inflate();
			if (layout == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Create a LinearLayoutManager
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the track info dialog contents; a saved GettingTrackInfo item means a fetch
			// was running, which also counts as showing track info.
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Only a fresh start reads AutoPlayTrack, so recreation after rotation does not replay
			// the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// The manager is already loading, so its broadcast will deliver the list; only flags are
		// set, and the refresh progress is shown if it is expanding.
		if (Radio264810_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				boolean isExpandable = Playlist.isExpandable(this, R.array.Radio264810_track_types, R.array.Radio264810_track_files);
				playlistExpandable = isExpandable;
				needRefreshAction = isExpandable;
			}
			
			if (Radio264810_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			boolean isExpandable = Playlist.isExpandable(this, R.array.Radio264810_track_types, R.array.Radio264810_track_files);
			playlistExpandable = isExpandable;
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A track info dialog in progress asks for max age 0; otherwise 86,400,000 ms (24
				// hours).
				requestPlaylistLoad(
					(showTrackInfo || showingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable list is built here from the resource arrays, so no broadcast is
				// involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264810/radio_playlist_1041433_437239_264810";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Radio264810_track_files,
					R.array.Radio264810_track_titles,
					R.array.Radio264810_track_descriptions,
					R.array.Radio264810_track_types);
					
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getCurrentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				
				playlist = resourceExpander.build();
				setupPlaylistAdapter();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null)
		{
			displayRotation= display.getRotation();
		}
		
		// -1 asks applyToolbarColors to resolve the text color from the theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while
		// info loads; both are managed dialogs prepared in onPrepareDialog.
		switch (id)
		{
			case 2:
			{
				trackInfoView = 
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = 
					(new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									// Dismissing by OK or cancel clears the flag, so the dialog is
									// not saved and reopened on recreation.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				return dialog;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress stops the task and removes dialog 3, so the
							// next showDialog(3) builds it again and onPrepareDialog starts a new
							// fetch.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				return progressDialog;
			}
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced onto the action bar with its icon when visible, and removed from the
		// menu otherwise.
		if (shareMenuVisible)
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
		
		// The refresh item is kept only when the list can be expanded; a progress request that
		// came before the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch here keeps its callback from showing dialogs after the activity is
		// gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		
		// Refresh saves the scroll position and re-expands. Share prefers the service's
		// now-playing text plus a remote URI, then the current playlist item, then the station
		// name. Shuffle items set handled false, so the base class also receives them and its
		// result is returned.
		switch (menuItem.getItemId())
		{
			case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264810");
				break;
			}
			case R.id.share:
			{
				String shareStatus = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						shareStatus = getString(R.string.listening_to, title);
					}
					
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote())
					{
						if (shareStatus.length() > 0) shareStatus += " ";
						shareStatus += item.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						shareStatus = describeItem(playlist.getCurrentItem());
					}
				}
				
				if (shareStatus.length() == 0)
				{
					shareStatus = 
						getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
					
				// Send the track
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareStatus);
				startActivity(intent);
				
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); handled = false; break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else
					handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio264810.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
				break;
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(menuItem) ? true : false;
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll position and current track every time the activity leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2 each section (artist, album, year, shoutcast, description) shows its
		// heading, divider and text when the value is non-empty and hides all three otherwise; an
		// empty title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View view;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					
					textView.setText(title);
				}
				
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine =
					trackInfoView.findViewById(R.id.artist_line);
				View artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						textView = (TextView)artistText;
						textView.setText(trackInfoArtist);
						
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine =
					trackInfoView.findViewById(R.id.album_line);
				View albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						textView = (TextView)albumText;
						textView.setText(trackInfoAlbum);
						
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine =
					trackInfoView.findViewById(R.id.year_line);
				View yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						textView = (TextView)yearText;
						textView.setText(trackInfoYear);
						
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				view = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						textView = (TextView)view;
						textView.setText(trackInfoShoutcast);
						
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine =
					trackInfoView.findViewById(R.id.description_line);
				view = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						textView = (TextView)view;
						textView.setText(trackInfoDescription);
						
						view.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the text has no layout yet; run
							// directly, scrollTo would clamp to 0 and lose the restored position.
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					boolean isNewUri = isNewHtml(item.uri);
					if (isNewUri)
					{
						trackInfoItem = item;
						final StreamInfoTask.TrackListener loader =
							new StreamInfoTask.TrackListener()
							{
								public final void onStreamInfo(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}

								public final void onError(String url, int code)
								{
									// Codes -3 and -1 mean the server has no info for this URI, so
									// it becomes lastBadHtml. onStreamInfo follows with empty info.
									if (code == -3 || code == -1) lastBadHtml = url;
								}
							};
						trackInfoTask = new StreamInfoTask(loader);
						trackInfoTask.execute(new String [] {item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					final TrackInfoListener loader =
						new TrackInfoListener()
						{
							public final void onTrackInfo(final TrackInfo remoteInfo)
							{
								// Finished, so the task fields are cleared before the posted
								// runnable swaps the progress dialog for the info dialog.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = remoteInfo != null ? remoteInfo.artist : "";
											trackInfoAlbum = remoteInfo != null ? remoteInfo.album : "";
											trackInfoYear = remoteInfo != null ? remoteInfo.year : "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
					if (item.isAsset())
					{
						trackInfoTask = new AssetInfoTask(loader);
						try
						{
							String itemUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder prefix, for example folder
							// "music" and URI "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								itemUri = folder + "/" + itemUri;
							}
							
							((AssetInfoTask)trackInfoTask).execute(
								new AssetFileDescriptor [] {getAssets().openFd(itemUri)});
						}
						catch (IOException exception)
						{
							// An unreadable asset still opens the info dialog, showing only the
							// item's title and description.
							exception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						trackInfoTask = new RemoteInfoTask(loader);
						trackInfoTask.execute(new String [] {item.uri});
					}
				}
			}
			else
			{
				// No item to fetch, so the progress dialog is just removed.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String [] permissions, int [] grantResults)
	{
		// The request code is the ringtone type 1 to 3 set in requestRingtonePermission; a grant
		// calls setAsRingtone with the stored index, a denial does nothing, and other codes go to
		// the base class. Pending values are cleared in every case.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
						pendingTrackIndex,
						android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
						pendingTrackIndex,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
						pendingTrackIndex,
						android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, checks the manager's stored status: EXPANDED re-expands from
		// resources, SAVED reloads the file with a 24-hour max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio264810_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys must match those read in onCreate; the scroll offset comes from the live dialog
		// view only while it is showing.
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart()
	{
		// Reads the player type, binds to AudioService with a START action and player type 3
		// unless already bound or binding, registers the three local receivers, and refreshes the
		// controls.
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && (!serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// Initialize the audio service receiver
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves an expandable list on leaving, skipped while the manager is saving or expanding so
		// two writes of the playlist file do not overlap.
		if (playlistExpandable)
		{
			if (!Radio264810_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding and clearing both flags lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(playerConnection);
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
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so the next refreshPlaybackUi looks them up and writes the
		// title again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color; otherwise the controls strip matches the toolbar. A
		// textColor of -1 makes applyToolbarColors resolve it from the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Walks the playlist, stopping early when cancelled, and returns whether any cache entry
		 * changed. A cached entry is uncached when storageAvailable (NetworkState.isWifi()) is
		 * false or its file is gone; a DOWNLOADED entry not yet marked becomes cached if its file
		 * exists, else NONE. With a service, QUEUED entries are requeued when downloads are
		 * allowed, PLAYING or STREAMING entries that are not the current item become STOPPED, and
		 * the current item takes STREAMING, PLAYING or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isWifi();
				boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another list, the current item is AudioItem.empty(),
					// and isCurrent is only acted on together with playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
									{
										audioCacheService.markCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									{
										audioCacheService.markCached(uri, true);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent))
								{
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							if (playingThisPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; continue skips entries that need
					// no change, so changed stays false for them.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.markCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									{
										audioCacheService.markCached(uri, true);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the rows only when the task was not cancelled and reported a change.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && playlistView != null)
			{
				RecyclerView.Adapter listAdapter = playlistView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
