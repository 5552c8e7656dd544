/*
 * Shows a radio station list with player controls and drives a bound AudioService through
 * start-service intents, keeping the activity's Playlist in step with the service's. The list is
 * built either straight from resource arrays or, when expandable, by Radio265005_PlaylistManager,
 * which loads, expands and saves it and answers with local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns playback broadcasts into button, title, time and blink
 * updates. onStart binds the service and registers the receivers, and onStop undoes both, so
 * broadcasts are handled only between those calls. Context menu entries lead to track info
 * dialogs, ringtone setting behind permission prompts, sharing, and cache downloads.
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
import android.content.res.Resources;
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

public class Radio265005 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;

	/**
	 * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Passed to StationNames.getName when a share message would otherwise be empty; starts at -1.
	 */
	int accentIndex = -1;

	/**
	 * A ringtone request in progress: the kind (menu group 1, 2 or 3) and the list position. Both
	 * are -1 when nothing is pending. They outlive the trip to the permission prompt or the system
	 * settings screen, and are reset once the request ends or is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionValue = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;
	private int toolbarColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarSwatchColor;

	/**
	 * serviceBound is set by playerConnection. serviceStarting is set when a bind is requested and
	 * is reset only in onStop after an unbind; onStart skips binding while either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Each flag both adds the matching context menu entry and lets onContextItemSelected act on
	 * it: ringtone is group 1, notification sound 2, alarm sound 3 and share 4.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Blink phase. The next tick makes the time view visible when this is true and invisible when
	 * it is false, then flips the flag.
	 */
	private boolean nowPlayingBlinkVisible = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created together with the activity, so runnables posted to it run on the UI thread; it
	 * defers dialog removal and shows stream info.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text for the track info dialog, filled by the info callbacks or fillStreamTrackInfo and
	 * saved across recreation. trackInfoScrollY restores the position of the dialog's scroll view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched for dialog 3. When a non-null value is restored in
	 * onCreate, the playlist load uses maxAge 0. trackInfoTask is the running fetch, cancelled
	 * when the wait dialog is cancelled or the activity is destroyed.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Set from the stream info error callback and compared with an item's uri before a new stream
	 * fetch. It is volatile so that a write from another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the list is built by the playlist manager instead of straight from
	 * resources. autoPlayOnStart asks for the first track once both the service and the list are
	 * ready; autoPlayTrack is a specific index from the launch intent, -1 for none.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady asks onCreateOptionsMenu to expand the refresh item once the menu exists.
	 * needRefreshAction keeps the refresh item in the menu at all. Both are saved in the instance
	 * state.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible. onPrepareDialog checks it, and it
	 * is saved so the dialog content returns after recreation.
	 */
	boolean showingTrackInfo;

	private TrackInfoLoader activeDialogTask;
	private CacheSyncTask cacheSyncTask;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
	 * the no_track string to decide whether a stop or a stopped service clears the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// -----------------------------------------------------------------------------------
	// AudioServiceClient
	// -----------------------------------------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// The binder carries a reference to the service object, kept in audioService for
			// direct calls. Play, pause and stop commands still go out as start-service intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Title, time and buttons are refreshed now that the service can be reached.
			updateNowPlaying();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) 
				startBlinking();

			if (playlist != null && audioService != null)
			{
				// the service playlist may be missing or empty before the service is ready
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// When the service already plays this list, the activity takes over the
					// service's object. Both sides then share one Playlist, and the adapter shows
					// the service's current index and state. A different non-empty service list is
					// left alone.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// An empty or missing service list is replaced with the activity's list, so
					// later play commands act on it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent wins over the plain first-track
				// autoplay. As in refreshPlaylistView, it never interrupts active playback or a
				// paused track of this same list. Both flags are cleared so autoplay happens at
				// most once per launch.
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					// && binds tighter than ||, so this reads: stopped, or paused on some other
					// list.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// Returning here skips the first-track autoplay below.
					return;
				}

				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	// -----------------------------------------------------------------------------------
	// AudioCacheServiceClient
	// -----------------------------------------------------------------------------------

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// Keeps the cache service for the download, progress and delete calls in
			// onContextItemSelected and for CacheSyncTask. It then selects one cache file name and
			// requests a load by another.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio265005_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			cacheServiceBound = false;
			activeDialogTask = null;
		}
	};

	// -----------------------------------------------------------------------------------
	// blinkTimer
	// -----------------------------------------------------------------------------------

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			// Each tick flips the time view between visible and invisible. Before a time view has
			// been found, a tick does nothing.
			if (timeCurrentView != null) 
			{
				timeCurrentView.setVisibility(nowPlayingBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				nowPlayingBlinkVisible = !nowPlayingBlinkVisible;
			}
		}
	});

	// -----------------------------------------------------------------------------------
	// progressUpdater
	// -----------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater re-posts itself every 1000 ms while the service reports playing, so one
			// post starts a periodic update and a pause or stop ends the chain. With a seek bar
			// both the bar and the time text move; without one only the time text does.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int playPosition = audioService.getPosition();
				// A position of -1 means the service has none, and the time reads 0:00.
				if (playPosition != -1)
				{
					seekBar.setProgress(playPosition);
					setTimeText(TimeFormatter.format(playPosition));
				}
				else
				{
					seekBar.setProgress(playPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				return;
			}

			// use play time display
			int playPosition = audioService.getPosition();
			if (playPosition != -1)
				setTimeText(TimeFormatter.format(playPosition));
			else
				setTimeText("0:00");

			if (audioService.isPlaying())
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
	};

	// -----------------------------------------------------------------------------------
	// AudioServiceReceiver
	// -----------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String op = intent.getAction();

			// Broadcasts are ignored unless this activity's list is the one the service plays, so
			// playback from another screen never changes these controls.
			if (!isPlayingPlaylist())
				return;
			
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(op))
			{
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// valueOf throws for a name that is not a PlaybackState, so the service must send
				// an enum constant name.
				switch (AudioService.PlaybackState.valueOf(stateName)) 
				{
				// Preparing shows the pause button, resets the time to 0:00 and stops blinking
				// before the new track starts.
				case Preparing:
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");

					break;
				}
				case Stopped:
				{
					resetSeekBar();

					updatePlayPauseButtons(false);

					stopBlinking();

					// clear title, unless it still shows the no-track text
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				}
				case Playing:
				{
					updateNowPlaying();

					updatePlayPauseButtons(true);

					stopBlinking();

					break;
				}
				// Paused shows the play button and starts the blinking time; the Preparing,
				// Stopped and Playing cases each stop it.
				case Paused:
				{
					updatePlayPauseButtons(false);
					startBlinking();

					break;
				}
				default:
					break;
				}

				// update adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is redrawn after every state change so that row indicators follow
				// the service state.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(op))
			{
				// update seekbar
				if (seekBar != null) 
				{
					// The broadcast carries the position, so the seek bar and time text follow it
					// without asking the service.
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else // use play time display
				{
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(op))
			{
				String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty one is blanked while the
				// service is stopped, but only if the current title is set and is not the no_track
				// text, which matches the Stopped case above.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(op)) 
			{
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(op))
			{
				// An error message replaces the title; without one the title stays.
				String errorText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// AudioCacheServiceReceiver
	// -----------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	// -----------------------------------------------------------------------------------
	// SetRingtoneReceiver
	// -----------------------------------------------------------------------------------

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

	// -----------------------------------------------------------------------------------
	// PlaylistManagerReceiver
	// -----------------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// updateService decides whether the service's list is replaced after the swap. It must
			// be worked out before playlist is reassigned, because it compares the service's list
			// with the old one.
			boolean updateService = false;

			// Sent after a LOAD request. The manager hands the result over through its static
			// current playlist, not through the intent.
			if ("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// before we set the new playlist, check if the service is already playing it
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = true;

				// Repeat mode is kept from the list shown until now, OFF without one; shuffle comes
				// from getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio265005_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs while playlist already points at the new list, so
					// its matches check compares the service list with the new one.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A loaded list is written back at once; savePlaylist also makes it the
					// manager's current list.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Title, time and buttons are worked out again, because isPlayingPlaylist may
					// have changed with the new list.
					updateNowPlaying();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) 
						startBlinking();
				}
				return;
			}

			// No saved list could be used, so the list is built from resources through an EXPAND
			// request, and PLAYLIST_EXPANDED arrives later.
			if ("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the playlist
				expandPlaylist();
				return;
			}

			// Same swap as for PLAYLIST_LOADED, but with no save here, since expandPlaylist asks
			// the manager to save after expanding. The refresh spinner is collapsed even when no
			// list came back.
			if ("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// before we set the new playlist, check if the service is already playing it
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = true;

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio265005_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshOption();
				return;
			}

			// Only the ERROR action reaches the status check, and valueOf needs a PlaylistStatus
			// name. ERROR_EXPANDING collapses the refresh spinner; saving errors, loading errors
			// and other statuses change nothing.
			if (!"com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorExtra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (errorExtra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorExtra);

					switch (status) 
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshOption();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// syncServicePlaylist()
	// -----------------------------------------------------------------------------------

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's playing track selected in
		// it. With no service list yet, the new list is simply set. If the service plays a
		// different list (isSamePlaylist false), the method returns early and the service list
		// stays as it was.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// When the service list already matches, the indices line up and no lookup is
				// needed; otherwise the playing item is located in the new list.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;

					// keep the track that the service is playing selected in the new playlist
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still names the item the service is
					// playing. Otherwise the playing item is looked up by equality, then by uri.
					// Example: in a refreshed list where the item moved from index 4 to 2, the
					// lookup gives 2. With no playing item the index is -1.
					if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							currentIndex = newPlaylist.indexOf(playingItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index that is not valid for the new list, such as -1, leaves the new
					// list's own selection.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the state lets the adapter show playing or paused markers for the list
				// just installed.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// -----------------------------------------------------------------------------------
	// playTrack()
	// -----------------------------------------------------------------------------------

	private void playTrack(int position)
	{
		// Selects position in the activity's list, hands the list to the service and sends the
		// service's play action with TRACK_INDEX. Nothing is sent unless the adapter has an item
		// at that position and audioService is set.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes the next updateNowPlaying look it up again and
			// rewrite the title from the service.
			trackTitleView = null;

			// If the service isn't bound yet, it is bound with the same intent. onServiceConnected
			// then refreshes the display, so updateNowPlaying is skipped here.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	// -----------------------------------------------------------------------------------
	// updatePlayPauseButtons()
	// -----------------------------------------------------------------------------------

	private void updatePlayPauseButtons(boolean updatePlayButtonToPlaying)
	{
		// Pause is shown only when the caller passes true and the service is on this activity's
		// list; every other case shows play. The button views are looked up once and cached.
		boolean serviceActive = updatePlayButtonToPlaying && isPlayingPlaylist(); 

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) 
		{
			if (serviceActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) 
		{
			if (serviceActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// -----------------------------------------------------------------------------------
	// setTrackTitle()
	// -----------------------------------------------------------------------------------

	private void setTrackTitle(String text)
	{
		// The text is stored even without a view, so onSaveInstanceState and the stop handling
		// still see it.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// -----------------------------------------------------------------------------------
	// setTimeText()
	// -----------------------------------------------------------------------------------

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	// -----------------------------------------------------------------------------------
	// resetSeekBar()
	// -----------------------------------------------------------------------------------

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	// -----------------------------------------------------------------------------------
	// startBlinking() / stopBlinking()
	// -----------------------------------------------------------------------------------

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the time view visible, so a stop during the invisible blink phase
		// does not leave it hidden. Nothing happens before the time view has been looked up.
		if (blinkTimer != null && timeCurrentView != null) 
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// -----------------------------------------------------------------------------------
	// updateToolbarColors()
	// -----------------------------------------------------------------------------------

	private void updateToolbarColors(int swatchToolbarColor)
	{
		// -1 means no swatch color: the color comes from the toolbar theme's text color when that
		// theme attribute is set, and otherwise the field keeps its current value.
		if (swatchToolbarColor == -1) 
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		}
		else
		{
			toolbarColor = swatchToolbarColor;
		}

		// toolbarTextColor starts equal to toolbarColor and becomes the theme accent color when a
		// toolbar theme exists; the control tints below all use toolbarColor.
		toolbarTextColor = toolbarColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) 
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) 
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) 
			trackTitleView.setTextColor(toolbarColor);

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) 
			timeCurrentView.setTextColor(toolbarColor);

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) 
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	// -----------------------------------------------------------------------------------
	// onToolbarSwatchReady()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int swatchToolbarColor, int swatchToolbarTextColor)
	{
		// A swatch background of -1 leaves the control bar background alone. The text color is
		// passed on, where -1 again selects the theme color.
		if (swatchToolbarColor != -1) 
		{
			toolbarSwatchColor = swatchToolbarColor;

			// control area
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) 
				linearLayout.setBackgroundColor(toolbarSwatchColor);
		}

		updateToolbarColors(swatchToolbarTextColor);
	}

	// -----------------------------------------------------------------------------------
	// updateNowPlaying()
	// -----------------------------------------------------------------------------------

	private void updateNowPlaying()
	{
		// Acts only when the service is bound and plays this activity's list.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is written only when no title view is cached, which is the case after
				// playTrack or onStop cleared it; a title already set by a broadcast stays as it
				// is.
				if (trackTitleView == null) 
					setTrackTitle(audioService.getNowPlayingText());

				int playPosition = audioService.getPosition();
				setTimeText(playPosition != -1 ? TimeFormatter.format(playPosition) : "0:00");

				// Any pending updater post is removed before the new one, so repeated calls keep a
				// single 1000 ms chain instead of stacking several.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// update button visibility
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// -----------------------------------------------------------------------------------
	// onClick()
	// -----------------------------------------------------------------------------------

	@Override
	public void onClick(View view) 
	{
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the activity's list to the service and asks for its current index, or index 0
		// with no list. This button and the others send intents through startService to the
		// service's class instead of calling playback methods directly.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playTrackIndex);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio265005");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this list, prev and next go to the service. Otherwise they only
			// move the selection in the activity's list and redraw it; with no list a toast is
			// shown.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle is decided by getPlaylistMode, the stored or current mode, not by how the
			// indicator looks.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) 
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else 
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
			// mode counts as OFF, so the first tap selects ONE_TRACK.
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

	// -----------------------------------------------------------------------------------
	// AudioListAdapter.ItemClickListener
	// -----------------------------------------------------------------------------------

	@Override
	public final void onItemClick(int itemIndex) 
	{
		// A negative index is ignored.
		if (itemIndex < 0)
			return;
	
		playTrack(itemIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio265005");
	}

	// -----------------------------------------------------------------------------------
	// AudioListAdapter.ContextMenuListener
	// -----------------------------------------------------------------------------------

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		// Each entry uses its group id as the action kind and the row position as its item id, and
		// onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound, 4 share. The track info entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only where isCellPhone reports a phone radio.
			if (ringtoneEnabled && isCellPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled) 
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// -----------------------------------------------------------------------------------
	// onCreate()
	// -----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio265005_activity_title);

		// The controls must be inflated before the play, pause and stop lookups below, or those
		// lookups would find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout. The stub is hidden
			// if inflating returns nothing.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Fixed size tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore the track info state from last time
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending info fetch also counts as getting track info; either that or a visible
			// dialog gives maxAge 0 further down.
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title text before the service binds shows the last title right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		boolean autoPlayOnResume = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// The autoplay index is read only on a fresh launch, so a rotation does not start the
			// track again; a missing extra gives -1.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayOnResume = startIntent.getBooleanExtra("fromNotification", false);
		}

		// First-track autoplay applies only to a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = (savedInstanceState == null) && !autoPlayOnResume;

		// While the manager reports loading, no new request is sent. playlistExpandable is worked
		// out only on a fresh launch, and a running expansion shows the refresh spinner.
		if (Radio265005_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null) 
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio265005_track_types, R.array.Radio265005_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio265005_PlaylistManager.isExpanding(this))
			{
				showRefreshOption();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio265005_track_types, R.array.Radio265005_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// maxAge is 24*60*60*1000 = 86,400,000 ms on a normal start and 0 when a track
				// info dialog is showing or being fetched. It goes out with the LOAD request.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that isn't expandable is built at once from the track resource arrays,
				// with repeat OFF and the stored shuffle mode, and shown immediately. Its id is
				// the class name, the same id expandPlaylist uses.
				String playlistId = "Radio265005/radio_playlist_1041433_437239_265005";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = playlistId;
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio265005_track_files, R.array.Radio265005_track_titles, 
						R.array.Radio265005_track_descriptions, R.array.Radio265005_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the theme colors until onToolbarSwatchReady supplies swatch colors.
		updateToolbarColors(-1);
	}

	// -----------------------------------------------------------------------------------
	// refreshPlaylistView()
	// -----------------------------------------------------------------------------------

	private void refreshPlaylistView()
	{
		// Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to
		// the row saved by savePlaybackState (0 if none). Autoplay is also handled here, for when
		// the list arrives after the service connected; onServiceConnected covers the other order.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) 
		{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265005);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position  = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			// A launch track index is used up here whether or not it plays, so it acts at most
			// once.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending first-track autoplay nothing more happens.
				if (!autoPlayOnStart)
					return;

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(0);
				}
			}

			// Reached only after an autoplay decision, so autoplay is not tried again.
			autoPlayOnStart = false;
		}
	}

	// -----------------------------------------------------------------------------------
	// expandPlaylist()
	// -----------------------------------------------------------------------------------

	private void expandPlaylist()
	{
		// Puts a list built only from path, source, modes and id into the manager's static slot.
		// It then asks the manager to fill that list from the resource arrays, write it to
		// Radio265005_playlist.json and broadcast PLAYLIST_EXPANDED. The refresh spinner shows
		// until that broadcast or an ERROR_EXPANDING status.
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265005_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path =  "Radio265005/radio_playlist_1041433_437239_265005";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio265005_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265005_track_files);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265005_track_titles);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265005_track_descriptions);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265005_track_types);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265005_playlist.json");
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshOption();
	}

	// -----------------------------------------------------------------------------------
	// loadPlaylist()
	// -----------------------------------------------------------------------------------

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load Radio265005_playlist.json with maxAge in milliseconds. The
		// reply, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, is handled in PlaylistManagerReceiver.
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.action.LOAD", null, this, Radio265005_PlaylistManager.class);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265005_playlist.json");
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	// -----------------------------------------------------------------------------------
	// isPlayingPlaylist()
	// -----------------------------------------------------------------------------------

	private boolean isPlayingPlaylist()
	{
		// True only when the service is set and its list is the same as this activity's; most
		// display updates depend on it.
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// -----------------------------------------------------------------------------------
	// isCachedFileAvailable()
	// -----------------------------------------------------------------------------------

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the file path comes from the service.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// -----------------------------------------------------------------------------------
	// setAsRingtone()
	// -----------------------------------------------------------------------------------

	private void setAsRingtone(int position, int ringtoneType)
	{
		// Checks, in this order: mounted external storage, a valid position, an item that isn't a
		// live stream and, for ringtones (type 1), a phone radio; each failure shows a toast. If
		// all pass, SetRingtoneService gets the item, the list folder and the type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isCellPhone() && ringtoneType == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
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

	// -----------------------------------------------------------------------------------
	// ringtoneTypeName()
	// -----------------------------------------------------------------------------------

	private String ringtoneTypeName(int ringtoneType)
	{
		int id;

		// Maps the service types 1, 2 and 4 to display names; any other value throws, so callers
		// pass only these. Menu group 3 has already become type 4 by the time it gets here.
		switch (ringtoneType) 
		{
		case 1:
			id = R.string.ringtone;
			break;
		case 2:
			id = R.string.notification_sound;
			break;
		case 4:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	// -----------------------------------------------------------------------------------
	// isCellPhone()
	// -----------------------------------------------------------------------------------

	private boolean isCellPhone()
	{
		// The device counts as a phone when no telephony manager is available or the phone type is
		// anything but PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// -----------------------------------------------------------------------------------
	// getAudioPreferences()
	// -----------------------------------------------------------------------------------

	private SharedPreferences getAudioPreferences()
	{
		// Named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private preferences that savePlaybackState uses.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	// -----------------------------------------------------------------------------------
	// getPlaylistMode()
	// -----------------------------------------------------------------------------------

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Order of sources: stored PLAYLIST_MODE, then the activity's list, then the service, then
		// SEQUENTIAL. The stored string must be a ShuffleMode name, as setShuffleMode writes it,
		// or valueOf throws. Example: with no stored value and no list but a bound service, the
		// service's mode is returned.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// -----------------------------------------------------------------------------------
	// setShuffleMode()
	// -----------------------------------------------------------------------------------

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Both the activity's list and the service's list get the mode, since they may be
		// different objects. The choice is committed so that getPlaylistMode returns it next time.
		if (playlist != null) 
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) 
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// -----------------------------------------------------------------------------------
	// setRepeatMode()
	// -----------------------------------------------------------------------------------

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service is told directly, and the list field is updated too, so that the repeat
		// cycle in onClick reads the new mode.
		if (audioService != null) 
			audioService.setRepeatMode(repeatMode);

		if (playlist != null) 
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// -----------------------------------------------------------------------------------
	// showToast()
	// -----------------------------------------------------------------------------------

	private void showToast(String message)
	{
		// One Toast is reused, so rapid taps replace its message instead of queueing several
		// toasts.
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

	// -----------------------------------------------------------------------------------
	// getAnalyticsEvent()
	// -----------------------------------------------------------------------------------

	private static String getAnalyticsEvent()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// -----------------------------------------------------------------------------------
	// onBackPressed()
	// -----------------------------------------------------------------------------------

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	// -----------------------------------------------------------------------------------
	// isParentReachable()
	// -----------------------------------------------------------------------------------

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	// -----------------------------------------------------------------------------------
	// getParentClassNamesArray()
	// -----------------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		int resourceId = R.array.activity_000_classes;

		return resources.getStringArray(resourceId);
	}

	// -----------------------------------------------------------------------------------
	// getHandleCustomWindowColor()
	// -----------------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// -----------------------------------------------------------------------------------
	// isDetailActivity()
	// -----------------------------------------------------------------------------------

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// -----------------------------------------------------------------------------------
	// isToolbarEnabled()
	// -----------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// -----------------------------------------------------------------------------------
	// getActivityTypeForAnalytics()
	// -----------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Radio";
	}

	// -----------------------------------------------------------------------------------
	// getActivityTitleForAnalytics()
	// -----------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Radio265005_activity_title);
	}

	// -----------------------------------------------------------------------------------
	// onUserLeaveHint()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint() 
	{
	}

	// -----------------------------------------------------------------------------------
	// savePlaybackState()
	// -----------------------------------------------------------------------------------

	private void savePlaybackState()
	{
		// Stores, in the activity-private preferences, the first fully visible row (0 when the
		// layout manager reports -1 because no row is fully visible), plus the list's player state
		// name and current index. refreshPlaylistView reads listIndex back to restore the scroll.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

					editor.commit();
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// onActivityResult()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// check permission if returning from Settings
		if (requestCode == 50)
		{
			// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
			// access is now granted and a request is pending, the ringtone flow continues with the
			// storage permission check; otherwise the pending request is dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionValue != -1)
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionValue);
			}
			else 
			{
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// -----------------------------------------------------------------------------------
	// requestRingtonePermission()
	// -----------------------------------------------------------------------------------

	private void requestRingtonePermission(int ringtoneType, int position)
	{
		// Stores the request, then requires WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
		// or the system prompt follows and the method returns, leaving the request pending for
		// onRequestPermissionsResult. The permission request code is the ringtone kind itself, 1,
		// 2 or 3.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionValue = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String rationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio265005.this, 
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionValue = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				};

				showPermissionDialog(rationale, listener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			return;
		}

		// Kind 3 (alarm) maps to service type 4, while kinds 1 and 2 pass through. Example: alarm
		// on row 5 calls setAsRingtone(5, 4).
		switch (ringtoneType)
		{
		case 1:
			setAsRingtone(position, 1);
			break;
		case 2:
			setAsRingtone(position, 2);
			break;
		case 3:
			setAsRingtone(position, 4);
			break;
		default:
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	// -----------------------------------------------------------------------------------
	// requestWriteSettingsPermission()
	// -----------------------------------------------------------------------------------

	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		// Used when Settings.System.canWrite is false. A positive answer opens the system
		// write-settings screen for this package with request code 50, and onActivityResult
		// continues from there; any other answer or a cancel drops the pending request.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionValue = position;

		String rationale = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		};

		showPermissionDialog(rationale, listener, cancelListener);
	}

	// -----------------------------------------------------------------------------------
	// onRequestPermissionsResult()
	// -----------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Request codes 1 to 3 come from requestRingtonePermission, and the position is the
		// pending value stored there. An empty result array counts as denied. The pending request
		// is cleared for every code, including codes handed to the superclass.
		switch (requestCode) 
		{
		case 1:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtone(pendingPermissionValue, 1);
			}

			break;
		}
		case 2:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtone(pendingPermissionValue, 2);
			}

			break;
		}
		case 3:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtone(pendingPermissionValue, 4);
			}

			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	// -----------------------------------------------------------------------------------
	// showPermissionDialog()
	// -----------------------------------------------------------------------------------

	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by its button argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// -----------------------------------------------------------------------------------
	// canWriteSettings()
	// -----------------------------------------------------------------------------------

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions return true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// -----------------------------------------------------------------------------------
	// onPrepareOptionsMenu()
	// -----------------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// -----------------------------------------------------------------------------------
	// onCreateOptionsMenu()
	// -----------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed (progressWhenReady) is shown now that refreshMenuItem has been found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshOption();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// -----------------------------------------------------------------------------------
	// onOptionsItemSelected()
	// -----------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled starts as true. The shuffle items set it to false so the superclass sees them as
		// well, and the repeat items do so only when there is no list. When handled is false, the
		// superclass result decides, and false is returned if the superclass declines.
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else 
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else 
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else 
			{
				handled = false;
			}
			break;
		}
		case R.id.goto_current_track: 
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.share:
		{
			// The message prefers the service's now-playing text, skipped when it equals the
			// no_track string, and adds the item's uri for remote items. Next comes the activity's
			// current item through buildNowPlayingText, and last a station name. Example: text T
			// on a remote item with uri U gives listening_to(T), a space, then U.
			String currentTrack;
			String message = "";

			if (audioService != null && audioService.hasTrack())
			{
				currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, currentTrack);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (message.length() > 0)
						message += " ";

					message += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0)
			{
				currentTrack = StationNames.getName(this, accentIndex);
				message = getString(R.string.listening_to, currentTrack);
			}

			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.setType("text/plain");
			msg.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(msg);
			break;
		}
		// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can come
		// back to it.
		case R.id.refresh:
		{
			savePlaybackState();

			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio265005");

			break;
		}
		case R.id.stop: 
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}
		default:
		{
			handled = false;
			break;
		}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	// -----------------------------------------------------------------------------------
	// buildNowPlayingText()
	// -----------------------------------------------------------------------------------

	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri
		// for remote items, and uses the uri alone when there is no title. Example: title Song,
		// artist A, no album, year 1999 on a local item gives Song (A, 1999). The result is
		// wrapped in the listening_to string on every path, even when empty.
		String playerText = "";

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

				// append "(artist, album, year)" with whichever parts are present
				if (hasArtist || hasAlbum || hasYear)
				{
					String line2 = title + " (";

					if (hasArtist)
					{
						line2 += artist;
						if (hasAlbum) 
							line2 += ", " + album;
						if (hasYear) 
							line2 += ", " + year;
					}
					else if (hasAlbum) 
					{
						line2 += album;
						if (hasYear) 
							line2 += ", " + year;
					}
					else if (hasYear)
					{
						line2 += year;
					}

					title = line2 + ")";
				}

				if (item.isRemote()) 
					playerText = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					playerText = title;
			}
			else
			{
				// title isn't present
				String url = item.uri;
				if (url != null && url.length() > 0)
					playerText = item.uri;
			}
		}

		return getString(R.string.listening_to, playerText);
	}

	// -----------------------------------------------------------------------------------
	// onDelayedAdLoad()
	// -----------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// -----------------------------------------------------------------------------------
	// isNewBadHtml()
	// -----------------------------------------------------------------------------------

	private boolean isNewBadHtml(String itemUrl)
	{
		// True for a non-null uri that differs from lastBadHtml; with nothing stored, any non-null
		// uri counts as new.
		return itemUrl != null && !itemUrl.equals(lastBadHtml);
	}

	// -----------------------------------------------------------------------------------
	// onSaveInstanceState()
	// -----------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The keys must match those read in onCreate, including LastBad7Html. The scroll offset is
		// read from the dialog view only while the dialog shows; otherwise no offset is written
		// and a restore falls back to 0.
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) 
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// -----------------------------------------------------------------------------------
	// onPause()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onPause() 
	{
		super.onPause();

		// The list scroll and track position are saved on every pause.
		savePlaybackState();

		retainingInstance = false;
	}

	// -----------------------------------------------------------------------------------
	// onResume()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	// -----------------------------------------------------------------------------------
	// onRestart()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onRestart() 
	{
		super.onRestart();

		// On a return to a stopped screen, a list that the manager left at EXPANDED is expanded
		// again. A SAVED one is reloaded with the 86,400,000 ms maxAge, and its PLAYLIST_LOADED
		// reply refreshes the view.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio265005_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// onStart()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onStart() 
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind service
		if (!serviceBound && !serviceStarting)
		{
			// The START action and the player type travel on the bind intent. The flag blocks a
			// second bind until onStop resets it.
			serviceStarting = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent. onStop unregisters them and sets
		// them to null, so each start registers one of each.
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) 
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) 
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the display through the audioService reference kept since the last connection;
		// a new bind refreshes it again in onServiceConnected.
		updateNowPlaying();
	}

	// -----------------------------------------------------------------------------------
	// onStop()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onStop() 
	{
		super.onStop();

		// The list is saved unless the manager reports that it is saving or expanding.
		if (playlistExpandable && !Radio265005_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		stopBlinking();
		// Either view may hold a pending updater post; removing it from both ends the 1000 ms
		// chain whichever view posted it.
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);

		// The cached title view and seek bar are dropped, so they are looked up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;

		// Collapsing the spinner also clears progressWhenReady.
		hideRefreshOption();
	}

	// -----------------------------------------------------------------------------------
	// savePlaylist()
	// -----------------------------------------------------------------------------------

	private void savePlaylist()
	{
		// The list reaches the manager through its static current playlist, which is set before
		// the SAVE intent starts the service.
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio265005.PlaylistManager.action.SAVE", null, this, Radio265005_PlaylistManager.class);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265005_playlist.json");
		Radio265005_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// -----------------------------------------------------------------------------------
	// onRetainCustomNonConfigurationInstance()
	// -----------------------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// -----------------------------------------------------------------------------------
	// onRestoreInstanceState()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// -----------------------------------------------------------------------------------
	// showRefreshOption()
	// -----------------------------------------------------------------------------------

	private void showRefreshOption()
	{
		boolean startWhenReady;
		// With the menu built, the action view expands now and the deferred flag is cleared.
		if (refreshMenuItem != null) 
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			// the menu isn't built yet, so remember to do this later
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	// -----------------------------------------------------------------------------------
	// hideRefreshOption()
	// -----------------------------------------------------------------------------------

	private void hideRefreshOption()
	{
		// Also cancels any deferred expansion.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	// -----------------------------------------------------------------------------------
	// setContentView()
	// -----------------------------------------------------------------------------------

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}

	// -----------------------------------------------------------------------------------
	// onDestroy()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onDestroy()
	{		
		// A running info fetch is cancelled and the service reference dropped before the
		// superclass destroys the activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------
	// onCreateDialog()
	// -----------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
		// Dialog 2 shows track info in a view inflated here and filled in onPrepareDialog.
		// Dismissing it by OK or by cancel clears showingTrackInfo, so it is not restored later.
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					showingTrackInfo = false;
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					showingTrackInfo = false;
				}
			});

			return builder.create();
		}
		case 3:
		{
			// Dialog 3 is the indeterminate wait shown during a fetch. Cancelling it cancels the
			// fetch and removes the dialog, so the next request creates a fresh one.
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return dlg;
		}
		default:
			return super.onCreateDialog(dialogId);
		}
	}

	// -----------------------------------------------------------------------------------
	// onPrepareDialog()
	// -----------------------------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// This runs before each showing, so dialog 2 is refilled from the stored fields and dialog
		// 3 starts a new fetch every time it is shown.
		switch (id) 
		{
		case 2:
		{
			// Skipped when no info is meant to be showing, which leaves the previous content.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView articleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when the value is non-empty, and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (articleText != null)
				{
					articleText.setText(trackInfoArtist);
					articleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (articleText != null)
					articleText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			articleText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (articleText != null)
				{
					articleText.setText(trackInfoAlbum);
					articleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (articleText != null)
					articleText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			articleText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (articleText != null)
				{
					articleText.setText(trackInfoYear);
					articleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (articleText != null)
					articleText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			articleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (articleText != null)
				{
					articleText.setText(trackInfoShoutcast);
					articleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (articleText != null)
					articleText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			articleText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (articleText != null)
				{
					articleText.setText(trackInfoDescription);
					articleText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so that it happens after the new text is laid out;
						// scrolling right away could be limited by the old content height.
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
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (articleText != null)
					articleText.setVisibility(View.GONE);
			}

			break;
		}
		case 3:
		{
			final AudioItem trackItem = gettingTrackItem;
			// With no item to fetch, the dialog is removed from a posted runnable, after the
			// current showDialog call returns, not from inside its prepare step.
			if (trackItem == null)
			{
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							removeDialog(3);
						}
					});
				}

				return;
			}

			// Live streams get stream info instead of file tags. A uri equal to lastBadHtml skips
			// the fetch and shows empty stream info right away.
			if (trackItem.type.isLiveStream())
			{
				if (!isNewBadHtml(trackItem.uri))
				{
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}

				gettingTrackItem = trackItem;
				StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() 
				{
					@Override
					public void onStreamInfo(StreamInfo result) 
					{
						showTrackInfo(trackItem, result);
					}

					@Override
					public void onError(String html, int code)
					{
						// Only codes -3 and -1 store the html.
						if (code == -3 || code == -1)
							lastBadHtml = html;
					}
				};     

				StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				// Kept in trackInfoTask so that cancelling the wait dialog, or destroying the
				// activity, can cancel it.
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { trackItem.uri });
				return;
			}

			gettingTrackItem = trackItem;
			TrackInfoListener callback = new TrackInfoListener()
			{
				@Override
				public void onTrackInfo(TrackInfo result)
				{
					// The callback clears the pending state, then removes the wait dialog and
					// opens dialog 2. Without a result the dialog still opens, with the item's own
					// title and description and empty artist, album and year.
					trackInfoTask = null;
					gettingTrackItem = null;

					removeDialog(3);

					if (result != null)
					{
						trackInfoTitle = result.title;
						trackInfoAlbum = result.album;
						trackInfoArtist = result.artist;
						trackInfoYear = result.year;
						trackInfoDescription = trackItem.description;
					}
					else
					{
						trackInfoTitle = trackItem.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoDescription = trackItem.description;
					}
					trackInfoShoutcast = "";

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}     
			};

			if (trackItem.isAsset())
			{
				AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
				trackInfoTask = assetInfoTask;

				try 
				{
					String itemPath = trackItem.uri;
					String audioFolder = playlist != null ? playlist.folder : null;
					// The asset path is the list folder plus the item uri when the folder is
					// non-empty. Example: folder audio and uri a.mp3 give audio/a.mp3.
					String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + itemPath : itemPath;

					assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
				}
				catch (IOException e)
				{
					// If the asset can't be opened, the pending state is cleared and the wait
					// dialog removed from a posted runnable, so no info dialog opens.
					e.printStackTrace();
					trackInfoTask = null;
					gettingTrackItem = null;

					if (uiHandler != null) 
					{
						uiHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								removeDialog(3);
							}
						});
					}
				}

				return;
			}

			// Any other item is fetched from its uri by RemoteInfoTask, with the same callback.
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
			trackInfoTask = remoteInfoTask;
			remoteInfoTask.execute(new String[] { trackItem.uri });
			return;
		}
		default:
			break;
		}
	}

	// -----------------------------------------------------------------------------------
	// showTrackInfo()
	// -----------------------------------------------------------------------------------

	private void showTrackInfo(final AudioItem currentItem, final StreamInfo result)
	{
		// Clears the pending fetch at once, then does the dialog work in a runnable posted to
		// uiHandler, which runs it on the UI thread whatever thread delivered the stream result.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (uiHandler != null) 
		{
			uiHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					removeDialog(3);

					fillStreamTrackInfo(currentItem, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(currentItem.uri);
				}
			});
		}
	}

	// -----------------------------------------------------------------------------------
	// fillStreamTrackInfo()
	// -----------------------------------------------------------------------------------

	private void fillStreamTrackInfo(AudioItem currentItem, StreamInfo result)
	{
		String status;

		// Both null and the StreamInfo.empty() instance, compared by identity, mean no stream
		// data: the dialog shows the item title and an empty status section.
		if (result != null && result != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");

			// A known song title goes under the station title after a blank line. Example: station
			// S playing song X gives S, a blank line, then X.
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = currentItem.title + newLine + newLine + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = currentItem.title;
			}

			// A nonzero status selects the online string; the listener counts and the bitrate
			// follow, each on its own line.
			status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			status += newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
			status += newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
			status += newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
			status += newLine + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			trackInfoTitle = currentItem.title;
			status = "";
		}

		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = currentItem.description;
	}

	// -----------------------------------------------------------------------------------
	// onContextItemSelected()
	// -----------------------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu, and the group id selects
		// the action. An id of -1 and unknown groups go to the superclass; a group whose checks
		// fail breaks out of the switch and still returns true.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The item is stored before showDialog(3), because onPrepareDialog reads
					// gettingTrackItem to start the fetch.
					gettingTrackItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) 
		{
		case 1:
		{
			if (ringtoneEnabled)
			{
				// With write-settings access the flow goes straight to the storage permission
				// check. Without it, the settings screen is requested first and onActivityResult
				// continues the flow.
				if (canWriteSettings())
				{
					requestRingtonePermission(1, position);
					return true;
				}

				requestWriteSettingsPermission(1, position);
				return true;
			}
			break;
		}
		case 2:
		{
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, position);
					return true;
				}

				requestWriteSettingsPermission(2, position);
				return true;
			}

			break;
		}
		case 3:
		{
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, position);
					return true;
				}

				requestWriteSettingsPermission(3, position);
				return true;
			}

			break;
		}
		case 4:
		{
			if (shareEnabled)
			{
				// Shares the chosen row's text as built by buildNowPlayingText; a missing item or
				// list shows a toast and nothing is sent.
				Intent msg = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, StationNames.getName(this, accentIndex));

						msg = new Intent(Intent.ACTION_SEND);
						msg.setType("text/plain");
						msg.putExtra(Intent.EXTRA_TEXT, message);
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

				if (msg != null)
				{
					startActivity(msg);
					return true;
				}
			}

			break;
		}
		// Play after download: a PLAY intent carrying this row, the list id and the manager prefix
		// is wrapped in a PendingIntent for the cache service to fire after the download. That
		// intent also carries a PendingIntent that reloads Radio265005_playlist.json.
		case 11:
		{
			// play after download
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent takes its own code from RequestCodes.next(), so one
					// cannot replace or match another built from an equal intent.
					int requestCode = RequestCodes.next();

					Playlist playlist = this.playlist;
					String originalTitle = audioItem.title;

					Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					if (playlist != null) 
						serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265005_PlaylistManager.getActionPrefix());

					if (originalTitle != null && !originalTitle.isEmpty()) 
						serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", originalTitle);

					Intent loadIntent = Radio265005_PlaylistManager.createLoadIntent(this, "Radio265005_playlist.json");
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent containerIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (containerIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound, the download is requested directly. Otherwise
					// the service is started with DOWNLOAD, the uri and the container intent as
					// AUTOPLAY_INTENT.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, containerIntent);
					}
					else
					{
						Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);

						// the service plays the item once the download is done
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", containerIntent);
						startService(intent);
					}

					getAnalyticsEvent(); 
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio265005");

					return true;
				}
			}

			break;
		}
		// Download only: queued on the bound cache service, or started through a DOWNLOAD intent
		// with AUTOPLAY false. Live streams and items that aren't downloadable are skipped.
		case 12:
		{
			// download
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(audioItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					startService(downloadIntent);

					return true;
				}
			}

			break;
		}
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
		{
			// stop download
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
		}
		case 14:
		case 15:
		{
			playTrack(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio265005");

			break;
		}
		// Pause, and stop below, apply only when the service plays this list and the row is its
		// current index.
		case 16:
		{
			// pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);

				return true;
			}

			break;
		}
		case 17:
		{
			// stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

				return true;
			}

			break;
		}
		// Reset stops playback when the row is the service's current track and sets the row's
		// cached progress to 0. Other rows only get the progress reset, which needs the cache
		// service.
		case 18:
		{
			// reset
			if (audioService != null && playlist != null)
			{
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) 
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.updateProgress(playlist.getUri(position), 0);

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
						return true;
					}
				}
			}

			break;
		}
		// Deletes the row's downloaded file through the bound cache service, or through a DELETE
		// intent when it isn't bound.
		case 19:
		{
			// delete downloaded file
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

					Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);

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

	// -----------------------------------------------------------------------------------
	// CacheSyncTask
	// -----------------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Owning screen whose playlist and services the task reads in the background.
		 */
		Radio265005 activity;

		@Override
		protected void onCancelled() 
		{}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles each row's cache record with the file system and the player. A cached
			// file counts only while NetworkState.isWifi() is true and the file exists. Returns
			// whether any record changed, which onPostExecute uses to decide whether to redraw the
			// list.
			Playlist playlist = activity.playlist;
			boolean somethingWasUpdated = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cachingIsEnabled = NetworkState.isWifi();
				boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in for the current
					// item so that no row matches it.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							boolean isPlayingThisItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								// Cached entries whose file no longer counts lose the cached mark.
								// DOWNLOADED entries become cached when the file counts, and NONE
								// when it doesn't.
								if (cacheItem.cached)
								{
									// if the cached file is gone, update status
									if (!(cachingIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.markCached(itemUrl, false);
										somethingWasUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.markCached(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									somethingWasUpdated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED rows are queued for download when downloads are allowed.
								// PLAYING or STREAMING rows that aren't the service's current item
								// become STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isPlayingThisItem))
								{
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									somethingWasUpdated = true;
								}
							}

							// The current row takes STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped current row keeps whatever was set above.
							if (isPlayingThisPlaylist && isPlayingThisItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(itemUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									somethingWasUpdated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									somethingWasUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the cached and DOWNLOADED checks run, and the
					// playback states are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							if (activity.audioCacheService.containsItem(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.cached)
								{
									// nothing to do while the cached file exists
									if (cachingIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;

									activity.audioCacheService.markCached(itemUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (cachingIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.markCached(itemUrl, true);
									else
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}

								somethingWasUpdated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(somethingWasUpdated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean somethingWasUpdated = (Boolean)result;

			// A cancelled task, such as one cancelled in onStop, does not redraw; otherwise any
			// change notifies the adapter.
			if (!isCancelled() && somethingWasUpdated && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
