/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it play,
 * pause, stop, previous and next intents through startService. Radio264215_PlaylistManager loads,
 * expands and saves the playlist as a service. Its results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the audio service and
 * rebinds the list adapter. AudioServiceReceiver updates the title, elapsed time, play/pause
 * buttons and blinking from playback broadcasts, but only while the service is playing this
 * activity's playlist. A per-track context menu opens track-info dialogs, whose data comes from
 * async tasks, sets sounds once the settings and storage permissions are granted, shares text and
 * drives the download cache. onStart binds the service and registers the receivers, and onStop
 * undoes both, so playback UI updates only arrive between those two calls.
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
 * The adapter is built with this activity passed as context, item-click listener and context-menu
 * listener, so list taps and long-press menus for each row land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio264215 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Intent extra holding a playlist index to play once. onCreate reads it only when there is no
	 * saved state, so a configuration change does not start the track again; -1 means no request.
	 */
	protected static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle key for pendingTrack. Because a saved pending track makes onCreate treat the dialog
	 * state as live, a track-info fetch that was running during recreation can be started again.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATUS_TEXT = "StatusText";

	private static final String LAST_BAD_METADATA_URI = "LastBad7Html";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Preference key in the getPrefs file under which setRepeatMode records the chosen repeat mode
	 * by enum name.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Every load, expand and save request to the playlist manager carries this same file name, so
	 * all three operate on one stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Radio264215_playlist.json";

	/**
	 * Bundle keys under which onSaveInstanceState stores the refresh and expansion flags so that
	 * onCreate can restore the refresh menu and its progress state.
	 */
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";

	/**
	 * Context-menu group ids. Each menu entry uses the track's list position as its item id, so
	 * onContextItemSelected reads the position from getItemId and chooses the action from
	 * getGroupId.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Codes 1 to 3 choose the sound type and are passed as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set; 50 is only the result code for the
	 * system settings screen.
	 */
	private static final int WRITE_SETTINGS_RINGTONE = 1;
	private static final int WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int WRITE_SETTINGS_ALARM = 3;
	private static final int WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
	 * calls onPrepareDialog on every show until removeDialog discards it.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFORMATION = 3;

	private final static int ACTIVITY_LAYOUT = R.layout.audio_main;

	/**
	 * File name that cacheConnection selects on the cache service as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static boolean controlsEnabled = true;

	/**
	 * The request code and list position of a sound-setting action that is waiting for a
	 * permission. Both use -1 as the empty value and are cleared together on every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;

	/**
	 * Set by cacheConnection. While it is null, download and delete actions fall back to
	 * startService intents addressed to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	private TrackInfoLoader cacheHelper;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused by showToast.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private View trackInfoView;

	/**
	 * Colour used to tint the transport buttons and the title and time text. It starts as this
	 * default and is replaced in applyToolbarTheme once a theme or palette colour is known.
	 */
	private int textColor = 0xdfffffff;

	private int accentColor = 0xdfffffff;

	private int toolbarColor;

	/**
	 * The activity's playlist. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and onServiceConnected swaps in the service's own instance when both describe the
	 * same playlist, so that the current index and player state are shared.
	 */
	private Playlist playlist;

	/**
	 * The track-info dialog's contents and scroll position. onSaveInstanceState saves them and
	 * onCreate restores them, so an open info dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;

	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * True while the info dialog is on screen. onPrepareDialog fills the dialog's views only when
	 * this is set, and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Asks the playlist manager to read the saved playlist file, passing the caller's maximum age.
	 * onCreate passes 86400000 ms, which is 24 hours, or 0 when dialog state is being restored.
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one makes the
	 * receiver fall back to loadPlaylistFromResources.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.action.LOAD", null,
				this, Radio264215_PlaylistManager.class);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager's EXPAND action. A
	 * playlist shell carrying the path, the current shuffle mode, repeat OFF and the class name as
	 * id is published first. The manager is asked to save after expanding, and the refresh
	 * progress shown here is hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void loadPlaylistFromResources()
	{
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264215_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264215/radio_playlist_1041433_437239_264215";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist autoPlaylist = expander.build();
		// The shell is placed in the manager's static slot before startService, so it is already
		// there when the asynchronous EXPAND request is handled.
		Radio264215_PlaylistManager.setLoadedPlaylist(autoPlaylist);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264215_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264215_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264215_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264215_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then starts SAVE to write
	 * it to PLAYLIST_FILENAME. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
	 * reply.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.action.SAVE", null, this,
				Radio264215_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio264215_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index in the
	 * activity's private preferences; setupPlaylistView later scrolls back to listIndex. Nothing
	 * is saved before the layout manager exists, and when no row is fully visible, for example
	 * with an empty list, index 0 is saved.
	 */
	private void savePlayerState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A shared preferences file, separate from getPreferences, which holds the list position. It
	 * stores the PLAYLIST_MODE and REPEAT_MODE entries written by the shuffle and repeat setters.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in this order: the saved preference, then the current playlist, then
	 * the bound service, then SEQUENTIAL. For example, with no preference saved, no playlist yet
	 * and a service in SHUFFLE, the result is SHUFFLE. A stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode savedMode = savedName != null ? Playlist.ShuffleMode.valueOf(savedName) : null;
		if (savedMode == null)
		{
			if (playlist != null)
			{
				savedMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				savedMode = audioService.getShuffleMode();
			}
			else
			{
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Unlike the shuffle mode, this ignores the stored preference. It takes the current playlist's
	 * repeat mode, or OFF when there is no playlist or no mode, so a newly loaded playlist
	 * inherits the repeat mode of the one it replaces.
	 */
	private Playlist.RepeatMode getRepeatModeDefault()
	{
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Lower-cases the literal and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The binder is expected to be a ServiceBinder wrapping a reference to the AudioService. On
	 * connect, the activity and the service settle on one shared playlist, and any auto-play
	 * requested at launch is carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can yield null, which is why every use below checks audioService
			// first.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the title, time and buttons straight away so the screen matches a service
			// that was already playing before this bind.
			updateUiState();
			// onStop stops the blinking, so it is restarted here when the service is paused on
			// this activity's playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				// A non-empty service playlist that isSamePlaylist accepts replaces ours and is
				// pushed into the adapter, so the list highlights the service's real current
				// track. A non-empty but different playlist is left playing, and an empty or
				// missing one is replaced by ours.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launching intent takes precedence over the plain
				// auto-play flag. Both are cleared so auto-play happens at most once per launch.
				// If playlist is still null at this point, setupPlaylistView performs the
				// auto-play later, once the playlist arrives. Auto-play starts only if the service
				// is stopped, or paused on a different playlist.
				boolean sameAndroidID = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: if the service is paused on this same playlist, mayPlay is false, so
				// the user's paused track is kept rather than restarted. If it is paused on
				// another playlist, or stopped, the requested track starts.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameAndroidID);
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * True only when a service is bound, a playlist is loaded and the service is playing that same
	 * playlist. Transport buttons, UI updates and the service broadcast receiver all check it
	 * before acting.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Delivers a stream-info result. The task and pending track are cleared at once so the cancel
	 * listener and onSaveInstanceState no longer see a fetch in progress. The dialog calls are
	 * posted to handler, which was created with the activity on its main thread.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
					setTrackInfo(track, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the track and optional stream statistics. Example: title
	 * "Station" with song "Song" gives "Station", two line separators, then "Song". The statistics
	 * text lists status, current and unique listeners, peak, maximum and bitrate, one per line,
	 * with no separator after the bitrate. Artist, album and year are set empty so onPrepareDialog
	 * hides their rows.
	 */
	private void setTrackInfo(AudioItem track, StreamInfo streamInfo)
	{
		String nl = System.getProperty("line.separator");
		String shoutcast = "";
		// Null and the StreamInfo.empty() value, compared here by reference, both fall to the
		// title-only branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			if (streamInfo.getSongTitle().length() > 0)
			{
				infoTitle = track.title + nl + nl + streamInfo.getSongTitle();
			}
			else
			{
				infoTitle = track.title;
			}
			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online; zero shows the offline text.
			int msg = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			sb.append(getString(msg)).append(nl);
			StringBuilder currentListeners = new StringBuilder();
			currentListeners.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(nl);
			sb.append(currentListeners);
			StringBuilder peakListeners = new StringBuilder();
			peakListeners.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners))).append(nl);
			sb.append(peakListeners);
			StringBuilder maxListeners = new StringBuilder();
			maxListeners.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners))).append(nl);
			sb.append(maxListeners);
			StringBuilder bitrate = new StringBuilder();
			bitrate.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate)));
			sb.append(bitrate);
			shoutcast = sb.toString();
		}
		else
		{
			infoTitle = track.title;
		}
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = track.description;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * manager counts as phone-capable. The ringtone menu entry and ringtone setting both depend on
	 * this.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The time view is looked up on first use and cached; onStop clears the seek bar and title
	 * fields but leaves this one.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service is on this playlist, so while another playlist is playing the play button stays up.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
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
	 * True for a non-null URI that differs from the last one whose stream-info request failed.
	 * While lastBadHtml is null, any non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * URI of the last stream whose stream-info request ended with code -3 or -1. It is saved in
	 * the bundle so that stream is not queried again after recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Needs the bound cache service to turn a cache file name into a path. An empty or null name,
	 * or no service, gives false without touching the disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A swatch of -1 means no palette colour is available. Then the text colour comes from the
	 * toolbar theme attribute when one is set, and otherwise the previous textColor is kept.
	 * SRC_IN tints replace the icons' colour while keeping their shape. The accent colour falls
	 * back to the text colour when the theme gives none.
	 */
	private void applyToolbarTheme(int swatchRgb)
	{
		if (swatchRgb == -1)
		{
			int headerTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (headerTheme != 0)
			{
				swatchRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, headerTheme));
				textColor = swatchRgb;
			}
		}
		else
		{
			textColor = swatchRgb;
		}
		accentColor = textColor;
		int headerTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (headerTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, headerTheme), textColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(textColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Requests WRITE_SETTINGS permission from the user.
	 * <p/>
	 * Asks for confirmation, then launches the settings intent for ACTION_MANAGE_WRITE_SETTINGS.
	 *
	 * @param requestCode various call-specific integers
	 */
	private void requestWriteSettingsPermission(int requestCode, int menuItemId)
	{
		// The request is remembered before the dialog opens, so onActivityResult can carry on with
		// the same sound type and list position after the settings screen closes.
		pendingRequestCode = requestCode;
		pendingRequestAction = menuItemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package URI opens the write-settings page for this application rather
						// than the general list.
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						// The outcome comes back to onActivityResult under WRITE_SETTINGS, where
						// canWriteSettings is checked again.
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestAction = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		});
	}

	/**
	 * Returns whether WRITE_SETTINGS permission is granted.
	 * <p/>
	 * On Android 6 and later, returns Settings.System.canWrite(). Otherwise, returns true.
	 *
	 * @return true if the permission is granted
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Shows a toast with the specified string.
	 * <p/>
	 * This method re-uses an existing Toast if one is available.
	 *
	 * @param message the message to display
	 */
	private void showToast(String message)
	{
		// Empty or null messages are ignored. Reusing one Toast means a fresh message replaces the
		// text on screen instead of queueing another toast behind it.
		if (message != null && message.length() > 0)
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

	/**
	 * Sets shuffle mode and optionally shows a toast message.
	 * <p/>
	 * This method does not check whether the shuffle mode is the same.
	 *
	 * @param mode The new shuffle mode.
	 * @param toast The message to show in a toast. If null, no toast will be shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// The mode is written to both the activity's playlist and the service's playlist, which
		// may be the same object, and stored under PLAYLIST_MODE. From then on getPlaylistMode
		// returns the stored value first.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets repeat mode and optionally shows a toast message.
	 * <p/>
	 * This method does not check whether the repeat mode is the same.
	 *
	 * @param newRepeatMode the new repeat mode
	 * @param toast The message to show in a toast. If null, no toast will be shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast)
	{
		// The service is updated through its setter and the local playlist through its field.
		// Either one may be missing, and the preference is written in any case.
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}
		// Update the preferred default repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			// Start playback when the user selects an item from the list.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio264215");
		}
	}

	/**
	 * Starts playing the specified track.
	 * @param position Playlist index of track to play.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		Object item = null;
		// recyclerView is assigned in onCreate, so this assumes onCreate has run.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateUiState();
			}
		}
	}

	/**
	 * Adds entries only for a valid index. Each entry's item id is the position, and its group
	 * picks the action. Track info is added only when the item exists, the ringtone entry also
	 * needs phone service, and the other entries follow their enable flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the position from the item id and branches on the group. An id of -1, or an unknown
	 * group, is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							track.type.isLiveStream();
							// pendingTrack must be set before showDialog, because onPrepareDialog
							// reads it to start the metadata fetch.
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
					handled = true;
					break;
				case GROUP_RINGTONE:
					// When settings are already writable, retryWithPermission goes straight to the
					// storage check. Otherwise the settings screen is requested first, and the
					// flow resumes in onActivityResult. The notification and alarm cases below
					// follow the same path.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							retryWithPermission(WRITE_SETTINGS_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_SETTINGS_RINGTONE, position);
						}
					}
					handled = true;
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							retryWithPermission(WRITE_SETTINGS_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_SETTINGS_NOTIFICATION, position);
						}
					}
					handled = true;
					break;
				case GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							retryWithPermission(WRITE_SETTINGS_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_SETTINGS_ALARM, position);
						}
					}
					handled = true;
					break;
				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem shareTrack = playlist.getItem(position);
							if (shareTrack != null)
							{
								// Without a formatted description, the share text falls back to
								// "listening to" plus the name of station defaultStationId.
								String shareItemDescription = formatNowPlaying(shareTrack);
								if (shareItemDescription.length() == 0)
								{
									shareItemDescription = getString(R.string.listening_to,
											StationNames.getName(this, defaultStationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareItemDescription);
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
					handled = true;
					break;
				case 11:
					// Download the track and play it once it is cached.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							// Each autoplay PendingIntent gets a fresh request code from
							// RequestCodes.next, so one from an earlier download is not matched
							// and reused for this track.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
									Radio264215_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							// The play intent carries its own PendingIntent for loading
							// PLAYLIST_FILENAME, built with another fresh request code.
							Intent loadIntent = Radio264215_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// With flags 0, getService can return null. The user then sees an
							// error and nothing is downloaded.
							if (autoplayIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
								handled = true;
								break;
							}
							// A bound cache service starts the download directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the same autoplay intent asks
							// the cache service to do it once started.
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264215");
						}
					}
					handled = true;
					break;
				case 12:
					// Download the track without playing it.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(track.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancel a running download.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264215");
					handled = true;
					break;
				case 16:
					// Pause the current track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;
				case 17:
					// Stop the current track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;
				case 18:
					// Reset the track's cached playback position.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Delete the cached file.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(track.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Handles the result of a request for permission.
	 *
	 * @param requestCode various call-specific integers
	 * @param permissions permissions requested
	 * @param grantResults permission results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted. Set the audio item
					// as the alarm sound
					setRingtoneFromItem(pendingRequestAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case WRITE_SETTINGS_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted. Set the audio item
					// as the notification sound
					setRingtoneFromItem(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_SETTINGS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted. Set the audio item
					// as the ringtone
					setRingtoneFromItem(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestAction = -1;
	}

	/**
	 * Handles the result of requesting system changes.
	 *
	 * @param requestCode various call-specific integers
	 * @param resultCode the return code from the system activity
	 * @param data holds the Intent used to make the request
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestAction != -1)
					{
						retryWithPermission(pendingRequestCode, pendingRequestAction);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestAction = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks whether WRITE_EXTERNAL_STORAGE permission has been granted. If so, sets the selected item as a sound;
	 * otherwise requests the permission, with an explanation when one should be shown.
	 *
	 * @param requestCode One of {@link #WRITE_SETTINGS_RINGTONE}, {@link #WRITE_SETTINGS_NOTIFICATION}, or
	 * {@link #WRITE_SETTINGS_ALARM}. Determined by the context-menu group of the item that was selected.
	 * @param menuItemId The selected item's menu item ID (which is the position in the list adapter).
	 */
	private void retryWithPermission(int requestCode, int menuItemId)
	{
		// The action is remembered first, so onRequestPermissionsResult and the rationale dialog
		// can find the sound type and position. It is cleared again as soon as the sound is
		// handled without asking.
		pendingRequestCode = requestCode;
		pendingRequestAction = menuItemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case WRITE_SETTINGS_ALARM:
				{
					setRingtoneFromItem(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
				}
				case WRITE_SETTINGS_NOTIFICATION:
				{
					setRingtoneFromItem(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case WRITE_SETTINGS_RINGTONE:
				{
					setRingtoneFromItem(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestAction = -1;
		}
		else
		{
			// When the system says a rationale should be shown, the user confirms first. The
			// positive button then requests the permission under pendingRequestCode, and any other
			// button or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264215.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestAction = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestAction = -1;
					}
				});
			}
			else
			{
				// Without a rationale, the permission is requested at once, and the grant arrives
				// in onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * On connect, it stores the cache service, selects CACHE_FILENAME and asks it to load this
	 * activity's own data file. Disconnect clears only the bound flag and cacheHelper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Tell the service which cache files to use.
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.requestLoad("Radio264215_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone-capable device unless the type is notification or alarm. Each failure shows its
	 * own toast. Example: on a device without telephony, TYPE_NOTIFICATION goes ahead but
	 * TYPE_RINGTONE shows the wifi message. If every check passes, SetRingtoneService receives the
	 * item, playlist folder and type.
	 */
	private void setRingtoneFromItem(int menuItemId, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(menuItemId))
				{
					selectedItem = playlist.getItem(menuItemId);
				}
				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						boolean phoneCapable = hasPhoneService();
						if (phoneCapable || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtone = new Intent(this, SetRingtoneService.class);
							ringtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtone);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". For a
	 * remote item, a space and the URI follow. With no title the URI is used alone, and the result
	 * is always wrapped in the listening_to string, including for a null item.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = title + " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * True for a fresh launch that did not come from the notification. The first place that can
	 * play, onServiceConnected or setupPlaylistView, plays track 0 and clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * Whether the resource track list has to go through the manager's expansion. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it is saved in the
	 * bundle.
	 */
	private boolean playlistExpandable;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264215_activity_title);
	}

	/**
	 * The metadata task is cancelled and its references cleared so that a late result has no
	 * pending track or task left to act on.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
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

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Previous and next go to the service when it is on this playlist; otherwise they move the
	 * local playlist's current index and redraw the list. Shuffle toggles between two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264215");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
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
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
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
			Playlist.ShuffleMode currentMode;
			currentMode = getPlaylistMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode currentMode = getRepeatModeDefault();
			switch (currentMode)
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

	/**
	 * Repeat items apply only when a playlist exists, refresh saves the list position and rebuilds
	 * from resources, and share builds its text as described below. Anything not handled here is
	 * offered to the base class, and the result reports whether either side handled it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				savePlayerState();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264215");
				handled = true;
				break;
			case R.id.share:
			{
				// The service's now-playing text is preferred unless it is empty or the no_track
				// text, and a remote track's URI is added after a space. Without a service track,
				// the playlist's current item is formatted instead, and an empty result falls back
				// to the station name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this, defaultStationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			boolean superHandled = super.onOptionsItemSelected(item);
			if (superHandled)
			{
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * serviceBinding stops a second bind while one is still pending. Each receiver is created and
	 * registered only if it is null, and onStop unregisters and clears them, so repeated
	 * start/stop cycles register each one once. The final updateUiState does nothing until the
	 * service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateUiState();
	}

	/**
	 * If the refresh menu item exists, its action view is expanded now. Otherwise
	 * refreshInProgress records the request, and onCreateOptionsMenu shows the progress once the
	 * item is created.
	 */
	private void showRefreshProgress()
	{
		boolean startProgress;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else
		{
			startProgress = true;
		}
		refreshInProgress = startProgress;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Each run reads the service position, updates the seek bar if there is one, and sets the
	 * elapsed time, using "0:00" for -1. It posts itself again after 1000 ms only while the
	 * service is playing, so the chain ends by itself after pause or stop. onStop removes it from
	 * both views.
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
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Does nothing unless the service is on this playlist. The title is read only when
	 * trackTitleView is null. Removing the callback before posting keeps a single ticking chain,
	 * so calling this twice while playing still leaves one update pending.
	 */
	private void updateUiState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				String duration = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(duration);
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The seek bar is looked up again because onStop clears it; the elapsed time is reset to
	 * "0:00" as well.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Share becomes an always-visible action with its own icon, or is removed. The refresh item
	 * stays only when needRefresh is set, and it is stored so that progress deferred by
	 * showRefreshProgress can be shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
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
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean showMenu = super.onCreateOptionsMenu(inflater, menu, true);
		return showMenu;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Track info inflates a fresh view, keeps it in trackInfoView for onPrepareDialog, and clears
	 * showingTrackInfo when dismissed with OK or cancelled. The progress dialog's cancel stops a
	 * running fetch and removes the dialog, so the next showDialog builds and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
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
				return dialog;
			}
			case DIALOG_GETTING_TRACK_INFORMATION:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For the info dialog, the views are filled only while showingTrackInfo is set. Each section's
	 * heading, divider and text are hidden together when their value is empty. For the progress
	 * dialog, this is where the fetch starts, so a pending track restored in onCreate starts a new
	 * fetch when the dialog is shown again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						{
							TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
							if (text != null)
							{
								String show = null;
								if (infoTitle != null && infoTitle.length() > 0)
								{
									show = infoTitle;
								}
								else
								{
									show = getString(R.string.track_has_no_title);
								}
								text.setText(show);
							}
						}
						{
							View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
							View artistLine = trackInfoView.findViewById(R.id.artist_line);
							TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
							if (infoArtist != null && infoArtist.length() > 0)
							{
								if (artistHeading != null)
								{
									artistHeading.setVisibility(View.VISIBLE);
								}
								if (artistLine != null)
								{
									artistLine.setVisibility(View.VISIBLE);
								}
								if (artistText != null)
								{
									artistText.setText(infoArtist);
									artistText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (artistHeading != null)
								{
									artistHeading.setVisibility(View.GONE);
								}
								if (artistLine != null)
								{
									artistLine.setVisibility(View.GONE);
								}
								if (artistText != null)
								{
									artistText.setVisibility(View.GONE);
								}
							}
						}
						{
							View albumHeading = trackInfoView.findViewById(R.id.album_heading);
							View albumLine = trackInfoView.findViewById(R.id.album_line);
							TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
							if (infoAlbum != null && infoAlbum.length() > 0)
							{
								if (albumHeading != null)
								{
									albumHeading.setVisibility(View.VISIBLE);
								}
								if (albumLine != null)
								{
									albumLine.setVisibility(View.VISIBLE);
								}
								if (albumText != null)
								{
									albumText.setText(infoAlbum);
									albumText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (albumHeading != null)
								{
									albumHeading.setVisibility(View.GONE);
								}
								if (albumLine != null)
								{
									albumLine.setVisibility(View.GONE);
								}
								if (albumText != null)
								{
									albumText.setVisibility(View.GONE);
								}
							}
						}
						{
							View yearHeading = trackInfoView.findViewById(R.id.year_heading);
							View yearLine = trackInfoView.findViewById(R.id.year_line);
							TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
							if (infoYear != null && infoYear.length() > 0)
							{
								if (yearHeading != null)
								{
									yearHeading.setVisibility(View.VISIBLE);
								}
								if (yearLine != null)
								{
									yearLine.setVisibility(View.VISIBLE);
								}
								if (yearText != null)
								{
									yearText.setText(infoYear);
									yearText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (yearHeading != null)
								{
									yearHeading.setVisibility(View.GONE);
								}
								if (yearLine != null)
								{
									yearLine.setVisibility(View.GONE);
								}
								if (yearText != null)
								{
									yearText.setVisibility(View.GONE);
								}
							}
						}
						{
							View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
							View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
							if (infoShoutcast != null && infoShoutcast.length() > 0)
							{
								if (shoutcastHeading != null)
								{
									shoutcastHeading.setVisibility(View.VISIBLE);
								}
								if (shoutcastLine != null)
								{
									shoutcastLine.setVisibility(View.VISIBLE);
								}
								if (shoutcastText != null)
								{
									shoutcastText.setText(infoShoutcast);
									shoutcastText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (shoutcastHeading != null)
								{
									shoutcastHeading.setVisibility(View.GONE);
								}
								if (shoutcastLine != null)
								{
									shoutcastLine.setVisibility(View.GONE);
								}
								if (shoutcastText != null)
								{
									shoutcastText.setVisibility(View.GONE);
								}
							}
						}
						{
							View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
							View descriptionLine = trackInfoView.findViewById(R.id.description_line);
							TextView descriptionText = (TextView) trackInfoView
									.findViewById(R.id.description_text);
							if (infoDescription != null && infoDescription.length() > 0)
							{
								if (descriptionHeading != null)
								{
									descriptionHeading.setVisibility(View.VISIBLE);
								}
								if (descriptionLine != null)
								{
									descriptionLine.setVisibility(View.VISIBLE);
								}
								if (descriptionText != null)
								{
									descriptionText.setText(infoDescription);
									// The scroll is posted because the ScrollView cannot move to
									// trackInfoScrollY until the new text has been laid out.
									descriptionText.setVisibility(View.VISIBLE);
									// This runnable scrolls to the position that was the top, if
									// the activity is being re-started.
									final ScrollView scrollView = (ScrollView) trackInfoView
											.findViewById(R.id.scrollview);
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
								}
							}
							else
							{
								if (descriptionHeading != null)
								{
									descriptionHeading.setVisibility(View.GONE);
								}
								if (descriptionLine != null)
								{
									descriptionLine.setVisibility(View.GONE);
								}
								if (descriptionText != null)
								{
									descriptionText.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFORMATION:
			{
				final AudioItem pending = pendingTrack;
				if (pending != null)
				{
					// A live stream is asked for stream information unless its URI last failed, in
					// which case the dialog opens at once with StreamInfo.empty(). Other tracks
					// read embedded metadata from an asset or from the remote URI.
					if (pending.type.isLiveStream())
					{
						if (isNewBadHtml(pending.uri))
						{
							pendingTrack = pending;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener()
							{
								@Override
								public void onStreamInfo(StreamInfo info)
								{
									showTrackInfo(pending, info);
								}

								@Override
								public void onError(String url, int code)
								{
									// A stream whose server has no info is not asked again.
									if (code == -3 || code == -1)
									{
										lastBadHtml = url;
									}
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{pending.uri});
						}
						else
						{
							showTrackInfo(pending, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrack = pending;
						// Shared by the asset and remote tasks. A null result falls back to
						// setTrackInfo, so only the title and description are shown. The dialog
						// work is posted to handler, like in showTrackInfo.
						TrackInfoListener listener = metadata ->
						{
							trackInfoTask = null;
							pendingTrack = null;
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
									if (metadata != null)
									{
										infoTitle = pending.title;
										infoAlbum = metadata.album;
										infoArtist = metadata.artist;
										infoYear = metadata.year;
										infoShoutcast = "";
										infoDescription = pending.description;
									}
									else
									{
										setTrackInfo(pending, null);
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						};
						if (pending.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String uri = pending.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed with a slash; for
								// example, folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
											setTrackInfo(pending, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{pending.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Both buttons use okListener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position and player state are saved on every pause, so setupPlaylistView can scroll
	 * back to the same row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlayerState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * A pending track is saved so its fetch can be repeated. The scroll offset is taken from the
	 * live ScrollView only while the info dialog is showing, and without it onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(LAST_BAD_METADATA_URI, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, refreshInProgress);
		outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. Unbinding also resets
	 * serviceBinding so that the next onStart binds again, and all receivers are unregistered and
	 * cleared. The cached title and seek bar views are dropped, and the elapsed-time callbacks are
	 * removed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio264215_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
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
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Applies only to expandable playlists and follows the manager's last status. EXPANDED
	 * rebuilds from resources, SAVED reloads the file with a 24-hour (86400000 ms) maximum age,
	 * and any other status triggers no reload.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio264215_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(ACTIVITY_LAYOUT);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A body colour of -1 leaves the controls background unchanged. The title colour goes to
	 * applyToolbarTheme, where -1 again means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteBodyTextRgb, int paletteTitleTextRgb)
	{
		if (paletteBodyTextRgb != -1)
		{
			toolbarColor = paletteBodyTextRgb;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null)
			{
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(paletteTitleTextRgb);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * The list of possible parent activity class names is read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] allAtoZParents = getResources().getStringArray(R.array.activity_000_classes);
		return allAtoZParents;
	}

	/**
	 * True from bindService until onStop unbinds, so onStart does not request a second bind while
	 * one is outstanding.
	 */
	private boolean serviceBinding;

	/**
	 * Created when the activity is constructed, on the main thread. The metadata listeners post
	 * their dialog work through it.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private int displayRotation = -1;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * The running metadata fetch, or null. The progress dialog's cancel handler and onDestroy
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;

	private AudioService audioService;

	/**
	 * Station id passed to StationNames.getName when the share text needs a fallback.
	 */
	int defaultStationId = -1;

	private TextView trackTitleView;

	/**
	 * Copy of the last title given to setTrackTitle. It is saved in the bundle and compared with
	 * the no_track text to decide whether to clear the title.
	 */
	private String statusText;

	/**
	 * Index requested through AUTO_PLAY_TRACK, or -1. It takes precedence over autoPlayPending and
	 * is reset once used.
	 */
	private int autoPlayTrack = -1;

	AudioItem pendingTrack;

	/**
	 * Blink phase. Each BlinkTimer run shows or hides the elapsed-time view according to it, then
	 * flips it.
	 */
	private boolean titleBlinkVisible = false;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Broadcasts for another playlist are dropped. On each state change the list is redrawn
	 * afterwards so the row indicators follow the service. valueOf throws when the state extra is
	 * missing or not a PlaybackState name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Only broadcasts about this playlist are handled.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button at once and resets
					// progress, before any position broadcast arrives.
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
						setCurrentTimeText("0:00");
						break;
					// The title is cleared unless it already shows the no_track text, so a stopped
					// player keeps no stale track name.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updateUiState restarts the one-second progress chain that stopped ticking
					// while playback was paused.
					case Playing:
						updateUiState();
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
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
							"com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// Example: while the service is stopped and the title shows a track name, a
					// new non-empty text is replaced with "", so the title stays empty. An empty
					// text always becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The timer repeatedly runs this toggle, flashing the elapsed time while playback is paused.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkRunner != null)
		{
			blinkRunner.start();
		}
	}

	/**
	 * The view is forced visible so blinking cannot leave it hidden in its off phase.
	 */
	private void stopBlinking()
	{
		if (blinkRunner != null && timeCurrentView != null)
		{
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is recorded even when the view is not found, so the title is still saved and
	 * restored across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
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
	 * Loaded and expanded results take the manager's static playlist, keep the previous repeat
	 * mode and preferred shuffle mode, sync the service and rebind the list. Only the loaded case
	 * saves the playlist and refreshes the UI, and only the expanded case hides the refresh
	 * progress. A failed load triggers a rebuild from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// is on the one this activity showed until now, and only then is the service
				// switched to the new one below.
				boolean sameAndroidID = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				// getRepeatModeDefault reads the outgoing playlist, so this must run before the
				// assignment below for the repeat mode to carry over.
				Playlist.RepeatMode newMode = getRepeatModeDefault();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loaded = Radio264215_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = newMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					savePlaylist();
					if (sameAndroidID)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateUiState();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				loadPlaylistFromResources();
			}
			else if ("com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameAndroidID = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode newMode = getRepeatModeDefault();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loaded = Radio264215_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = newMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					if (sameAndroidID)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio264215.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect, hiding the refresh spinner that
					// loadPlaylistFromResources showed.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected when the service
	 * already plays the same items.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist does not match the activity's current one and is not
				// the same playlist as the new one either, the method returns and the service
				// keeps its own list. Otherwise the service's current track is found again in the
				// new list by its index, by the item, then by URI. Example: a track moved from
				// index 3 to 5, index 3 now holds a different item, indexOf returns 5, so the new
				// playlist's current index becomes 5.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentItem = servicePlaylist.getCurrentIndex();
					if (currentItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItem),
							audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentItem = newPlaylist.indexOf(serviceItem);
							if (currentItem == -1)
							{
								currentItem = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentItem = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentItem))
					{
						newPlaylist.setCurrentIndex(currentItem);
					}
				}
				// The new playlist takes the service's playback state so the list rows show the
				// right play or pause indicator.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The adapter is created the first time and otherwise only given the new playlist, and the
	 * list scrolls back to the saved listIndex, defaulting to 0. It then runs the same one-time
	 * auto-play rules as onServiceConnected. If neither request is set, it returns early; after
	 * either branch autoPlayPending is cleared.
	 */
	private void setupPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio264215));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAndroidID = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAndroidID))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean sameAndroidID = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAndroidID))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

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

	private SetRingtoneReceiver ringtoneReceiver;

	private boolean serviceBound = false;

	/**
	 * Compares each playlist item's cache record with the files on disk and with the service's
	 * current playback, returning a Boolean that says whether anything changed. onPostExecute
	 * redraws the list only for true and only if not cancelled. The activity field must be set
	 * before execute, because doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio264215 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean changedPlaylist = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// storageReadable holds NetworkState.isWifi() and is part of every file check, so
				// when it is false every cached entry fails validation. storageWritable gates only
				// re-queueing of QUEUED downloads.
				boolean storageReadable = NetworkState.isWifi();
				boolean storageWritable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService
							.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changedPlaylist = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem info = activity.audioCacheService.getItem(uri);
								// A cached entry whose file check fails is marked uncached. A
								// DOWNLOADED entry becomes cached if its file exists, or goes back
								// to NONE otherwise. Example: a cached item while isWifi is false
								// gets markCached false.
								if (info.cached)
								{
									boolean validDownload = storageReadable
											&& activity.isCachedFileAvailable(info.fileName);
									if (!validDownload)
									{
										activity.audioCacheService.markCached(uri, false);
										changedPlaylist = true;
									}
								}
								else if (info.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean validDownload = storageReadable
											&& activity.isCachedFileAvailable(info.fileName);
									if (validDownload)
									{
										activity.audioCacheService.markCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedPlaylist = true;
								}
								CacheItem.CacheState state = info.state;
								if (storageWritable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changedPlaylist = true;
								}
							}
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; any other service state skips the item via continue without
							// changing its record.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService.setItemStatus(uri, state);
								changedPlaylist = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file checks run; playback states are left
					// as they are.
					int trackCount = activity.playlist.size();
					changedPlaylist = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem info = activity.audioCacheService.getItem(uri);
								if (info.cached)
								{
									boolean validDownload = storageReadable
											&& activity.isCachedFileAvailable(info.fileName);
									if (validDownload)
									{
										continue;
									}
									activity.audioCacheService.markCached(uri, false);
								}
								else
								{
									if (info.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									boolean validDownload = storageReadable
											&& activity.isCachedFileAvailable(info.fileName);
									if (validDownload)
									{
										activity.audioCacheService.markCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changedPlaylist = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(changedPlaylist);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object value)
		{
			Boolean dataChanged = (Boolean) value;
			if (!isCancelled() && dataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * All three receivers are registered with this manager, so only broadcasts sent inside the app
	 * process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Enable flags for the context menu. Each sound flag is checked both when the menu is built
	 * and when its entry is selected.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	private CacheSyncTask syncTask;

	private boolean retainedForConfigChange;

	/**
	 * Non-null only while the options menu exists with a refresh item, that is, when needRefresh
	 * is set.
	 */
	private MenuItem refreshItem;

	/**
	 * A refresh spinner request that is waiting for the menu. It is saved in the bundle under
	 * STATE_START_PROGRESS_WHEN_READY.
	 */
	private boolean refreshInProgress;

	/**
	 * True for expandable playlists. It keeps the refresh item in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * Inflates the transport controls into their stub, wires the buttons and sets up the list. It
	 * then restores dialog and title state, works out any one-time auto-play, and starts loading
	 * the playlist unless the manager is already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264215_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			boolean hasIncludeLayout = stub.inflate() != null;
			if (!hasIncludeLayout)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// hasTrackInfoState is true when the info dialog was showing or a metadata fetch was
		// pending, and either case shortens the playlist load below to a maximum age of 0.
		boolean hasTrackInfoState;
		if (savedInstanceState != null)
		{
			hasTrackInfoState = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = hasTrackInfoState;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_METADATA_URI);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null)
			{
				hasTrackInfoState = true;
			}
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			hasTrackInfoState = false;
		}
		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The auto-play index is read only on a fresh start, so rotating the screen does not
			// play the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// A launch from the notification returns to playback that is already running, so it does
		// not auto-play track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from file with a 24-hour
		// maximum age, or 0 when dialog state is being restored. Otherwise the playlist is built
		// at once from the resource arrays and shown without a round trip through the manager.
		if (!Radio264215_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264215_track_types,
					R.array.Radio264215_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !hasTrackInfoState ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264215/radio_playlist_1041433_437239_264215";
				expander = expander.fromResources(this,
						R.array.Radio264215_track_files, R.array.Radio264215_track_titles,
						R.array.Radio264215_track_descriptions, R.array.Radio264215_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				setupPlaylistView();
			}
		}
		else
		{
			// The manager is already working on a request, so its result arrives through the
			// receiver registered in onStart. The flags are computed here only on a fresh start,
			// and the spinner is shown if an expansion is running.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264215_track_types,
						R.array.Radio264215_track_files);
			}
			if (Radio264215_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust media volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Rotation of the default display, recorded once at creation.
			displayRotation = display.getRotation();
		}
		// Uses the theme's colours until onToolbarSwatchReady delivers palette colours.
		applyToolbarTheme(-1);
	}
}
