/*
 * Shows a radio station's track list in a RecyclerView and controls playback through a bound audio
 * service. Play, pause, stop, previous and next are sent to that service as intents. The playlist
 * is either built at once from resource arrays or, when it is expandable, requested from a
 * playlist manager service that loads, expands and saves it and answers by local broadcast to
 * PlaylistManagerReceiver. The activity gives its playlist and its shuffle and repeat modes to the
 * service and to preferences. In the other direction, AudioServiceReceiver turns service
 * broadcasts into the title, time, play and pause buttons and the blinking time display. Binding
 * and the three local receivers are set up in onStart and torn down in onStop. Each row's context
 * menu can set a ringtone after permission checks, share text, fetch track info for a dialog, or
 * hand downloads to an audio cache service.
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
 * Acts as the click listener for its own control buttons and as the adapter's row listener; the
 * adapter reports row taps and context menu creation with row positions.
 */
public class Radio264129 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/***********************************************************************************************
	 * CONSTANTS
	 **********************************************************************************************/
	// Preference keys
	protected static final String LIST_INDEX_PREFERENCE			= "listIndex";
	/**
	 * This key and CURRENT_TRACK_PREFERENCE are written by savePlaybackState into
	 * getPreferences(MODE_PRIVATE), the per-activity file that also holds the list index; only the
	 * list index is read back in this class.
	 */
	protected static final String	PLAYER_STATE_PREFERENCE		= "playerState";
	protected static final String	CURRENT_TRACK_PREFERENCE	= "currentTrack";

	// Playlist shuffle and repeat mode preferences
	protected static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
	/**
	 * Both modes are stored as enum names in the file from getAudioPreferences; getShuffleMode
	 * turns the shuffle name back with valueOf, which throws on a name the enum lacks.
	 */
	protected static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	// Permission request codes, also used as the ringtone kind to set
	protected static final int PERMISSION_REQUEST_RINGTONE = 1;
	protected static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	/**
	 * The codes 1 to 3 pick TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM in requestAudioSetting
	 * and onRequestPermissionsResult, and they match the context menu group ids 1 to 3 that start
	 * those requests.
	 */
	protected static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Passed to startActivityForResult for the system write-settings page; onActivityResult looks
	 * for it to resume the pending ringtone request.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Dialog ids
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the showDialog API. Showing the progress dialog also starts the track info fetch,
	 * because onPrepareDialog launches the task for pendingItem.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle key for pendingItem; onCreate treats its presence as a track info fetch that was
	 * under way when the activity was recreated.
	 */
	private	static final	String	KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static boolean   enabledByDefault  = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it with the fixed string
	 * material.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/***********************************************************************************************
	 * MEMBER VARIABLES
	 **********************************************************************************************/
	private int						swatchColor;
	/**
	 * Text last passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String					statusText;

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; the service may be
	 * absent, so most uses test it first.
	 */
	private AudioService			audioService;
	private AudioServiceReceiver			audioReceiver;
	/**
	 * Follows the cache service connection callbacks; a disconnect also drops cacheRequest.
	 */
	private boolean					cacheBound;
	private AudioCacheService		audioCacheService;
	private SetRingtoneReceiver				ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	private LocalBroadcastManager			broadcastManager;

	/**
	 * Cancelled and cleared in onStop so a sync never outlives the visible screen.
	 */
	private CacheSyncTask			refreshTask;
	/**
	 * Inflated once per dialog instance in onCreateDialog and refilled in onPrepareDialog;
	 * onSaveInstanceState also reads its scroll view to keep the description's scroll offset.
	 */
	private View					trackInfoView;

	// Track info dialog contents
	int								trackInfoScrollY;
	/**
	 * Dialog texts filled by setTrackInfo and the file metadata listener, then saved and restored
	 * through the instance state bundle so a recreated dialog shows the same values.
	 */
	String							infoTitle;
	String							infoAlbum;
	String							infoArtist;
	String							infoYear;
	String							infoShoutcast;
	String							infoDescription;
	/**
	 * Item whose info is being fetched; it is set before the fetch starts and cleared when a
	 * result arrives, when the fetch fails or is cancelled, and in onDestroy.
	 */
	AudioItem						pendingItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
	 * it.
	 */
	TrackInfoTask				infoTask;
	/**
	 * Uri of the last live stream whose info request failed with code -1 or -3; isNewBadHtml
	 * compares against it so that stream isn't queried again. It is volatile so a write from a
	 * task callback on any thread is seen by later reads.
	 */
	volatile String					lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; onStop and
	 * onRestart use it to decide whether to save or reload through the manager.
	 */
	private boolean			playlistExpandable;
	/**
	 * Set on a fresh launch that didn't come from a notification. It is consumed once both service
	 * and playlist exist, in onServiceConnected or refreshAdapter, and starts track 0 when the
	 * service is free.
	 */
	private boolean			autoPlayPending;
	private boolean		retainingConfig;

	protected RecyclerView	recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item whose expanded action view serves as the progress indicator; it is null when
	 * the menu has no refresh entry, and then startRefreshAnimation only records
	 * progressWhenReady.
	 */
	private MenuItem		refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it, and it survives recreation in the bundle.
	 */
	private boolean			progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is set true only for expandable playlists.
	 */
	private boolean			needRefresh;
	/**
	 * True while the track info dialog should show. onPrepareDialog fills the dialog only when it
	 * is set, and onCreate uses it to request the saved playlist with a maximum age of 0.
	 */
	boolean					showingTrackInfo;

	/**
	 * The activity's own playlist. The service may hold this very object after onServiceConnected
	 * adopts the service's matching copy, or a different one, which isSamePlaylist tells apart.
	 */
	private Playlist	playlist;
	private TrackInfoLoader			cacheRequest;

	/**
	 * Looked up only in resetSeekBar and dropped in onStop, so readers test it for null.
	 */
	private SeekBar					seekBar;
	private TextView				currentTimeView;
	private TextView				trackTitleView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;

	/**
	 * Station index given to StationNames.getName when share text would otherwise be empty.
	 */
	int							stationId = -1;

	/**
	 * Pending ringtone request: the request code 1 to 3, and in the second field the list position
	 * of the chosen row, despite its name. Both are -1 when nothing is pending, and they carry the
	 * request across the settings page and permission prompts.
	 */
	private int permissionRequestCode = -1;
	private int permissionRingtoneType = -1;

	private PlayerType				streamType = PlayerType.STREAM;
	/**
	 * Reused so that each new message replaces the text of the toast already showing instead of
	 * queueing another.
	 */
	private Toast					toast = null;
	/**
	 * Both colors start as 0xdfffffff, white with alpha 0xdf, until applyToolbarColor derives them
	 * from the toolbar theme.
	 */
	private int						titleColor = 0xdfffffff;
	private int						themeColor = 0xdfffffff;

	/**
	 * serviceBound follows the connection callbacks, and bindRequested stops onStart from binding
	 * twice while a bind is pending; onStop clears both after unbinding.
	 */
	private boolean					serviceBound = false;
	private boolean					bindRequested = false;

	/**
	 * The ringtone, notification and alarm flags control which context menu entries appear, and
	 * onContextItemSelected checks the same flag again before acting; showShare controls the
	 * toolbar share item.
	 */
	protected boolean ringtoneEnabled = false;
	protected boolean notificationEnabled = false;
	protected boolean alarmEnabled = false;
	protected boolean shareEnabled = true;
	protected boolean showShare = true;

	/**
	 * Visibility to apply on the next blink tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final			Handler	handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, otherwise -1. It is used at most
	 * once, as soon as both the service and the playlist exist.
	 */
	private int				autoPlayTrack = -1;

	/**
	 * On connect, reconciles the service's playlist with the activity's, refreshes the now-playing
	 * views and then consumes any pending auto play.
	 */
	private ServiceConnection		audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The null checks that follow allow for the binder's reference yielding no service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();

			// A service paused on this playlist makes the time display blink, just as a Paused
			// broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				// Three cases: the service holds a non-empty playlist matching ours, and the
				// activity adopts the service's object so both share one instance; it holds a
				// different non-empty one, which is left alone; or it holds none or an empty one,
				// and gets ours.
				Playlist pl = audioService.getPlaylist();
				if ((pl != null) && (pl.size() != 0))
				{
					if (playlist.isSamePlaylist(pl))
					{
						// The AudioService is already running on the current playlist
						playlist = pl;
						// playerType 3 and autoplay off are set the same way at each place where
						// the activity hands over a playlist.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					// Give the service the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Determine if we need to start playing the selected track
				if (autoPlayTrack >= 0)
				{
					// Starts the requested track only if the service is stopped, or is paused on
					// some other playlist; a service that is playing, or paused on this playlist,
					// is left alone. Either way the request is used up, and autoPlayPending is
					// dropped too so track 0 won't start later.
					if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist()))))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					// With no explicit track, a fresh launch starts track 0 under the same
					// condition.
					if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist()))))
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
			// Only the flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection		cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at its shared data file and then asks it to load this
			// screen's own cache file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264129_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the visibility of the current time
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows or hides the time and then flips blinkVisible, so two ticks make
				// one full blink.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means none; the time then reads 0:00 instead of a formatted
					// value.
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
					// The runnable reposts itself after 1000 ms only while playing, so a pause or
					// stop ends the loop; onStop also removes any queued run.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar, the same loop runs on the time view alone.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/***********************************************************************************************
	 * METHODS
	 **********************************************************************************************/
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds share text: the title, then whichever of artist, album and year exist in
		// parentheses, plus the uri for remote items; with no title, the uri alone is used. Title
		// Song, artist A and year 1999 give Song (A, 1999). The text is always wrapped by the
		// listening_to format, so an item with neither title nor uri still yields listening_to
		// applied to an empty string.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (! hasAlbum)
					{
						// Only the year is present here, so it follows the parenthesis with no
						// comma, giving Song (1999).
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						// No artist but an album: the album comes first, then an optional year,
						// giving Song (Album, 1999).
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A remote item gets a space and its uri after the title, e.g. Song (A) followed
				// by the uri; a local item shows the title alone.
				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	protected void requestAudioSetting(int requestCode, int ringtoneType)
	{
		// The request is stored first, because the rationale dialog and the permission callback
		// finish it later from these fields.
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;

		// Without storage write permission the work is deferred: either a rationale dialog is
		// shown whose OK asks for the permission, or the system prompt appears at once. The result
		// arrives in onRequestPermissionsResult, which reads permissionRingtoneType as the row
		// position.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Explain to user why WRITE_EXTERNAL_STORAGE permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio264129.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling forgets the pending request, so a later
							// return from the settings page won't replay it.
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}

		// With the permission already granted, the work runs now: the request code selects the
		// RingtoneManager kind, and an unknown code does nothing.
		switch (requestCode)
		{
		case PERMISSION_REQUEST_RINGTONE:
			setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_REQUEST_NOTIFICATION:
			setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_REQUEST_ALARM:
			setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// Cleared after a direct run so nothing stays pending.
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	protected void loadPlaylistIfStale(long millis)
	{
		// Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
		// milliseconds; onCreate passes 0 or 86400000, which is one day. PlaylistManagerReceiver
		// listens for the LOADED and NOT_LOADED answers.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.action.LOAD", null, this,
				Radio264129_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264129_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The fetch bookkeeping is cleared at once, and the dialog work is posted to the handler
		// so it runs on the UI thread whichever thread delivers the result.
		infoTask = null;
		pendingItem = null;

		// Must be run on the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, streamInfo);
					// A new dialog starts scrolled to the top, and showingTrackInfo lets
					// onPrepareDialog fill it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	protected void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Updates the mode in both the activity's playlist and the service's, which may be
		// different objects. It then stores the mode so that getShuffleMode and later playlist
		// builds pick it up.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}

		// Update the preference
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREFERENCE, mode.name());
				// commit writes synchronously, so the file is updated before the toast appears.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	protected void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the repeat mode through its setter and the local playlist gets it
		// directly; it is then stored, and a null or empty message shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the preference
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// Fills the track info dialog fields from the item and its stream statistics
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String description;
		// Stream statistics are used unless the caller passed null or the StreamInfo.empty()
		// marker, which is compared by reference.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String breakText = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, a blank line and then
			// the song, e.g. Station, an empty line, then Current Song.
			infoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + breakText + breakText + streamInfo.getSongTitle() : item.title;

			// One line each: online or offline according to a nonzero status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			description = new StringBuilder()
					.append(getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(breakText)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(breakText)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
					.append(breakText)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
					.append(breakText)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		}
		else
		{
			infoTitle = item.title;
			description = "";
		}

		// Artist, album and year always start empty here; only the file metadata listener in
		// onPrepareDialog fills them.
		infoShoutcast = description;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener that tells them apart by its which argument; dismissing
		// with back or an outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	protected void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing our playlist; otherwise play shows, so
		// playback of another playlist never shows a pause button here.
		boolean showPause = playing && isPlayingCurrentPlaylist();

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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is missing or the name is null or empty; otherwise the
		// service maps the name to a full path, which is checked on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	protected boolean isNewBadHtml(String urlString)
	{
		// True for a non-null uri that differs from the last failing one: after a failure on uri
		// X, X gives false and Y gives true. Null always gives false.
		return (urlString != null) && (! urlString.equals(lastBadHtml));
	}

	protected void requestWriteSettingsPermission(int requestCode, int ringToneType)
	{
		// Both codes are needed upon return from the settings screen
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringToneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// OK opens the system page for this package's write-settings grant; the answer
					// comes back to onActivityResult with code 50, which retries through
					// requestAudioSetting.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the service's current track
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Acts only when the service is connected and a new playlist exists; a service holding no
		// playlist simply receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist pl = audioService.getPlaylist();
			if (pl != null)
			{
				Playlist.prepare();
				// When the service's playlist doesn't match the activity's, it is replaced only if
				// isSamePlaylist says it is the same list as the new one; any other playlist makes
				// the method return and leaves the service untouched.
				if (! pl.matches((Object)playlist))
				{
					if (! pl.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The current index carries over: the service playlist's own index if it still
					// points at the playing item, otherwise the playing item's position in the new
					// list, looked up by item and then by uri. An index the new list can't hold is
					// not applied.
					int index = pl.getCurrentIndex();
					if ((index == -1) || (! AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null)
						{
							index = newPlaylist.indexOf(activeItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Set the state that the player was in
				newPlaylist.playerState = audioService.getState();
			}

			// Past the early return the service always ends up with the new playlist, which also
			// records the service's playback state whenever the service had a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	protected void showToast(String message)
	{
		// A null or empty message is ignored.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	protected void applyToolbarColor(int textColor)
	{
		// A textColor of -1 means the title color comes from the toolbar theme; if the theme
		// attribute is missing, the previous titleColor stays.
		if (textColor == -1)
		{
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			titleColor = textColor;
		}

		// themeColor starts as the title color and becomes the theme's accent when the attribute
		// exists; only titleColor is applied to the views below.
		themeColor = titleColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), titleColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			// SRC_IN keeps each icon's shape and paints its opaque pixels in the title color.
			playView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(titleColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(titleColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and telephony present for a phone ringtone. Each failure shows its own long
		// toast. Only when all checks pass is SetRingtoneService started with the item, the
		// playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live stream items are refused with a message naming the requested sound
						// kind.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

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

		// getRingtoneTypeName throws for any type outside the three it handles; the callers in
		// this class pass only those three.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	protected void setCurrentTime(String timeString)
	{
		// The view is looked up once and kept; unlike the title view and the seek bar, onStop
		// doesn't clear it.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	protected void playTrack(int position)
	{
		// Set the current track
		if (playlist != null)
		{
			// The playlist's current index moves first, whether or not playback starts below.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// Playback is requested only when the adapter has an item at the position and the service
		// is connected; the service gets our playlist, and the intent tells it which index to
		// play.
		if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start the audio player
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updateNowPlayingUi fetch and set the new title,
			// since it sets the title only when that reference is null.
			trackTitleView = null;

			// When not bound, the method binds with the play intent and leaves the UI refresh to
			// onServiceConnected; otherwise it refreshes now.
			if (! serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	protected void setTrackTitle(String trackTitle)
	{
		// statusText is updated even if the view can't be found, so the text still reaches the
		// saved state.
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		// Maps the three RingtoneManager kinds to display strings; any other value throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			id = R.string.alarm_sound;
		}
		return getString(id);
	}

	private static String getAnalyticsEventName()
	{
		// Lowercasing the literal gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	protected void expandPlaylist()
	{
		// Publishes, as the manager's current playlist, a playlist built from this screen's path,
		// the stored shuffle mode, repeat off and the class name as id. It then sends the resource
		// array ids so the manager service can expand the list and save it. The refresh animation
		// runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264129_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264129/radio_playlist_1041433_437239_264129";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264129_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264129_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264129_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264129_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264129_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264129_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Sets up the adapter for the RecyclerView and starts any pending auto play.
	 */
	protected void refreshAdapter()
	{
		// Nothing happens before onCreate has found the list view.
		if (recyclerView == null) return;

		// The adapter is created once; later calls only give it the current playlist through
		// setPlaylist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264129));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last-viewed item
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Scrolls to the first fully visible row stored by savePlaybackState, or row 0 when
			// nothing was stored.
			int listIndex = preferences.getInt(LIST_INDEX_PREFERENCE, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play here mirrors onServiceConnected, so whichever comes last, the playlist or the
		// service connection, starts playback.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or is paused on a different
				// playlist.
				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && (! samePlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With neither an explicit track nor a pending start there is nothing more to do.
				if (! autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && (! samePlaylist)))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	protected SharedPreferences getAudioPreferences()
	{
		// A named preferences file rather than getPreferences, so these settings aren't keyed to
		// this activity's class name.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	protected Playlist.ShuffleMode getShuffleMode()
	{
		// Sources are tried in order: the stored preference, then the activity's playlist, then
		// the service, then SEQUENTIAL. The value from the playlist or service is returned as it
		// is, even if null.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = (preferences != null) ? preferences.getString(SHUFFLE_MODE_PREFERENCE, null) : null;
		if (storedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	protected void savePlaybackState()
	{
		if (layoutManager == null) return;

		// Saves the first fully visible row; NO_POSITION, as in an empty list, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

				// Save the playlist state
				if (playlist != null)
				{
					// The player state is stored by enum name along with the current index; name()
					// is called on it, so playerState must be set.
					editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Most UI updates are gated on this, so broadcasts and state from another playlist don't
		// change this screen.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Stops blinking and leaves the current time visible
	private void stopBlinking()
	{
		// Does nothing until the time view has been looked up; the view ends up visible whatever
		// phase the blink was in.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns false on devices without telephony services.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	protected void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view is how progress is shown here; collapsing
			// it in stopRefreshAnimation ends it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// Start once the menu item exists
			progressWhenReady = true;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			// This is the only place in the class where the seek bar is looked up.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	protected void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even with no menu item, so a later menu creation won't start the
		// animation again.
		progressWhenReady = false;
	}

	private void updateNowPlayingUi()
	{
		// Only update for the current playlist
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is fetched only when the view reference is null, that is before the
				// first lookup or after playTrack or onStop dropped it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

				// Removing callbacks before posting keeps a single updater chain, so repeated
				// calls don't make the ticks come faster.
				if (audioService.isPlaying() && (currentTimeView != null))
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

	protected void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.action.SAVE",
				null, this, Radio264129_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264129_playlist.json");

		// The playlist reaches the manager through its static current playlist rather than the
		// intent, which only names the file.
		Radio264129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);

		// Log the play event
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264129");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry stores the row position as its item id and the action as its group id: 6 for
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
		// back.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, since setRingtone refuses a phone ringtone
			// without it.
			if (ringtoneEnabled && hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264129_activity_title);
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			// On return from the settings page, a granted permission resumes any pending request
			// through requestAudioSetting, which may still ask for storage permission; without the
			// grant the request is dropped.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionRingtoneType != -1))
				{
					requestAudioSetting(permissionRequestCode, permissionRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * onClick method for button views
	 *
	 * @param v - View that was clicked
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play)
		{
			// Play starts from the playlist's current index, or 0 without a playlist, after giving
			// the service our playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);

				// Log the play event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264129");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays our playlist, it moves to the other track itself; otherwise
			// only the local current index moves and the rows redraw, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles the stored mode: SEQUENTIAL switches to SHUFFLE, and any other mode switches
			// to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist or mode.
			Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 goes to the superclass.
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 first check the system write-settings grant and ask for it through the
		// settings page when it is missing; otherwise they go on to the storage permission in
		// requestAudioSetting.
		switch (item.getGroupId())
		{
		case 1: // Ringtone
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestAudioSetting(PERMISSION_REQUEST_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
				}
			}
			break;

		case 2: // Notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestAudioSetting(PERMISSION_REQUEST_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}
			break;

		case 3: // Alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestAudioSetting(PERMISSION_REQUEST_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
				}
			}
			break;

		case 4: // Share
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						// Share text is built from the chosen row rather than from the track that
						// is playing.
						String text = buildNowPlayingText(selected);
						String shareText = (text.length() == 0)
								? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		case 6: // Track info
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					selected.type.isLiveStream();
					// Showing the progress dialog makes onPrepareDialog start the fetch for
					// pendingItem.
					pendingItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11: // Download and play
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if ((selected != null) && selected.isDownloadable() && (! selected.type.isLiveStream()))
				{
					// A fresh request code for each PendingIntent keeps the play intent and the
					// load intent from matching and replacing one another or earlier ones.
					int requestCode = RequestCodes.next();
					Playlist current = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					if (current != null)
					{
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
							Radio264129_PlaylistManager.getActionPrefix());
					if ((title != null) && (! title.isEmpty()))
					{
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent that sends this screen's load
					// request to the playlist manager.
					Intent loadIntent = Radio264129_PlaylistManager.makeLoadIntent(this, "Radio264129_playlist.json");
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service connected, the download goes through its method;
					// otherwise the same request goes as a DOWNLOAD intent that starts the
					// service, with the play PendingIntent as its AUTOPLAY_INTENT extra.
					if (audioCacheService != null)
					{
						audioCacheService.download(selected.uri, false, true, service);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}

					// Log the play event
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264129");
				}
			}
			break;

		case 12: // Download
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if ((selected != null) && selected.isDownloadable() && (! selected.type.isLiveStream()))
				{
					// With the cache service connected, the uri is queued there; otherwise a
					// DOWNLOAD intent is sent with autoplay off.
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(selected.uri);
						return true;
					}
					Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
					intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;

		case 13: // Cancel download
			// Needs a connected cache service; without one, nothing happens.
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					audioCacheService.cancelDownload(selected.uri);
				}
			}
			break;

		case 14:
		case 15: // Play
			playTrack(position);

			// Log the play event
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio264129");
			break;

		case 16: // Pause
			// Pause and stop act only on the row that is current in the playlist the service is
			// playing.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17: // Stop
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18: // Reset track
			if ((audioService != null) && (playlist != null))
			{
				// For the playing row, playback stops first. The row's saved progress is reset to
				// 0 whenever the cache service is connected, and the rows redraw only if something
				// changed.
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(position), 0);
					}
					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // Delete cached file
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					// With the cache service connected, the item is deleted there; otherwise a
					// DELETE intent is sent to start the service.
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(selected.uri);
						return true;
					}
					Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
					startService(intent);
				}
			}
			break;

		default:
			// Unknown groups go to the superclass; handled groups return true even when their
			// action was skipped.
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264129_activity_title);

		// Player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Replaces the stub with the radio controls; NO_ID lets the inflated root keep its own
			// id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Button event handlers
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

		// List of track names
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list view is assumed to exist; later code uses it without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean hasTrackInfo = false;

		// Restore any state
		if (icicle != null)
		{
			// Restores the dialog and refresh state saved by onSaveInstanceState under the same
			// keys; a non-null pendingItem means a track info fetch was under way.
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem)icicle.getParcelable(KEY_GETTING_TRACK_INFO);
			hasTrackInfo = (pendingItem != null);

			infoTitle = icicle.getString("TrackInfoTitle");
			infoAlbum = icicle.getString("TrackInfoAlbum");
			infoArtist = icicle.getString("TrackInfoArtist");
			infoYear = icicle.getString("TrackInfoYear");
			infoShoutcast = icicle.getString("TrackInfoShoutcast");
			infoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null)
		{
			// Auto play applies only to a fresh creation: a recreated activity never starts
			// playback itself, and a launch from a notification skips the default start of track
			// 0.
			autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (icicle == null) && (! isFromNotification);

		// If the manager isn't loading, an expandable playlist is requested from it, while any
		// other playlist is built from the resource arrays and shown at once. If a load is already
		// running, its broadcast supplies the playlist, and a running expansion shows the refresh
		// animation.
		if (! Radio264129_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264129_track_types, R.array.Radio264129_track_files);
			if (playlistExpandable)
			{
				// Maximum age 0 while track info is showing or pending, otherwise 86400000, which
				// is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = (showingTrackInfo || hasTrackInfo) ? 0L : 86400000L;
				needRefresh = true;
				loadPlaylistIfStale(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264129/radio_playlist_1041433_437239_264129";
				Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio264129_track_files,
						R.array.Radio264129_track_titles, R.array.Radio264129_track_descriptions,
						R.array.Radio264129_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();

				refreshAdapter();
			}
		}
		else
		{
			if (icicle == null)
			{
				// After recreation these flags come from the bundle instead.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264129_track_types,
						R.array.Radio264129_track_files);
			}

			if (Radio264129_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine rotation of the device
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView because the dialog is created once and
			// onPrepareDialog refills it before each showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Closing by OK or by cancel clears showingTrackInfo, so onPrepareDialog stops
					// filling the dialog and the saved state records it as closed.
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
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch and removes the dialog so the next request
						// creates a fresh one; with no task running, the cancel changes nothing
						// here.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a refresh animation
		// requested before the menu existed starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Try to load ads again
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the references to the pending item and the
		// service.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, because refreshAdapter scrolls back
			// to it when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();

			// Log the refresh event
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264129");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// Repeat items are handled only when a playlist exists; without one the item goes to
			// the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
			{
				String text = "";
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// plus the uri of a remote item. Without a service track it uses the playlist's
				// current item. Empty text falls back to the station name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if ((current != null) && current.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + current.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = (text.length() == 0)
						? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

		case R.id.shuffle_mode_off:
			// The shuffle items change the mode, and handled stays false, so the superclass also
			// receives the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (! handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playlist state are saved each time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// The dialog is filled only while it is meant to show. Each section (artist,
				// album, year, stream stats, description) shows its heading, divider and text only
				// when that text is non-empty.
				if (! showingTrackInfo) return;
				if (trackInfoView == null) return;

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title shows track_has_no_title.
					titleText.setText((infoTitle != null && infoTitle.length() > 0)
							? infoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((infoArtist != null) && (infoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((infoAlbum != null) && (infoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((infoYear != null) && (infoYear.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((infoDescription != null) && (infoDescription.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out and
							// the view can scroll that far.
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
			}

		case DIALOG_GETTING_TRACK_INFO:
			{
				// Live streams query stream statistics unless their uri failed before, in which
				// case the dialog opens with no statistics.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
							{
								@Override
								public void onStreamInfo(StreamInfo result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, int code)
								{
									// Codes -1 and -3 record the uri as bad, so isNewBadHtml skips
									// it on the next request.
									if ((code == -1) || (code == -3))
									{
										lastBadHtml = item.uri;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					// Files use TrackInfoListener: asset items read metadata from the packaged
					// asset and other items from their uri, and both paths end in the same dialog.
					pendingItem = item;
					// File metadata comes back as the title, artist, album and
					// year.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo result)
						{
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, StreamInfo.empty());

										// Metadata read from the file: title, artist, album, year
										if (result != null)
										{
											String[] info = { result.title, result.artist, result.album, result.year };
											// The title replaces the item's own only when
											// non-empty. A tag the file lacks leaves its field
											// empty, as setTrackInfo left it.
											if ((info.length > 0) && (info[0] != null) && (info[0].length() > 0)) infoTitle = info[0];
											if ((info.length > 1) && (info[1] != null)) infoArtist = info[1];
											if ((info.length > 2) && (info[2] != null)) infoAlbum = info[2];
											if ((info.length > 3) && (info[3] != null)) infoYear = info[3];
										}

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String uri = item.uri;

							// Assets may be in a folder under assets
							String folder = (playlist != null) ? playlist.folder : null;
							// With playlist folder music and uri song.mp3, the asset
							// music/song.mp3 is opened; with no folder or an empty one, just
							// song.mp3.
							String path = ((folder != null) && (! "".equals(folder))) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException ioe)
						{
							// If the asset can't be opened, the dialog still shows, holding only
							// what setTrackInfo takes from the item.
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, StreamInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

				// With no pending item there is nothing to fetch; the removal is posted rather
				// than done at once because the dialog is still being prepared.
				if (handler != null)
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
				break;
			}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_RINGTONE:
			// A grant completes the stored request for the stored row position; a denial or an
			// empty result, as from an interrupted prompt, does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending fields are cleared for every code, including codes passed to the superclass.
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads
		// a saved copy up to one day old; any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio264129_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);

		// pendingItem is stored only while a fetch is under way, so onCreate's hasTrackInfo
		// reflects that.
		if (pendingItem != null)
		{
			icicle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the dialog shows; otherwise no offset is saved and
		// onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		icicle.putString("TrackInfoTitle", infoTitle);
		icicle.putString("TrackInfoAlbum", infoAlbum);
		icicle.putString("TrackInfoArtist", infoArtist);
		icicle.putString("TrackInfoYear", infoYear);
		icicle.putString("TrackInfoShoutcast", infoShoutcast);
		icicle.putString("TrackInfoDescription", infoDescription);

		icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefresh);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; the START action and player type extra travel with the bind
		// intent, and BIND_AUTO_CREATE creates the service if needed.
		if (! serviceBound && ! bindRequested)
		{
			// Bind and start the audio player service
			bindRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service broadcast receiver
		if (audioReceiver == null)
		{
			// Receivers register with LocalBroadcastManager, so only broadcasts sent within this
			// process reach them.
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Ringtone service broadcast receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Playlist manager broadcast receiver
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Get the current state of the UI and refresh it
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved at every stop unless the manager is already saving.
		if (playlistExpandable && (! Radio264129_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}

		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			// Unbinding lets the next onStart bind again, and onServiceConnected then resyncs the
			// UI.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister broadcast receivers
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
		stopBlinking();

		if (seekBar != null)
		{
			// Removing the updater from both views ends the one-second loop while the screen is
			// hidden.
			seekBar.removeCallbacks(progressUpdater);
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Dropped so that the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch: the controls keep their background, but the text and icon colors
		// still update.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sameList = false;
			// sameList is true when the service has no playlist, or one matching ours before the
			// swap; only then is the service moved onto the new list.
			if ("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				// A loaded playlist keeps the current playlist's repeat mode and the current
				// shuffle mode.
				Playlist.RepeatMode newRepeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getShuffleMode();

				// The loaded playlist arrives through the manager's static current playlist; if
				// that is null, nothing changes.
				Playlist currentPlaylist = Radio264129_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newShuffle;
					updateServicePlaylist(playlist);

					refreshAdapter();

					// Save the playlist
					savePlaylist();

					// Associate the new playlist with the service if
					// the audio service is using this playlist
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
				return;
			}

			// A failed load falls back to expanding the playlist from its resource arrays.
			if ("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				Playlist.RepeatMode newRepeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getShuffleMode();

				Playlist currentPlaylist = Radio264129_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newShuffle;
					updateServicePlaylist(playlist);

					refreshAdapter();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops after an expansion even when no playlist came back.
				stopRefreshAnimation();
				return;
			}

			// Only ERROR with a status extra is acted on, and PLAYLIST_SAVED needs no work.
			// ERROR_EXPANDING stops the refresh animation; a status name the enum lacks makes
			// valueOf throw.
			if ((! "com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
					&& "com.dalroren.radio.al.alam.Radio264129.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (errorText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status)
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist.
			if (! isPlayingCurrentPlaylist()) return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name; valueOf throws on a missing or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing already shows the pause button and resets the progress to 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stop blanks the title unless it already shows the no_track placeholder,
					// which stays.
					if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlayingUi();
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

				// Update the adapter to reflect the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws all rows, so each row reflects the new state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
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

			// Empty text becomes no_track. Non-empty text that arrives while stopped is blanked
			// unless the title already shows no_track.
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED needs no work here; ERROR shows its message in the title line.
			if ((! "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Reconciles the cache status of the playlist's items with the cache service and player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads all state through it.
		 */
		Radio264129 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean published = false;
			if ((list != null) && (activity.audioCacheService != null))
			{
				// Network flags are read once per run: Wi-Fi decides whether cached files count,
				// and download permission decides whether queued downloads are resubmitted.
				boolean wifiEnabled = NetworkState.isWifi();
				boolean mobileEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// With the service present, the item it plays from our playlist is known, so
					// stale PLAYING or STREAMING states on other items can be reset to STOPPED.
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int ii = 0; (ii < itemCount) && (! isCancelled()); ii++)
					{
						AudioItem item = activity.playlist.getItem(ii);
						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.isAvailable(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								// A cached item is unmarked when its file is gone, or whenever
								// Wi-Fi is off.
								if (! (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.markCached(uri, false);
									published = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item not yet marked becomes cached when its file
								// exists and Wi-Fi is on; otherwise its status goes back to NONE.
								if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.markCached(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								published = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (mobileEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && (! item.type.isLiveStream()))
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& ((! playingCurrent) || (! isCurrent)))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								published = true;
							}
						}

						// Fix the state of the currently playing item
						if (playingCurrent && isCurrent)
						{
							CacheItem.CacheState newState;
							// The playing item gets STREAMING, PLAYING or PAUSED from the service;
							// an item that is neither playing nor paused is left as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (! activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							published = true;
						}
					}
				}
				else
				{
					// Without the service, only the cached flags are reconciled and play states
					// are left alone.
					int itemCount = activity.playlist.size();
					for (int ii = 0; (ii < itemCount) && (! isCancelled()); ii++)
					{
						AudioItem item = activity.playlist.getItem(ii);
						if (item == null) continue;

						String uri = item.uri;
						if (! activity.audioCacheService.isAvailable(uri)) continue;

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.cached)
						{
							if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
							{
								continue;
							}
							activity.audioCacheService.markCached(uri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.markCached(uri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						published = true;
					}
				}
			}

			// published says whether any row changed, so onPostExecute redraws only in that case.
			return new Boolean(published);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean published = (Boolean)result;
			// A cancelled run never redraws, even if it changed rows before cancelling.
			if ((! isCancelled()) && published && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
