/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService; broadcasts from that service, from the ringtone
 * service and from the playlist manager flow back into the UI. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Radio264140_PlaylistManager service,
 * which answers by local broadcast; the result is then shared with the audio service. Each row's
 * context menu leads to an info dialog, sharing, or setting the track as a ringtone, notification
 * or alarm sound through a write-settings step and then a storage-permission step. onStart binds
 * the service and registers the receivers and onStop undoes both, so live UI updates happen only
 * between those calls. Track info uses managed dialogs: a progress dialog starts an async loader,
 * and its result fills a second dialog.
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
 * The activity passes itself as all three listeners when it creates the AudioListAdapter in
 * updatePlaylistAdapter, so row clicks arrive in onItemClick and row context menus in
 * onCreateItemContextMenu.
 */
public class Radio264140 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
	 * is shown while track info loads and is then replaced by the track info dialog.
	 */
	private static final int	TRACK_INFO_DIALOG = 2,
								PROGRESS_DIALOG = 3;

	private static boolean isFirstLaunch = true;

	/**
	 * Resource id handed to StationNames.getName when the share text would otherwise be empty;
	 * nothing in this class changes it from -1.
	 */
	int fallbackTitleRes = -1;

	private Playlist	playlist;

	/**
	 * Pending ringtone request: the code is the type (1 ringtone, 2 notification, 3 alarm) and the
	 * index is the playlist row; -1 in both means nothing is pending. They are set before a
	 * permission or settings round trip, read back in onActivityResult and
	 * onRequestPermissionsResult, and reset on cancel or completion.
	 */
	private int			pendingRequestCode = -1,
								pendingItemIndex = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType	playbackSource = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick successive mode messages replace each other's
	 * text instead of queueing.
	 */
	private Toast		toast = null;

	/**
	 * The defaults apply only until applyToolbarColor runs from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int			toolbarColor,
								textColor = 0xDFFFFFFF,
								accentColor = 0xDFFFFFFF;

	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;

	/**
	 * Looked up lazily and may stay null when the controls stub does not inflate, so every use
	 * checks for null.
	 */
	private ImageButton	playButton,
								pauseButton,
								stopButton;

	private MenuItem		refreshMenuItem;
	/**
	 * progressWhenReady records that the refresh spinner was requested before the menu item
	 * existed, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
	 * refresh item stays in the menu. All three are saved and restored with the instance state.
	 */
	private boolean		progressWhenReady,
								needRefreshAction,
								playlistExpandable;

	/**
	 * serviceBindRequested stops onStart from calling bindService a second time before the
	 * connection callback sets serviceBound; onStop clears both. The ringtone, notification and
	 * alarm flags start false, so onCreateItemContextMenu adds those entries only if something
	 * sets them.
	 */
	private boolean		serviceBound = false,
								serviceBindRequested = false,
								cacheServiceBound,
								autoPlayOnStart,
								ringtoneAllowed = false,
								notificationAllowed = false,
								alarmAllowed = false,
								shareAllowed = true,
								showShareAction = true,
								retainingConfig;

	/**
	 * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
	 * it, and it survives recreation through the saved instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Set only by audioServiceConnection and cleared in onDestroy, so almost every caller checks
	 * it for null and quietly does nothing while no service is bound.
	 */
	private AudioService			audioService;
	/**
	 * Set only by cacheServiceConnection; while it is null, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService	audioCacheService;
	private TrackInfoLoader		cacheClient;
	private CacheSyncTask		cacheSyncTask;
	private TextView				trackTitleView,
										timeCurrentView;
	private SeekBar				seekBar;

	private String					statusText;

	private View					trackInfoView;

	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver	setRingtoneReceiver;

	private PlaylistManagerReceiver	playlistManagerReceiver;
	private LocalBroadcastManager	localBroadcastManager;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; loader
	 * callbacks use it to dismiss and show dialogs whatever thread they arrive on.
	 */
	private final Handler	handler = new Handler();

	/**
	 * autoPlayTrack holds the row index from the "AutoPlayTrack" intent extra until one autoplay
	 * attempt consumes it; -1 means no request.
	 */
	private int		displayRotation = -1,
						autoPlayTrack = -1;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker	parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
	 * remote items; an item with no title gives its URI alone. The result always goes through the
	 * listening_to format string, even when the text is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String	artist = item.artist,
							album = item.album,
							year = item.year;

				boolean	hasArtist = (artist != null && artist.length() > 0),
							hasAlbum = (album != null && album.length() > 0),
							hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one part exists; for example title
				// "Song", no artist, album "A", year "1999" gives "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
						if (hasYear)
							title += album + ", " + year;
						else
							title += album;
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			}
			else
			{
				// With no title, the URI alone is used if it is non-empty; otherwise the text
				// stays empty.
				String path = item.uri;

				if (path != null && path.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores which request is waiting, then asks the user to confirm. OK opens the system
	 * write-settings screen with request code 50, which onActivityResult handles; any other button
	 * or a cancel drops the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

		intent.setData(Uri.parse("package:com.example.radio.al.alam"));

		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	/**
	 * The settings screen's result code is not used. canWriteSettings is checked again, and if it
	 * now passes, the stored request moves on to the storage-permission step; otherwise the
	 * pending request is discarded. super still runs for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						onCreateItemContextMenuPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop need a bound service and are
	 * silently ignored without one; the analytics call is made only for play.
	 */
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
				// The service is given this activity's playlist before the play intent is sent, so
				// the track index in the intent refers to the list shown here.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// With no playlist the index falls back to 0.
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264140");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, the step goes to the service. Otherwise
			// only the local playlist's current index moves and the rows are redrawn, without
			// starting playback.
			if (isPlayingCurrentPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as shuffled, so a tap switches back to
			// SEQUENTIAL; the change is stored and shown as a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
			}
		}
	}

	/**
	 * The item id is the row position, as onCreateItemContextMenu passes position as the id, and
	 * the group id picks the action. Ids of -1 go straight to super. A known group whose flag or
	 * lookup fails still returns true, so only groups missing from both switches reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if (id == -1)
			return super.onContextItemSelected(item);

		boolean handled = true;

		switch (item.getGroupId())
		{
			// Ringtone-style actions first need write-settings access (API 23 and up) and then
			// storage permission; onCreateItemContextMenuPermission handles the second step.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						onCreateItemContextMenuPermission(1, id);
					}
					else
					{
						requestWriteSettings(1, id);
					}

					return true;
				}

				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						onCreateItemContextMenuPermission(2, id);
					}
					else
					{
						requestWriteSettings(2, id);
					}

					return true;
				}

				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						onCreateItemContextMenuPermission(3, id);
					}
					else
					{
						requestWriteSettings(3, id);
					}

					return true;
				}

				break;

			case 4:

				if (shareAllowed)
				{
					Intent intent = null;

					// Sharing a row uses the same text builder as the share action bar item, but
					// describes the chosen row instead of the playing track.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							String text = describeItem(audioItem);

							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);

						return true;
					}
				}

				break;

			// The inner switch covers transport and cache actions on a row; unknown groups clear
			// handled so super gets the event.
			default:
				boolean trackPlay = false;

				switch (item.getGroupId())
				{
					case 16: // Pause
						// Pause and stop act only when the row is the current track of the
						// playlist the service holds; for any other row nothing is sent.
						if (audioService != null && playlist != null)
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

								startService(intent);

								return true;
							}

						break;

					case 17: // Stop
						if (audioService != null && playlist != null)
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

								startService(intent);

								return true;
							}

						break;

					case 18: // Reset
						if (audioService != null && playlist != null)
						{
							// Reset always zeroes the cached progress for the row's URI when the
							// cache service is bound; it also stops playback first when the row is
							// the one playing now.
							boolean reset = false;

							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								audioService.stopPlayback();
								reset = true;

								if (audioCacheService != null)
									audioCacheService.updateProgress(playlist.getUri(id), 0);
							}
							else if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(id), 0);
								reset = true;
							}

							if (reset)
							{
								// The event is consumed early only once the adapter has been told
								// to redraw; without an adapter it falls through, and handled
								// stays true.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
								{
									adapter.notifyDataSetChanged();

									return true;
								}
							}
						}

						break;

					case 19: // Uncache
						if (playlist != null)
						{
							// A bound cache service deletes directly; otherwise AudioCacheService
							// is started with the DELETE action and the item URI.
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(audioItem.uri);

									return true;
								}

								final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(intent);

								return true;
							}
						}

						break;

					case 11: // Cache
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							// Only downloadable items that are not live streams can be cached; for
							// any other row this case just breaks.
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
							{
								// Two separate request codes from RequestCodes.next() keep the
								// autoplay PendingIntent and the playlist-load PendingIntent from
								// matching each other, because flags of 0 let the system reuse a
								// matching PendingIntent.
								final int			autoplayRequestCode = RequestCodes.next();
								final Playlist		currentPlaylist = playlist;
								final String		title = audioItem.title;
								// The intent that will start playback after the download holds the
								// row index, playlist id, manager prefix, optional title and a
								// PendingIntent to reload "Radio264140_playlist.json", so playback
								// can restart the playlist even when this activity is gone.
								final Intent		playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);

								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

								if (currentPlaylist != null)
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);

								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264140_PlaylistManager.getActionPrefix());

								if (title != null && ! title.isEmpty())
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

								final Intent		playlistLoadIntent = Radio264140_PlaylistManager.createLoadIntent(this, "Radio264140_playlist.json");

								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

								final PendingIntent	autoPlayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

								// With no PendingIntent, an error toast is shown and the event is
								// consumed without starting a download.
								if (autoPlayIntent != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
									}
									else
									{
										final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

										intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
										intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}

									// Breaking out of the inner switch, rather than returning,
									// lets the play analytics event below be logged.
									trackPlay = true;

									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

								return true;
							}
						}

						break;

					case 12: // Download
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							// Download queues the file without autoplay, again only for
							// downloadable non-stream items.
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(audioItem.uri);

									return true;
								}

								final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);

								return true;
							}
						}

						break;

					case 13: // Cancel
						// Cancelling needs a bound cache service; there is no fallback intent
						// here.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);

								return true;
							}
						}

						break;

					// Both play groups share the row-click path, then fall through to the
					// analytics log.
					case 14: // Play
					case 15:
						playTrack(id);

						trackPlay = true;

						break;

					case 6: // Info
						// The row item is parked in pendingTrackItem and the progress dialog is
						// shown; onPrepareDialog starts the real loading. The event counts as
						// handled even when the playlist or item is missing.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								audioItem.type.isLiveStream();

								pendingTrackItem = audioItem;
								showDialog(PROGRESS_DIALOG);
							}
						}

						return true;

					default:
						handled = false;
				}

				if (trackPlay)
				{
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264140");
				}
		}

		return (handled) ? true : super.onContextItemSelected(item);
	}

	/**
	 * The order matters: the controls stub must be inflated before the buttons are looked up.
	 * Saved state is restored before the playlist is chosen because it decides the load age. The
	 * playlist then comes from the manager's pending work, from a saved load, or directly from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264140_activity_title);

		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);

			// NO_ID means the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			controls.setInflatedId(View.NO_ID);

			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}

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
		// The layout must contain R.id.recycler; this is dereferenced without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean previouslyExpanded = false;

		if (savedInstanceState != null)
		{
			previouslyExpanded = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = previouslyExpanded;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");

			// A track-info request that was still loading before recreation counts as an open
			// dialog, so the playlist load below uses the shorter age.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				previouslyExpanded = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The restored status text is put back into the title view at once, before any service
			// update arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		boolean hasLastKnownLocation = false;

		if (intent != null)
		{
			// The autoplay extra is honoured only on a fresh create, so a rotation does not
			// restart the requested track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			hasLastKnownLocation = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay on start applies only to fresh launches that did not come from the
		// "fromNotification" extra; a recreated activity never autoplays.
		autoPlayOnStart = (savedInstanceState == null && !hasLastKnownLocation);

		// While the manager is busy, its result arrives later through PlaylistManagerReceiver; the
		// expandable flag is computed only on a fresh create because recreation restored it.
		if (Radio264140_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264140_track_types, R.array.Radio264140_track_files);

			if (Radio264140_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264140_track_types, R.array.Radio264140_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 0 ms when the info dialog was showing or loading, otherwise
				// 86400000 ms (24 hours).
				loadPlaylist((showingTrackInfo || previouslyExpanded) ? 0l : 86400000l);
			}
			else
			{
				// A non-expandable playlist is built at once from the resource arrays, with the
				// stored shuffle mode, repeat OFF and the class name as id, the same settings
				// requestPlaylistExpand uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio264140/radio_playlist_1041433_437239_264140";

				expander = expander.fromResources(this, R.array.Radio264140_track_files, R.array.Radio264140_track_titles, R.array.Radio264140_track_descriptions, R.array.Radio264140_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();

				updatePlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarColor use the toolbar theme's text color until onToolbarSwatchReady
		// supplies a real one.
		applyToolbarColor(-1);
	}

	/**
	 * A managed dialog is created once per id and reused until removeDialog, so the info view is
	 * kept in trackInfoView and filled in onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});

				return builder.create();

			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running loader and removes the
				// dialog, so the next request builds a fresh one; if no loader is set, the cancel
				// does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingLoader != null)
						{
							pendingLoader.cancel(true);
							pendingLoader = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});

				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced into the action bar or removed, depending on showShareAction. The
	 * refresh item is kept only when the playlist can be refreshed, and a spinner requested before
	 * the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		if (showShareAction)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				startRefreshAnimation();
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

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the loader and references are released here; unbinding and unregistering already happen
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingLoader != null)
		{
			pendingLoader.cancel(true);
			pendingLoader = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options the activity does not handle, including both shuffle choices that leave handled
	 * false, are also passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// Saving the scroll position and player state first lets the list return to the
				// same place after the expanded playlist replaces the adapter's data.
				savePlaybackState();
				requestPlaylistExpand();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264140");
				handled = true;

				break;

			case R.id.share:
				String text = "";

				// Share text prefers the service's now-playing text, unless it is the no_track
				// placeholder, plus the link for remote items; then the current row of the local
				// playlist; then the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String name = audioService.getNowPlayingText();

					if (name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, name);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeItem(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));

				final Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
		}

		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Every pause stores the list position and player state in the activity's own preferences, and
	 * updatePlaylistAdapter reads them back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the view from the trackInfo fields;
	 * for the progress dialog it starts the matching loader or, with nothing pending, removes
	 * itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Each of the artist, album, year, stream and description sections shows its
				// heading, ruler and text only when the value is non-empty, so sections from an
				// earlier track are hidden again.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String title = null;

						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);

						titleText.setText(title);
					}

					View 		heading,
								ruler;
					TextView	text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					ruler = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (ruler != null)
							ruler.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (ruler != null)
							ruler.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					ruler = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (ruler != null)
							ruler.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (ruler != null)
							ruler.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					ruler = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (ruler != null)
							ruler.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (ruler != null)
							ruler.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					ruler = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (ruler != null)
							ruler.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (ruler != null)
							ruler.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					ruler = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (ruler != null)
							ruler.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollview != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content; this restores the offset saved in
								// onSaveInstanceState.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (ruler != null)
							ruler.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					break;
				}

				break;

			case PROGRESS_DIALOG:
				final AudioItem newItem = pendingTrackItem;

				if (newItem != null)
				{
					// Live streams ask the stream server for listener data; other items read tag
					// data from an asset or a remote file.
					if (newItem.type.isLiveStream())
					{
						// Only query the stream again when it differs from the last one that failed
						if (isNewHtml(newItem.uri))
						{
							pendingTrackItem = newItem;

							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener()
							{
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									showTrackInfo(newItem, streamInfo);
								}

								@Override
								public void onError(String html, int errorCode)
								{
									// Only codes -1 and -3 mean the server has no info for it
									if (errorCode == -1 || errorCode == -3)
										lastFailedHtml = html;
								}
							});

							// The task is kept so that cancelling the dialog or destroying the
							// activity can stop it.
							pendingLoader = task;

							task.execute(new String[] { newItem.uri });
						}
						else
							showTrackInfo(newItem, StreamInfo.empty());

						break;
					}

					pendingTrackItem = newItem;

					// Clears the pending state, then on the handler swaps the progress dialog for
					// the info dialog; a null result leaves artist, album and year empty, while
					// title and description always come from the item.
					TrackInfoListener loader = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo trackInfo)
						{
							pendingLoader = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PROGRESS_DIALOG);
										trackInfoTitle = newItem.title;
										trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
										trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
										trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = newItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
						}
					};

					if (newItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(loader);

						pendingLoader = task;

						try
						{
							// Assets are opened relative to the playlist folder when one is set;
							// for example folder "music" and URI "a.mp3" open "music/a.mp3".
							final String filename = newItem.uri,
											path = (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) ? playlist.folder + "/" + filename : filename;

							final AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException exc)
						{
							// If the asset cannot be opened, the info dialog still appears with
							// only the item's title and description.
							exc.printStackTrace();

							pendingLoader = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(newItem, null);
									}
								});
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(loader);

						pendingLoader = task;

						task.execute(new String[] { newItem.uri });
					}

					break;
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by onCreateItemContextMenuPermission, and
	 * the row comes from pendingItemIndex. The pending pair is cleared afterwards in every case,
	 * including denial and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's stored status decides the next step: an
	 * expanded playlist is expanded again, a saved one is loaded if it is under 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio264140_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000l);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastFailedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, registers three receivers with the local broadcast manager,
	 * then refreshes the controls. Until onServiceConnected runs, the refresh finds no service and
	 * does nothing.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBindRequested)
		{
			serviceBindRequested = true;

			final Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);

			// The bind intent tells the service which player type this screen uses.
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			// Binding also creates the service.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Audio state, now-playing text, position, track change and error broadcasts all go to
			// AudioServiceReceiver.
			IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// The playlist manager broadcasts load, no-load, save, expand and error results for
			// this screen's playlist.
			final IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && ! Radio264140_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only an established binding is unbound; a bind request still waiting keeps
		// serviceBindRequested set.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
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

		// timeUpdater may be posted on either view, so it is removed from both.
		if (seekBar != null)
			seekBar.removeCallbacks(timeUpdater);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(timeUpdater);

		// Dropping trackTitleView makes the next refreshPlaybackUi write the title again, since it
		// sets the title only when this reference is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor)
	{
		// -1 means the swatch has no toolbar color, so the controls keep their current background.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(toolbarTitleColor);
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

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264140");
	}

	/**
	 * Each entry uses the row position as its item id and a fixed group id as the action; these
	 * groups must match the cases in onContextItemSelected. Invalid rows get no menu entries at
	 * all.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, int position)
	{
		if (playlist == null || ! playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs telephony, since hasPhone rules out devices whose phone
		// type is NONE.
		if (ringtoneAllowed && hasPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264140_activity_title);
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
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (! isPlayingCurrentPlaylist())
				return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String state;

				state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Stopped resets the seek bar and time to 0:00, shows the play button, stops
					// blinking and blanks the title, unless the title is already the no_track
					// text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// A paused track makes the elapsed time blink; Playing and Preparing stop the
					// blink and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						break;
				}

				// Rows are redrawn after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition;

				// The time label is updated even when the seek bar is not present in the layout.
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder. A non-empty text arriving while
				// the service is stopped blanks the title, unless the title already shows
				// no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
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
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Both LOADED and EXPANDED swap in the manager's
	 * current playlist, keep the old repeat mode and current shuffle mode, and hand the playlist
	 * to the service when it was playing this list or had none. NOT_LOADED falls back to
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, because the comparison must use the
				// list the service may already hold; a service with no playlist counts as playing.
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Radio264140_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// A loaded playlist always gets the repeat mode of the one it replaces (OFF if
					// none) and the current shuffle mode, whatever it was saved with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistAndRestore(playlist);
					updatePlaylistAdapter();

					// The freshly loaded playlist is saved again with the carried-over modes.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// After the swap, a paused track on this playlist resumes blinking, since the
					// receiver could have skipped the earlier state change.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestPlaylistExpand();
			}
			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Radio264140_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistAndRestore(playlist);
					updatePlaylistAdapter();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			}
			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no-op
			}
			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The STATUS extra must be the exact name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
							// no-op
							break;

						case ERROR_LOADING:
							// no-op
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on storage and the playback state
	final class CacheSyncTask extends AsyncTask
	{
		Radio264140	activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * For each playlist item known to the cache, it checks the cache entry against storage and
		 * playback. Cached entries without their file lose the cached mark, DOWNLOADED entries
		 * become cached or reset to NONE, QUEUED entries are queued again when downloads are
		 * allowed, and stale PLAYING or STREAMING entries become STOPPED. The loop stops early
		 * once the task is cancelled, and the result reports whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// A file counts as available only when NetworkState.isWifi() is true and the file
				// exists.
				boolean canWrite = NetworkState.isWifi(),
							canQueue = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					final boolean isPlaying = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					// When the service is on another playlist, the comparison item is
					// AudioItem.empty(), so no row matches the current track.
					final AudioItem current = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);

						if (ai == null)
							continue;

						String path = ai.uri;
						boolean same = ai.isSameAs(current);

						if (activity.audioCacheService.isAvailable(path))
						{
							CacheItem ci = activity.audioCacheService.getItem(path);

							if (ci.cached)
							{
								boolean available = (canWrite && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

								if (! available)
								{
									activity.audioCacheService.markCached(path, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean available = (canWrite && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

								if (available)
									activity.audioCacheService.markCached(path, true);
								else
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

								changed = true;
							}

							final CacheItem.CacheState cs = ci.state;

							if (canQueue && cs == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && ! ai.type.isLiveStream())
									activity.audioCacheService.queueDownload(ai.uri);
							}
							else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
							{
								if (! isPlaying || ! same)
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current item then gets STREAMING, PLAYING or PAUSED; in
						// any other state the status write is skipped.
						if (isPlaying && same)
						{
							CacheItem.CacheState cs;

							if (activity.audioService.isPlaying())
								cs = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								cs = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.audioCacheService.setItemStatus(path, cs);
							changed = true;
						}
					}
				}
				else
					for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);

						if (ai == null)
							continue;

						String path = ai.uri;

						if (activity.audioCacheService.isAvailable(path))
						{
							CacheItem ci = activity.audioCacheService.getItem(path);

							if (ci.cached)
							{
								boolean available = (canWrite && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

								if (available)
									continue;

								activity.audioCacheService.markCached(path, false);
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean available = (canWrite && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

								if (available)
									activity.audioCacheService.markCached(path, true);
								else
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
							}
							else
								continue;

							changed = true;
						}
					}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * The list is redrawn only when the task finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			if (isCancelled())
				return;

			Boolean changed = (Boolean) result;

			if (changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) together with the player
	 * state and current track in the activity's private preferences; commit writes them
	 * synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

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

					editor.commit();
				}
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and colors the title and time text with the toolbar
	 * text color. The color comes from the swatch, or from the toolbar theme when -1 is passed.
	 */
	private void applyToolbarColor(int toolbarTitleColor)
	{
		// -1 means no title color is known yet, so the toolbar theme's color is used
		if (toolbarTitleColor != -1)
			textColor = toolbarTitleColor;
		else
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}

		// The accent color starts equal to the text color and is replaced by the theme's accent
		// when a toolbar theme is set.
		accentColor = textColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);

		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Second step of setting a sound: with storage permission, it sets the sound at once and
	 * clears the pending request. Otherwise it asks for permission, with a rationale dialog if the
	 * system wants one, using the sound type as the request code so onRequestPermissionsResult can
	 * map it back.
	 */
	private void onCreateItemContextMenuPermission(int forType, int position)
	{
		pendingRequestCode = forType;
		pendingItemIndex = position;

		boolean needPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);

		if (! needPermission)
		{
			switch (forType)
			{
				case 1:
					setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;

			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code, which was set to forType at the top of
							// this method.
							ActivityCompat.requestPermissions(Radio264140.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			};

			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};

			showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
		}
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, forType);
	}

	/**
	 * Seeds the manager with a playlist built only from path, modes and id, then sends the
	 * resource array ids so the manager service expands and saves the full playlist. The result
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
	 */
	private void requestPlaylistExpand()
	{
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264140_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio264140/radio_playlist_1041433_437239_264140";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio264140_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264140_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264140_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264140_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264140_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264140_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved row,
	 * then serves a pending autoplay request. Autoplay waits until a service is bound;
	 * onServiceConnected runs the same check in that case.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264140);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			final boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

			// Autoplay starts only when the service is stopped, or paused on another playlist.
			// Playback already running elsewhere is never interrupted: if the service is playing
			// another station, no track starts.
			if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		}
		else
		{
			if (! autoPlayOnStart)
				return;

			final boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

			if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying))
				playTrack(0);
		}

		autoPlayOnStart = false;
	}

	/**
	 * Marks the row as current, then asks the service to play it. Nothing starts when the adapter
	 * has no item at that index or no service is bound; the local index still moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

		if (audioItem == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
		startService(intent);

		// Clearing the cached title view makes refreshPlaybackUi write the new track's title.
		trackTitleView = null;

		// If the binding was lost, the play intent is also used to bind again; the UI then
		// refreshes when the connection callback runs.
		if (! serviceBound)
		{
			serviceBindRequested = true;

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, which can be
	 * different objects, and stores it under "PLAYLIST_MODE", which getShuffleMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist availablePlaylist = null;

		if (audioService != null)
			availablePlaylist = audioService.getPlaylist();

		if (availablePlaylist != null)
			availablePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores it in the app
	 * preferences; an empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean needProgress = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}

		progressWhenReady = needProgress;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	private void setCurrentTime(String timeString)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * The text is also kept in statusText so it survives recreation and can be compared with the
	 * no_track placeholder.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Exactly one of play and pause is visible once both are found; pause shows only while this
	 * screen's playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Precedence is the stored preference, then the local playlist's mode, then the service's,
	 * then SEQUENTIAL; a stored name must match a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		final SharedPreferences prefs = getAppPreferences();
		final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;

		return mode;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False for a null URI; otherwise true unless the URI equals the last stream that reported no
	 * info. For example, if lastFailedHtml is "x" and the URI is "x", no new query is made.
	 */
	private boolean isNewHtml(String newHtml)
	{
		boolean isNewHtml = false;

		if (newHtml != null)
			isNewHtml = (! newHtml.equals(lastFailedHtml));

		return isNewHtml;
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist and sends the SAVE
	 * action with the JSON file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.SAVE", null, this, Radio264140_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264140_playlist.json");
		Radio264140_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the service. If the service holds a different playlist
	 * that is not an older copy of this one, the service keeps its own. Otherwise the playing
	 * track stays selected and the service's player state is copied over.
	 */
	private void setPlaylistAndRestore(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.prepare();

			if (! servicePlaylist.matches(playlist))
			{
				if (! servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				// Keep the track that the service is playing selected in the new playlist
				int index = servicePlaylist.getCurrentIndex();

				// The service's own index is used while it still points at the playing item;
				// otherwise the item is looked up in the new list, first by item and then by URI.
				// An index of -1 leaves the selection unchanged.
				if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();

					if (current != null)
					{
						index = newPlaylist.indexOf(current);

						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
						index = -1;
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings check, so access counts as granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A device with no TelephonyManager also counts as having a phone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * On connect, the playlist is shared with the service: if the service already holds a
	 * non-empty copy of this playlist, that instance is adopted so both sides see the same state.
	 * Otherwise the service receives this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;

			// The binder holds a reference that may return null, so the steps below check the
			// service again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist == null || audioService == null)
				return;

			Playlist newPlaylist = audioService.getPlaylist();

			if (newPlaylist != null && newPlaylist.size() != 0)
			{
				if (playlist.isSamePlaylist(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(newPlaylist);
				}
			}
			else
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}

			// Autoplay runs here because updatePlaylistAdapter returns early while no service is
			// bound. As there, it starts only when the service is stopped, or paused on another
			// playlist. Both flags are cleared so the request is served only once.
			if (autoPlayTrack >= 0)
			{
				if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist())))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist())))
					playTrack(0);

				autoPlayOnStart = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * After connecting, the cache service is pointed at its data files and asked to load this
	 * screen's cache list.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264140_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;

			cacheClient = null;
		}
	};

	/**
	 * Contents of the info dialog, filled before showDialog and saved in the instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String	trackInfoTitle,
				trackInfoAlbum,
				trackInfoArtist,
				trackInfoYear,
				trackInfoShoutcast,
				trackInfoDescription;

	/**
	 * The item waiting for info and its running task; both are null when nothing is loading.
	 * lastFailedHtml is volatile because the StreamInfoTask error callback writes it and isNewHtml
	 * reads it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingLoader;
	volatile String lastFailedHtml;

	/**
	 * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
	 * without telephony. Otherwise SetRingtoneService receives the item, its folder and the type;
	 * its result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneForType(int audioItemPosition, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(audioItemPosition))
					audioItem = playlist.getItem(audioItemPosition);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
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

	private SharedPreferences getAppPreferences()
	{
		// Preferences shared under a fixed name, unlike getPreferences in savePlaybackState, which
		// is private to this activity.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	private static String getAnalyticsEventName()
	{
		// Always "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Clears the pending request and, on the handler, swaps the progress dialog for the info
	 * dialog. For a stream with data, the song title follows the item title after a blank line,
	 * for example "Station", blank line, "Artist - Song". The stream block lists online or offline
	 * status, listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem newItem, final StreamInfo streamInfo)
	{
		pendingLoader = null;
		pendingTrackItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);

					String trackTitle, trackShoutcast = "";

					// StreamInfo.empty() is compared by reference, so only that shared empty
					// instance, or null, skips the stream block.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String 	separator = System.getProperty("line.separator"),
									status;

						trackTitle = (streamInfo.getSongTitle().length() > 0) ? newItem.title + separator + separator + streamInfo.getSongTitle() : newItem.title;

						// Any non-zero status counts as online.
						status = (streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						trackShoutcast =	status + separator +
												getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
												getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
												getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
												getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
						trackTitle = newItem.title;

					trackInfoTitle = trackTitle;
					trackInfoAlbum =
					trackInfoArtist =
					trackInfoYear = "";

					trackInfoShoutcast = trackShoutcast;
					trackInfoDescription = newItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(newItem.uri);
				}
			});
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than the given age; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.LOAD", null, this, Radio264140_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264140_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// The same listener serves both buttons, so it must switch on the button id it receives.
		dialog.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * Refreshes only while the service plays this playlist. The title is rewritten only when the
	 * title view reference was dropped, and a position of -1 shows 0:00. While playing, the
	 * once-a-second updater is removed before it is posted again, so repeated refreshes never
	 * stack several updaters.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(timeUpdater);
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
			else
				setCurrentTime("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Re-posts itself every 1000 ms only while the service is playing, so it stops on pause or
	 * stop. It posts on the seek bar when there is one, otherwise on the time view; onStop removes
	 * it from both.
	 */
	private Runnable timeUpdater =
		new Runnable()
		{
			@Override
			public void run()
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
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying())
							seekBar.postDelayed(timeUpdater, 1000);
					}
					else
					{
						int position = audioService.getPosition();

						if (position != -1)
							setCurrentTime(TimeFormatter.format(position));
						else
							setCurrentTime("0:00");

						if (audioService.isPlaying())
							timeCurrentView.postDelayed(timeUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Each tick flips the time label between visible and invisible, giving the paused-time blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility((timeVisibilityToggle) ? View.VISIBLE : View.INVISIBLE);
				timeVisibilityToggle = ! timeVisibilityToggle;
			}
		}
	});

	/**
	 * Starts false, so the first tick after the timer starts hides the time.
	 */
	private boolean timeVisibilityToggle = false;
}
