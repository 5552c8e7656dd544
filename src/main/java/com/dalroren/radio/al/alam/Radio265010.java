/*
 * Shows a radio station playlist in a list and drives playback through a bound audio service,
 * which it controls by sending action intents and hears from through local broadcasts. The
 * playlist is either built at once from resource arrays or, when it can be expanded, loaded,
 * expanded and saved by a playlist-manager service that answers with broadcasts handled by
 * PlaylistManagerReceiver. Once the service connects, the local and service playlists are
 * reconciled and a one-time auto-play may run. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. Row context menus lead to a track info
 * dialog, sharing, cache actions and a permission chain for setting a sound as ringtone,
 * notification or alarm.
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
 * Implements three listener interfaces: clicks on the play, pause, stop, prev, next, shuffle and
 * repeat controls, plus row clicks and row context menus from AudioListAdapter, which refreshList
 * builds with this activity passed for all three listener roles.
 */
public class Radio265010
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
	private static boolean bDebug = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * caller here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
	 * (3) is removed and replaced by the info dialog (2) once a fetch finishes.
	 */
	private static final int DIALOG_TRACK_INFO         = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list. It is replaced by the service's own instance when both are
	 * the same playlist at connect time, and by the manager's playlist on load or expand
	 * broadcasts.
	 */
	private Playlist playlist;
	/**
	 * Not assigned in this class; passed to StationNames.getName to build the fallback share text
	 * when no track text is available.
	 */
	int defaultTitleRes = -1;

	/**
	 * Null until a menu holding the refresh item has been created, and null again when needRefresh
	 * removes that item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu acts on it. It is saved and restored with instance state.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The request code (1 to 3) and row index held across the asynchronous permission dialogs and
	 * callbacks; -1 in either means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the playlist comes from the playlist-manager service rather than straight from
	 * resources; it controls loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	private int toolbarSwatch;
	/**
	 * ARGB white with alpha 0xDF; these defaults hold until applyThemeColors reads a colour from
	 * the toolbar theme.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track info dialog. They are set before showDialog(DIALOG_TRACK_INFO) and
	 * go through the instance state bundle, so a recreated activity shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog should be on screen; OK or cancel clears it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * serviceBound turns true in onServiceConnected; bindPending stops a second bindService while
	 * one is outstanding. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists, and is saved
	 * so the title can be restored after recreation.
	 */
	private String statusText;

	/**
	 * These flags gate context menu entries; ringtone, notification and alarm start false and are
	 * not set in this class, so those entries are not added here.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	/**
	 * Flipped by the blinker on each tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during field initialisation with the Looper of the thread building the activity;
	 * task listeners post through it to update dialogs and fields.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private boolean autoPlayOnStart; // Set by onCreate(), cleared once the auto-play has been handled
	private boolean retainInstance;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
	 * none, and it is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Null until cacheConnection connects; cache-related context actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private TrackInfoLoader serviceLoader;
	private CacheSyncTask cacheTask;

	/**
	 * The item whose information is being fetched; it goes into the saved state so a recreated
	 * activity can run the fetch again.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write made on one thread is visible on another. It holds the content
	 * passed to onError for codes -3 or -1, and isNewHtml compares a stream uri against it to
	 * decide whether to start a fetch.
	 */
	volatile String lastHtml;

	/**
	 * True only when a service is bound, a playlist exists, and Playlist.isSamePlaylist reports
	 * the service's playlist as this one. Most UI updates and the whole AudioServiceReceiver are
	 * gated on this.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean bIsPlayingThisPlaylist =
			(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return bIsPlayingThisPlaylist;
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names and throws for any other value, so
	 * callers holding a request code must first turn code 3 into type 4.
	 */
	private String getRingtoneTypeName(int nRingtoneType)
	{
		int nResId;

		switch (nRingtoneType)
		{
			case 1:
				nResId = R.string.ringtone;
				break;
			case 2:
				nResId = R.string.notification_sound;
				break;
			case 4:
				nResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + nRingtoneType);
		}

		String strResult = getString(nResId);
		return strResult;
	}

	/**
	 * Needs mounted external storage, an existing playlist, a valid index, and an item that is not
	 * a live stream. Only then is the item, the playlist folder and the type handed to
	 * SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver. An
	 * out-of-range index leaves item null and shows the "could not get selected item" toast.
	 */
	private void setRingtone(int nTrackIndex, int nRingtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(nTrackIndex))
					item = playlist.getItem(nTrackIndex);

				if (item != null)
				{
					// Live streams are refused with a message naming the requested type, before
					// any service is started.
					if (item.type.isLiveStream())
					{
						String strRingtoneTypeName = getRingtoneTypeName(nRingtoneType);
						String strMessage = getString(R.string.unable_to_set_live_stream, strRingtoneTypeName);
						Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// Only type 1 (ringtone) needs a phone radio; notification and alarm sounds
					// still go ahead on devices without telephony.
					if (!hasPhoneService() && nRingtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", nRingtoneType);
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
			String strRingtoneTypeName = getRingtoneTypeName(nRingtoneType);
			String strMessage = getString(R.string.unable_to_set_no_external_storage, strRingtoneTypeName);
			Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending pair first, because the rationale dialog and onRequestPermissionsResult
	 * run later and read them from the fields. The request code doubles as the permission request
	 * code, and the granted path maps codes 1, 2 and 3 to ringtone types 1, 2 and 4.
	 */
	private void setRingtoneWithPermission(int nRequestCode, int nTrackIndex)
	{
		pendingType = nRequestCode;
		pendingTrackIndex = nTrackIndex;

		// Check for WRITE_EXTERNAL_STORAGE permission
		int nPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (nPermissionCheck != PackageManager.PERMISSION_GRANTED) // Permission has not been granted?
		{
			// When the system asks for a rationale, a confirm dialog explains it and OK requests
			// the permission again with the stored code; any other button or a cancel drops the
			// request.
			boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (bShowRationale)
			{
				// Show a dialog explaining why we need the permission, then try
				// to request it again.
				String strPrompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(strPrompt,
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
											  case DialogInterface.BUTTON_POSITIVE:
											  {
												  // pendingType is read when the button is pressed,
												  // not when the dialog was built, so the code in
												  // force at that moment is used.
												  ActivityCompat.requestPermissions(Radio265010.this,
																					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																					pendingType);
												  break;
											  }
											  case DialogInterface.BUTTON_NEGATIVE:
											  default:
											  {
												  pendingType = -1;
												  pendingTrackIndex = -1;
												  break;
											  }
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public void onCancel(DialogInterface dialog)
									  {
										  pendingType = -1;
										  pendingTrackIndex = -1;
									  }
								  });
			}
			else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, nRequestCode);
			}
		}
		else
		{
			// Permission is already granted
			switch (nRequestCode)
			{
				case 1:
					setRingtone(nTrackIndex, 1);
					break;
				case 2:
					setRingtone(nTrackIndex, 2);
					break;
				case 3:
					setRingtone(nTrackIndex, 4);
					break;
			}

			// Cleared after the synchronous path so a later permission or settings callback cannot
			// reuse this request.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finds the time view on first use; if the layout has no such view the call does nothing.
	 */
	private void setCurrentTime(String strText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(strText);
	}

	/**
	 * statusText is stored before the view check, so the text survives in saved state even when no
	 * title view exists yet.
	 */
	private void setTrackTitle(String strText)
	{
		statusText = strText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(strText);
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts that are present, and adds the uri
	 * for remote items. Example: title "Song", no album, artist "Band", year "1999", remote uri U
	 * gives "Song (Band, 1999) U". With no title the bare uri is used, and the result is wrapped
	 * in the listening_to string.
	 */
	private String buildTitleText(AudioItem item)
	{
		String strTitleText = "";

		if (item != null)
		{
			String strTitle = item.title;

			if (strTitle != null && strTitle.length() > 0)
			{
				String strAlbum = item.album;
				String strArtist = item.artist;
				String strYear = item.year;

				boolean bHasAlbum = (strAlbum != null && strAlbum.length() > 0);
				boolean bHasArtist = (strArtist != null && strArtist.length() > 0);
				boolean bHasYear = (strYear != null && strYear.length() > 0);

				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so "Song" alone stays without brackets.
				if (bHasAlbum || bHasArtist || bHasYear)
					strTitle += " (";

				if (bHasAlbum)
				{
					strTitle += strAlbum;

					if (bHasArtist)
						strTitle += ", " + strArtist;

					if (bHasYear)
						strTitle += ", " + strYear;
				}
				else if (bHasArtist)
				{
					strTitle += strArtist;

					if (bHasYear)
						strTitle += ", " + strYear;
				}
				else if (bHasYear)
					strTitle += strYear;

				if (bHasAlbum || bHasArtist || bHasYear)
					strTitle += ")";

				// A remote item's uri follows the metadata after one space, so shared text points
				// at the stream.
				if (item.isRemote())
				{
					if (strTitle.length() > 0)
						strTitle += " ";

					strTitle += item.uri;
				}

				strTitleText = strTitle;
			}
			else if (item.uri != null && item.uri.length() > 0)
				strTitleText = item.uri;
		}

		String strStatusText = getString(R.string.listening_to, strTitleText);
		return strStatusText;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is re-read only when the
	 * title view is not cached, which playTrack arranges by clearing it. A position of -1 shows
	 * "0:00", and while playing the ticker is removed and posted again so exactly one copy runs
	 * every 1000 ms.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int nPosition = audioService.getPosition();
				String strTime = nPosition != -1 ? TimeFormatter.format(nPosition) : "0:00";
				setCurrentTime(strTime);

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressTicker);
					currentTimeView.postDelayed(progressTicker, 1000);
				}
			}
			else
			{
				String strTime = "0:00";
				setCurrentTime(strTime);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Playing is forced false when the service plays another playlist, so this screen then shows
	 * play. Play and pause swap visibility, leaving one of them visible.
	 */
	private void updatePlayPauseButtons(boolean bPlaying)
	{
		bPlaying = bPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (bPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (bPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the local current index first, then reads the item through the adapter, so the adapter
	 * must already exist (refreshList creates it). With an item and a service, the service takes
	 * this playlist with auto-play off and receives a play intent carrying the index. An unbound
	 * service is bound, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int nIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(nIndex);

		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = (listAdapter != null ? listAdapter.getItem(nIndex) : null);

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio265010.this, audioService.getClass());
			playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", nIndex);
			startService(playIntent);

			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Negative indices, such as a row with no position, are ignored before anything is played or
	 * logged.
	 */
	@Override
	public final void onItemClick(int nIndex)
	{
		if (nIndex < 0)
			return;

		playTrack(nIndex);

		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio265010");
	}

	/**
	 * Share is promoted to the action bar with its icon, or removed when showShareMenu is false.
	 * Refresh stays only when needRefresh is set, and a progress request that arrived before the
	 * menu existed (startProgress) is applied now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean bResult = false;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class may add its own items; the result is true if it reports true.
		bResult = (super.onCreateOptionsMenu(menuInflater, menu, true) || bResult);

		return bResult;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean bResult = true;

		switch (menuItem.getItemId())
		{
			// Share text comes from the service's now-playing text unless it equals the no_track
			// string, plus the uri of a remote current item. Failing that it uses the local
			// current item through buildTitleText, and finally the station name.
			case R.id.share:
			{
				String strShareText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String strTitle = audioService.getNowPlayingText();
					boolean bHasTitle = (strTitle != null && strTitle.length() > 0);
					boolean bNoTrack = (bHasTitle && strTitle.equals(getString(R.string.no_track)));

					if (bHasTitle && !bNoTrack)
						strShareText = getString(R.string.listening_to, strTitle);

					AudioItem item = audioService.getCurrentItem();

					if (item != null)
					{
						if (item.isRemote())
						{
							if (strShareText.length() > 0)
								strShareText += " ";
							strShareText += item.uri;
						}
					}
				}
				else if (playlist != null)
				{
					int nCurrentTrack = playlist.getCurrentIndex();

					if (nCurrentTrack != -1)
					{
						AudioItem item = playlist.getCurrentItem();
						strShareText = buildTitleText(item);
					}
				}

				if (strShareText.length() == 0)
				{
					strShareText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strShareText);
				startActivity(intent);
				break;
			}
			// Saves the scroll position, then starts an asynchronous expand; the new list arrives
			// with the PLAYLIST_EXPANDED broadcast.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio265010");

				break;
			}
			// Shuffle choices are applied here and then also passed to the base class, whose
			// return value is used.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
			// Repeat choices are handled here only when a playlist exists; otherwise the base
			// class handles the item.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Sends the service's stop action; with no bound service nothing happens.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio265010.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				bResult = super.onOptionsItemSelected(menuItem);
				break;
			}
		}

		return bResult;
	}

	/**
	 * Writes the mode to the local playlist, the service's playlist, and the PLAYLIST_MODE key as
	 * the enum name, which getPlaylistMode reads back first. commit() writes synchronously. A
	 * toast is shown only for non-empty text, so menu calls pass null and stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String strToast)
	{
		if (playlist != null)
			playlist.shuffleMode = newMode;

		AudioService audioService = (this.audioService != null ? this.audioService : null);
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newMode;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String strKey = "PLAYLIST_MODE";
				String strValue = newMode.name();
				editor.putString(strKey, strValue);
				editor.commit();
			}
		}

		if (strToast != null && strToast.length() > 0)
			showToast(strToast);
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service, local playlist and the REPEAT_MODE key,
	 * with an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String strToast)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String strKey = "REPEAT_MODE";
				String strValue = newMode.name();
				editor.putString(strKey, strValue);
				editor.commit();
			}
		}

		if (strToast != null && strToast.length() > 0)
			showToast(strToast);
	}

	/**
	 * Empty or null text shows nothing; the shared Toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String strText)
	{
		if (strText != null && strText.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(strText);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it sets startProgress
	 * so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshProgress()
	{
		// Without a refresh menu item yet, start the progress once the menu is ready.
		boolean bStartWhenReady = true;

		if (refreshMenuItem != null)
		{
			bStartWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgress = bStartWhenReady;
	}

	/**
	 * Collapses the action view and drops any waiting start request, so a later menu rebuild does
	 * not show progress again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgress = false;
	}

	/**
	 * Shuffle and repeat settings are stored in this file under PLAYLIST_MODE and REPEAT_MODE as
	 * enum names.
	 */
	private SharedPreferences getPreferences()
	{
		// This no-argument overload is separate from Activity.getPreferences(int), which
		// savePlaylistState and refreshList use for listIndex, playerState and currentTrack, so
		// this screen's settings live in two files.
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Order matters: the base sets the content view, the control stub is inflated before the
	 * buttons are looked up, and saved state is restored before the playlist decision, because a
	 * restored dialog changes the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean bShowingTrackInfo = false;
		boolean bEditingTrackInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio265010_activity_title);

		// The controls are inflated from radio_controls into the stub; if inflation yields no
		// view, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only after the stub is inflated, so controls from the inflated
		// layout are found.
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
		recyclerView.setHasFixedSize(true); // Use this if changes in content do not change the layout size of the RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keys here match those written in onSaveInstanceState; a restored GettingTrackInfo item
		// marks a fetch in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			bShowingTrackInfo |= showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			bEditingTrackInfo |= (pendingTrack != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Shows the last title at once, before the service connects and sends fresh text.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean bNotificationIntent = false;

		if (intent != null)
		{
			// The AutoPlayTrack extra counts only on a fresh start, so recreating the activity,
			// for example after rotation, does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			bNotificationIntent = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play on start is allowed only for a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = (savedInstanceState == null && !bNotificationIntent);

		// If the manager is already loading, no second load is started; the result arrives later
		// through PlaylistManagerReceiver. Refresh progress is shown if that work is an expansion.
		if (Radio265010_PlaylistManager.isLoading(this)) // Playlist is already loading
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio265010_track_types, R.array.Radio265010_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio265010_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			// Expandable playlists are loaded from the saved JSON file; otherwise the playlist is
			// built at once from the resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio265010_track_types, R.array.Radio265010_track_files);

			if (playlistExpandable)
			{
				// With no dialog being restored the limit is 1440 min × 60 × 1000 = 86,400,000 ms
				// (24 hours); while track info is shown or being fetched the limit is 0.
				long nMaxAgeMillisecs = (!bShowingTrackInfo && !bEditingTrackInfo ? 1440 : 0) * 60*1000;

				needRefresh = true;
				loadPlaylist(nMaxAgeMillisecs);
			}
			else // Playlist is not expandable
			{
				// Builds the playlist from the files, titles, descriptions and types arrays, marks
				// it automatic, applies the stored shuffle mode with repeat off, and uses the
				// class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio265010/radio_playlist_1041433_437239_265010";
				builder = builder.fromResources(this, R.array.Radio265010_track_files, R.array.Radio265010_track_titles, R.array.Radio265010_track_descriptions,
								   R.array.Radio265010_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC; // Mark as automatically generated
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 means no colour was supplied, so applyThemeColors reads it from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * After the base class's delayed ad step, the content ad is loaded into the same layout again.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; text colours are applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int nToolbarSwatch, int nTextColor)
	{
		if (nToolbarSwatch != -1)
		{
			toolbarSwatch = nToolbarSwatch;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatch);
		}

		applyThemeColors(nTextColor);
	}

	/**
	 * With -1 the text colour comes from the toolbar theme; if no such theme exists, textColor
	 * keeps its previous value. tintColor is derived from the theme's accent, but only textColor
	 * is applied to the play, pause, stop, title and time views here.
	 */
	private void applyThemeColors(int nTextColor)
	{
		if (nTextColor == -1)
		{
			int nToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (nToolbarTheme != 0)
			{
				nTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, nToolbarTheme));
				textColor  = nTextColor;
			}
		}
		else
			textColor = nTextColor;

		tintColor = textColor;

		int nToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (nToolbarTheme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, nToolbarTheme), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(textColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int nViewId = view.getId();

			// Play needs a bound service; it hands over this playlist and starts the current
			// index, or 0 when there is no playlist. Without a service the click does nothing.
			if (nViewId == R.id.play)
			{
				Intent playIntent;

				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					playIntent = new Intent(audioService.getPlayAction(), null, Radio265010.this, audioService.getClass());
					int nTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", nTrackIndex);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio265010");
				}
			}
			else if (nViewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio265010.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (nViewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio265010.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (nViewId == R.id.prev)
			{
				// When the service plays this playlist, prev and next are forwarded to it;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback. isPlayingThisPlaylist being true also guarantees audioService
				// is non-null.
				boolean bPlaying = isPlayingThisPlaylist();

				if (bPlaying)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio265010.this, audioService.getClass());
					startService(prevIntent);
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
			}
			else if (nViewId == R.id.next)
			{
				boolean bPlaying = isPlayingThisPlaylist();

				if (bPlaying)
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio265010.this, audioService.getClass());
					startService(nextIntent);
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
			}
			else if (nViewId == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode and flips between SEQUENTIAL and SHUFFLE with a
				// toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (nViewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Looks up the stored preference first, then the local playlist, then the service, then
	 * defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPreferences();
		String strMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (strMode != null) ? Playlist.ShuffleMode.valueOf(strMode) : null;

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

	/**
	 * False for null or for a value equal to lastHtml; a null lastHtml with a non-null argument
	 * gives true.
	 */
	private boolean isNewHtml(String strHtml)
	{
		boolean bResult = (strHtml != null && !strHtml.equals(lastHtml));
		return bResult;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the cache maps it to.
	 */
	private boolean isCachedFileAvailable(String strFilePath)
	{
		return audioCache != null && strFilePath != null && strFilePath.length() > 0 &&
				new File(audioCache.getFilePath(strFilePath)).exists();
	}

	/**
	 * Updates the time, and the seek bar when one exists, then posts itself again after 1000 ms
	 * only while playing, so the loop ends by itself once playback stops. onStop removes it from
	 * both views it may be posted on.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int nPosition = audioService.getPosition();

					if (nPosition != -1)
					{
						seekBar.setProgress(nPosition);
						String strCurrentTime = TimeFormatter.format(nPosition);
						setCurrentTime(strCurrentTime);
					}
					else
					{
						seekBar.setProgress(nPosition);
						String strCurrentTime = "0:00";
						setCurrentTime(strCurrentTime);
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					int nPosition = audioService.getPosition();

					if (nPosition != -1)
					{
						String strCurrentTime = TimeFormatter.format(nPosition);
						setCurrentTime(strCurrentTime);
					}
					else
					{
						String strCurrentTime = "0:00";
						setCurrentTime(strCurrentTime);
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000); // Post message again after 1 second
				}
			}
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Gets the service from the binder's reference, marks it bound and refreshes the UI. It
		// then reconciles playlists and runs any pending auto-play once.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused service playing this playlist stops the blinker so the time display stays
			// steady.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.stop();
			}

			// An empty service receives this playlist. If it already holds the same playlist, this
			// activity adopts the service's instance and gives it to the adapter, so both share
			// one current index and state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				boolean bSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist. Example: paused on this same playlist gives false, so the user's
				// paused track is left alone.
				boolean bPlayNow = (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist));
				// autoPlayTrack wins over autoPlayOnStart; both are cleared even when bPlayNow is
				// false, so auto-play is tried at most once.
				if (autoPlayTrack >= 0)
				{
					if (bPlayNow)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (bPlayNow)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told which cache file to use and asked to load this screen's
	 * own cache file; on disconnect the bound flag and serviceLoader are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCache.selectFile("audio_cache.dat");
			audioCache.requestLoad("Radio265010_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceLoader = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; it is started on stopped,
	 * preparing and playing states and stopped on pause.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						int nNewVisibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
						currentTimeView.setVisibility(nNewVisibility);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Stores the first fully visible row (0 when none is) plus the playlist's player state and
	 * current index in the activity's private preferences; refreshList reads listIndex back to
	 * restore the scroll position.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Track current list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			// Save adapter position, player state, and current track to preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's
	 * position. If the service's playlist no longer matches the local one but is the same playlist
	 * as the new one, its current index is carried over; otherwise the method returns without
	 * handing over. With no service playlist, the new one is given directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int nIndex = servicePlaylist.getCurrentIndex();

					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is looked up in the new list, first by equality and then
					// by uri. Example: the service is on index 3, but that item now sits at 5 in
					// the reloaded list, so indexOf gives 5.
					if (nIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							nIndex = newPlaylist.indexOf(currentItem);
							if (nIndex == -1)
								nIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							nIndex = -1;
					}

					// An index not found (-1) or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(nIndex))
						newPlaylist.setCurrentIndex(nIndex);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * In the background, brings each playlist item's cache record in line with the files on disk
	 * and the service's playback state, and returns whether any record changed so onPostExecute
	 * can redraw the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio265010 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean bDirty = false;

			if (activity.playlist != null && activity.audioCache != null)
			{
				// bCacheOk follows NetworkState.isWifi() and bOkToCache follows
				// NetworkState.isDownloadAllowed(). Both are read once per run.
				boolean bCacheOk = NetworkState.isWifi();
				boolean bOkToCache = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// playing item, so no row counts as the one playing.
					boolean bPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = (bPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int nCount = activity.playlist.size();

					for (int i = 0; i < nCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String strUrl = item.uri;
							boolean bIsPlayingItem = item.isSameAs(playingItem);

							if (activity.audioCache.isAvailable(strUrl))
							{
								CacheItem cacheItem = activity.audioCache.getItem(strUrl);

								// A cached entry is unmarked when not on Wi-Fi or when its file is
								// missing.
								if (cacheItem.cached)
								{
									if (!(bCacheOk && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCache.markCached(strUrl, false);
										bDirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (bCacheOk && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCache.markCached(strUrl, true);
									else
										activity.audioCache.setItemStatus(strUrl, CacheItem.CacheState.NONE);

									bDirty = true;
								}

								CacheItem.CacheState nCacheState = cacheItem.state;

								// QUEUED entries are sent to the download queue only when
								// downloads are allowed, and only for downloadable items that are
								// not live streams.
								if (bOkToCache && nCacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCache.queueDownload(item.uri);
								}
								else if ((nCacheState == CacheItem.CacheState.PLAYING || nCacheState == CacheItem.CacheState.STREAMING)
										&& (!bPlayingThisPlaylist || !bIsPlayingItem))
								{
									activity.audioCache.setItemStatus(strUrl, CacheItem.CacheState.STOPPED);
									bDirty = true;
								}
							}

							// The playing item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (bPlayingThisPlaylist && bIsPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									boolean bStreaming = activity.audioService.isStreaming();
									CacheItem.CacheState nCacheState = (bStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									activity.audioCache.setItemStatus(strUrl, nCacheState);
									bDirty = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCache.setItemStatus(strUrl, CacheItem.CacheState.PAUSED);
									bDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached and DOWNLOADED checks run; the continue
					// statements skip entries needing no change, so bDirty is set only when a
					// record is written.
					int nCount = activity.playlist.size();

					for (int i = 0; i < nCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String strUrl = item.uri;

							if (activity.audioCache.isAvailable(strUrl))
							{
								CacheItem cacheItem = activity.audioCache.getItem(strUrl);

								if (cacheItem.cached)
								{
									if (bCacheOk && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;

									activity.audioCache.markCached(strUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (bCacheOk && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCache.markCached(strUrl, true);
									else
										activity.audioCache.setItemStatus(strUrl, CacheItem.CacheState.NONE);
								}

								bDirty = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCache;
			}

			return Boolean.valueOf(bDirty);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * The list is redrawn only for a run that was not cancelled and that changed something.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			boolean bDirty = result;

			if (!isCancelled())
			{
				if (bDirty && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Code 50 matches the code passed to startActivityForResult in requestWriteSettingsPermission.
	 * Once writing settings is allowed, the stored request goes on to the storage permission step;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingType, pendingTrackIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the service with the START action rather than starting it, guarded by bindPending so
	 * one bind is outstanding at a time. Each receiver is registered only when its field is null;
	 * onStop unregisters and nulls them, so every onStart registers them afresh.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent startIntent;

			startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, Radio265010.this, AudioService.class);
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter;

			// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
			// from the audio service all go to AudioServiceReceiver.
			intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Refreshes controls from a service reference that may still be set from an earlier
		// binding, before the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while track info is showing;
	 * otherwise the last stored offset is kept in memory and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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

	/**
	 * Saving the list position on every pause lets refreshList restore it, whether the activity
	 * returns or is recreated.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();

		retainInstance = false;
	}

	/**
	 * Set while the framework is retaining state for a configuration change, and reset on the next
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		return;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean bResult = super.onPrepareOptionsMenu(menu);
		return bResult;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String strTitle = getString(R.string.Radio265010_activity_title);
		return strTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String strActivityType = "Radio";
		return strActivityType;
	}

	private static String buildEventName()
	{
		String strResult = "Radio".toLowerCase() + "_event";
		return strResult;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters all three receivers, removes the ticker, and drops cached views so they
	 * are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio265010_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		if (seekBar != null)
			seekBar.removeCallbacks(progressTicker);
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressTicker);

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and drops the references that callbacks would use.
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
		// Stopped at destroy, not stop: onServiceConnected does not start blinking again.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] stringsArray = getResources().getStringArray(R.array.activity_000_classes);
		return stringsArray;
	}

	/**
	 * Passes the fixed string "material" to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		final String strPackageName = "material";
		boolean bResult = parentChecker.isReachable(this, strPackageName);
		return bResult;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean bResult = true;
		return bResult;
	}

	@Override
	protected Dialog onCreateDialog(int nDialogId)
	{
		Dialog dialog;

		switch (nDialogId)
		{
			// The inflated body is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. OK or cancel clears showingTrackInfo so a recreated activity
			// does not reopen the dialog.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
										   new DialogInterface.OnClickListener()
										   {
											   @Override
											   public void onClick(DialogInterface dialog, int id)
											   {
												   showingTrackInfo = false;
											   }
										   }).setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								});

				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the managed dialog,
				// so the next showDialog builds it again; if no task is running the cancel changes
				// nothing here.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrack = null;
									Radio265010.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(nDialogId);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog for these ids, before the dialog appears. For track info it fills
	 * the inflated view; for the progress dialog it starts the fetch, so showing the dialog is
	 * what triggers the request.
	 */
	@Override
	protected void onPrepareDialog(int nDialogId, Dialog dialog)
	{
		TextView textView;
		boolean bShowField;
		int nNewVisibility;
		View headingView;
		View lineView;
		View contentView;
		super.onPrepareDialog(nDialogId, dialog);

		switch (nDialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				// Returns early unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				String strTitle;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					boolean bHasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
					strTitle = (bHasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
					textView.setText(strTitle);
				}

				// For artist, album, year, stream status and description, the heading, divider and
				// text are shown together when the value is non-empty and hidden together
				// otherwise.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				contentView = trackInfoView.findViewById(R.id.artist_text);
				bShowField = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				nNewVisibility = (bShowField ? View.VISIBLE : View.GONE);

				if (headingView != null)
					headingView.setVisibility(nNewVisibility);
				if (lineView != null)
					lineView.setVisibility(nNewVisibility);
				if (contentView != null)
				{
					textView = (TextView) contentView;
					if (bShowField)
						textView.setText(trackInfoArtist);
					textView.setVisibility(nNewVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				contentView = trackInfoView.findViewById(R.id.album_text);
				bShowField = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				nNewVisibility = (bShowField ? View.VISIBLE : View.GONE);

				if (headingView != null)
					headingView.setVisibility(nNewVisibility);
				if (lineView != null)
					lineView.setVisibility(nNewVisibility);
				if (contentView != null)
				{
					textView = (TextView) contentView;
					if (bShowField)
						textView.setText(trackInfoAlbum);
					textView.setVisibility(nNewVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				contentView = trackInfoView.findViewById(R.id.year_text);
				bShowField = (trackInfoYear != null && trackInfoYear.length() > 0);
				nNewVisibility = (bShowField ? View.VISIBLE : View.GONE);

				if (headingView != null)
					headingView.setVisibility(nNewVisibility);
				if (lineView != null)
					lineView.setVisibility(nNewVisibility);
				if (contentView != null)
				{
					textView = (TextView) contentView;
					if (bShowField)
						textView.setText(trackInfoYear);
					textView.setVisibility(nNewVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = trackInfoView.findViewById(R.id.shoutcast_text);
				bShowField = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				nNewVisibility = (bShowField ? View.VISIBLE : View.GONE);

				if (headingView != null)
					headingView.setVisibility(nNewVisibility);
				if (lineView != null)
					lineView.setVisibility(nNewVisibility);
				if (contentView != null)
				{
					textView = (TextView) contentView;
					if (bShowField)
						textView.setText(trackInfoShoutcast);
					textView.setVisibility(nNewVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				contentView = trackInfoView.findViewById(R.id.description_text);
				bShowField = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				nNewVisibility = (bShowField ? View.VISIBLE : View.GONE);

				if (headingView != null)
					headingView.setVisibility(nNewVisibility);
				if (lineView != null)
					lineView.setVisibility(nNewVisibility);
				if (contentView != null)
				{
					textView = (TextView) contentView;

					if (bShowField)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(nNewVisibility);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
						textView.setVisibility(nNewVisibility);
				}

				break;
			}
			// Runs the fetch for pendingTrack. Live streams get stream info only when isNewHtml
			// reports the uri as new, and otherwise show empty info at once. Other items use an
			// asset or remote metadata task, depending on where the file lives.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrack;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						boolean bGettingShoutcastInfo = isNewHtml(item.uri);

						if (bGettingShoutcastInfo)
						{
							pendingTrack = item;
							StreamInfoTask.TrackListener trackInfoListener =
								new StreamInfoTask.TrackListener()
								{
									@Override
									public void onStreamInfo(StreamInfo streamInfo)
									{
										showTrackInfo(item, streamInfo);
									}

									@Override
									public void onError(String strContent, int nResponseCode)
									{
										// Only the content of errors -3 and -1 is kept.
										if (nResponseCode == -3 || nResponseCode == -1)
											lastHtml = strContent;
									}
								};
							StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						// The listener may be called off the UI thread, so it clears the task
						// fields and posts the dialog swap through the handler; a null TrackInfo
						// yields empty artist, album and year.
						pendingTrack = item;
						TrackInfoListener trackInfoListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null)
									handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													trackInfoTitle = item.title;
													trackInfoShoutcast = "";
													trackInfoArtist = (info != null) ? info.artist : "";
													trackInfoAlbum = (info != null) ? info.album : "";
													trackInfoYear = (info != null) ? info.year : "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
							}
						};

						// Asset paths are prefixed with the playlist folder when one is set.
						// Example: folder "f" and uri "a.mp3" open "f/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
							trackInfoTask = assetInfoTask;

							try
							{
								String strTheUrl = item.uri;
								String strFolderName = (playlist != null) ? playlist.folder : null;
								boolean bHasFolder = (strFolderName != null && !"".equals(strFolderName));

								if (bHasFolder)
									strTheUrl = strFolderName + "/" + strTheUrl;

								String strFileName = strTheUrl;
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(strFileName) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, no task runs, the task and
								// pending fields are cleared, and a toast names the track.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
									handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													String strInfo = getString(R.string.error_unable_to_get_shoutcast, item.title);
													showToast(strInfo);
												}
											});
							}
						}
						else
						{
							// Items that are not assets are fetched by uri with a remote metadata
							// task.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
					handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									String strInfo = getString(R.string.error_could_not_get_selected_item);
									showToast(strInfo);
								}
							});
				break;
			}
		}
	}

	/**
	 * Clears the task fields at once, then on the handler's thread replaces the progress dialog
	 * with the info dialog, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							setTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewHtml(item.uri);
						}
					});
	}

	/**
	 * With real stream info (compared by identity against StreamInfo.empty()), the title gains a
	 * blank line and the current song, and the status text lists online state, listeners, peak,
	 * maximum and bitrate, one per line. Example: "Station" with song "Tune" gives "Station", an
	 * empty line, "Tune". Artist, album and year are cleared for streams.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String strShoutcastInfo;

		if (info != null && info != StreamInfo.empty())
		{
			String strLineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + strLineSeparator + strLineSeparator + info.getSongTitle() : item.title);
			strShoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + strLineSeparator +
					getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + strLineSeparator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + strLineSeparator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + strLineSeparator +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			strShoutcastInfo = "";
		}

		trackInfoShoutcast = strShoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * On returning from the background an expandable playlist is refreshed from the manager's last
	 * status: expanded leads to a new expansion, and saved leads to a load with a 24-hour limit
	 * (1440 × 60 × 1000 ms). Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus nPlaylistStatus = Radio265010_PlaylistManager.readStatus(this);

			if (nPlaylistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (nPlaylistStatus == PlaylistStatus.SAVED)
			{
				long nMaxAgeMillisecs = 1440 * 60*1000;
				loadPlaylist(nMaxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		return;
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than the given age; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long nMaxAgeMillisecs)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.action.LOAD", null, this, Radio265010_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265010_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the playlist goes through the manager's static
	 * setter, which must run before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.action.SAVE", null, this, Radio265010_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265010_playlist.json");
		Radio265010_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty template with the same path, id and modes as onCreate, but without resource
	 * contents, and sends the resource array ids so the manager fills it and then saves it to the
	 * JSON file. Progress stays visible until PLAYLIST_EXPANDED or an expanding error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265010_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio265010/radio_playlist_1041433_437239_265010";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio265010_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265010_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265010_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265010_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265010_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265010_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. If the service is already bound, the same one-time auto-play rule
	 * as onServiceConnected runs here, covering a playlist that arrives after the service
	 * connected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			int layoutResId = R.layout.audio_list_row_radio265010;
			AudioListAdapter listAdapter =
				new AudioListAdapter(this, this, this, playlist, layoutResId);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restore position in playlist
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			boolean bPlayNow = false;
			boolean bSamePlaylist = false;

			if (autoPlayTrack >= 0)
			{
				bSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				bPlayNow = (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist));

				if (bPlayNow)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				bSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				bPlayNow = (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist));

				if (bPlayNow)
					playTrack(0);
			}
			else
				return;

			// Reached only after one of the auto-play branches, so auto-play on start is cleared
			// once it has been tried.
			autoPlayOnStart = false;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction))
			{
				// Computed before the playlist is replaced: the service gets the new list when it
				// has none or was on the old local one.
				boolean bPlayNow = (audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio265010_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Every load or expansion keeps the current repeat mode and reapplies the
					// current shuffle mode, whatever the saved playlist held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A freshly loaded playlist is written straight back so the file carries the
					// modes just applied.
					savePlaylist();

					if (bPlayNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction))
				expandPlaylist();
			else if ("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction))
			{
				// Same handling as a load, but without saving, since the expand request asked the
				// manager to save; progress is hidden even when no playlist arrived.
				boolean bPlayNow = (audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio265010_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (bPlayNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(strAction))
			{
			}
			else if ("com.dalroren.radio.al.alam.Radio265010.PlaylistManager.broadcast.ERROR".equals(strAction))
			{
				// The status string is parsed as a PlaylistStatus name, so an unknown name throws.
				// Only an expanding error changes the UI, by hiding refresh progress.
				String strStatus = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (strStatus != null)
				{
					PlaylistStatus nPlaylistStatus = PlaylistStatus.valueOf(strStatus);

					switch (nPlaylistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error actions; neither branch changes any
	 * state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(strAction))
			{
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(strAction))
			{
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist, so this screen reacts only
	 * to its own playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			boolean bPlayingThisPlaylist = isPlayingThisPlaylist();

			if (!bPlayingThisPlaylist)
				return;

			// The state extra is parsed as a PlaybackState name. Stopped resets the seek bar and
			// time, shows play, starts the blinker and clears the title unless it already reads
			// no_track. Preparing and Playing show pause and start the blinker; Paused stops it.
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(strAction))
			{
				String strState = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state)
				{
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						boolean bOk = (statusText != null && !statusText.equals(getString(R.string.no_track)));
						if (bOk)
							setTrackTitle("");
						break;
					}
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.stop();

						break;
					}
					default:
						break;
				}

				// The list is redrawn after each state change so row indicators follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(strAction))
			{
				// The seek position from the extra (0 when missing) goes both to the seek bar and
				// through TimeFormatter to the time text.
				if (seekBar != null)
				{
					int nSeekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(nSeekPosition);
					String strCurrentTime = TimeFormatter.format(nSeekPosition);
					setCurrentTime(strCurrentTime);
				}
				else
				{
					int nSeekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					String strCurrentTime = TimeFormatter.format(nSeekPosition);
					setCurrentTime(strCurrentTime);
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction))
			{
				// An empty or missing text becomes the no_track string; a real text arriving while
				// stopped, with a title other than no_track, is blanked, so a stopped player shows
				// no stale title.
				String strNowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

				if (strNowPlayingText != null && strNowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						strNowPlayingText = "";
				}
				else
					strNowPlayingText = getString(R.string.no_track);

				setTrackTitle(strNowPlayingText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(strAction))
			{
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(strAction))
			{
				// A service error message replaces the title text.
				String strErrorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (strErrorMessage != null)
					setTrackTitle(strErrorMessage);
			}
		}
	}

	/**
	 * Receives cache broadcasts and returns without acting on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			return;
		}
	}

	/**
	 * Each entry uses the row index as its item id and an action code as its group id (6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected switches
	 * on. Track info appears only when the row has an item; the ringtone entry also needs phone
	 * service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int nTrackIndex)
	{
		int nAdapterPosition = nTrackIndex;

		if (playlist != null && playlist.isValidIndex(nAdapterPosition))
		{
			int nItemGroupId;
			int nItemOrder = 0;
			int titleResId = R.string.audio_context_menu_title;
			AudioItem item = playlist.getItem(nTrackIndex);
			boolean bHasItem = (item != null);
			if (bHasItem)
			{
				int nMenuGroupId = 6;
				String strTitle = item.title;
				menu.setHeaderTitle(strTitle);

				titleResId = R.string.audio_context_menu_track_info;
				menu.add(nMenuGroupId, nTrackIndex, nItemOrder, titleResId);
			}
			else
				menu.setHeaderTitle(titleResId);

			if (ringtoneEnabled && hasPhoneService())
			{
				nItemGroupId = 1;

				titleResId = R.string.audio_context_menu_ringtone;
				menu.add(nItemGroupId, nTrackIndex, nItemOrder, titleResId);
			}

			if (notificationEnabled)
			{
				nItemGroupId = 2;

				titleResId = R.string.audio_context_menu_notification_sound;
				menu.add(nItemGroupId, nTrackIndex, nItemOrder, titleResId);
			}

			if (alarmEnabled)
			{
				nItemGroupId = 3;

				titleResId = R.string.audio_context_menu_alarm_sound;
				menu.add(nItemGroupId, nTrackIndex, nItemOrder, titleResId);
			}

			if (shareEnabled)
			{
				nItemGroupId = 4;

				titleResId = R.string.audio_context_menu_share;
				menu.add(nItemGroupId, nTrackIndex, nItemOrder, titleResId);
			}
		}
	}

	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service is
	 * treated as having a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean bResult = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int nPhoneType = telephonyManager.getPhoneType();

			if (nPhoneType == TelephonyManager.PHONE_TYPE_NONE)
				bResult = false;
		}

		return bResult;
	}

	/**
	 * The item id is the row index and the group id is the action. Sound entries first need
	 * permission to write system settings and then storage permission; groups 1, 2 and 3 become
	 * request codes 1, 2 and 3, later mapped to types 1, 2 and 4.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean bResult = true;
		Intent intent;
		AudioItem item;

		// Get selected item position index.
		int nPosition = menuItem.getItemId();

		// Handle non-item context menu events.
		if (nPosition == -1)
			return super.onContextItemSelected(menuItem);

		// Get menu item group.
		int nMenuId = menuItem.getGroupId();

		switch (nMenuId)
		{
			case 1: // Ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, nPosition);
					else
						requestWriteSettingsPermission(1, nPosition);
				}

				break;
			}
			case 2: // Notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, nPosition);
					else
						requestWriteSettingsPermission(2, nPosition);
				}

				break;
			}
			case 3: // Alarm
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, nPosition);
					else
						requestWriteSettingsPermission(3, nPosition);
				}

				break;
			}
			case 4: // Share
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						// Share text comes from buildTitleText for that row, falling back to the
						// station name; a missing item or playlist shows an error toast instead.
						AudioItem audioItem = playlist.getItem(nPosition);

						if (audioItem != null)
						{
							String strText = buildTitleText(audioItem);
							if (strText.length() == 0)
								strText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, strText);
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
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// actual fetch.
			case 6: // Track Info
			{
				if (playlist != null)
				{
					item = playlist.getItem(nPosition);

					if (item != null)
					{
						boolean bIsInternet = item.type.isLiveStream();
						pendingTrack = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			// Only downloadable items that are not live streams qualify. A play intent for this
			// row, carrying a reload intent for the playlist file, is wrapped in a PendingIntent
			// that the cache fires after the download. Each PendingIntent gets its own code from
			// RequestCodes.next(). A bound cache is called directly; otherwise AudioCacheService
			// is started with a DOWNLOAD intent carrying the same data.
			case 11: // Download and play
			{
				if (playlist != null)
				{
					item = playlist.getItem(nPosition);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int nRequestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String strTitle = item.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", nPosition);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265010_PlaylistManager.getActionPrefix());

						if (strTitle != null && !strTitle.isEmpty())
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", strTitle);

						String strFileName = "Radio265010_playlist.json";
						Intent reloadIntent = Radio265010_PlaylistManager.createLoadIntent(this, strFileName);
						PendingIntent playlistLoadIntent =
								PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

						PendingIntent autoplayIntent = PendingIntent.getService(this, nRequestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							if (audioCache != null)
							{
								audioCache.download(item.uri, false, true, autoplayIntent);
							}
							else
							{
								Context context = getApplicationContext();
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio265010");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			case 12: // Queue download
			{
				if (playlist != null)
				{
					item = playlist.getItem(nPosition);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// A bound cache queues directly; otherwise the cache service is started
						// with auto-play set false.
						if (audioCache != null)
						{
							audioCache.queueDownload(item.uri);
						}
						else
						{
							Context context = getApplicationContext();
							boolean bAutoPlay = false;
							intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", bAutoPlay);
							startService(intent);
						}
					}
				}

				break;
			}
			case 13: // Cancel download
			{
				// Cancelling needs a bound cache; with no cache bound nothing happens.
				if (playlist != null && audioCache != null)
				{
					item = playlist.getItem(nPosition);
					if (item != null)
						audioCache.cancelDownload(item.uri);
				}
				break;
			}
			// Both continue and play go through playTrack, the same path as a row click.
			case 14: // Continue playing
			case 15: // Play
			{
				playTrack(nPosition);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio265010");
				break;
			}
			case 16: // Pause
			{
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows are ignored.
				boolean bOk = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									   playlist.isCurrentIndex(nPosition));
				if (bOk)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, Radio265010.this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			case 17: // Stop
			{
				boolean bOk = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									   playlist.isCurrentIndex(nPosition));
				if (bOk)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, Radio265010.this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			case 18: // Restart
			{
				boolean shouldReset = false;

				// For the row currently playing this playlist, playback stops and, if the cache is
				// bound, the saved position resets to 0. For other rows only the saved position
				// resets, and only with a bound cache. The list redraws when a reset happened.
				if (audioService != null && playlist != null)
				{
					boolean bOk = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(nPosition);
					if (bOk)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCache != null)
							audioCache.updateProgress(playlist.getUri(nPosition), 0);
						shouldReset = true;
					}
					else if (audioCache != null)
					{
						audioCache.updateProgress(playlist.getUri(nPosition), 0);
						shouldReset = true;
					}

					if (shouldReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: // Delete cached file
			{
				// A bound cache deletes the file directly; otherwise AudioCacheService is started
				// with a DELETE intent for the item's uri.
				if (playlist != null)
				{
					item = playlist.getItem(nPosition);
					if (item != null)
					{
						if (audioCache != null)
						{
							audioCache.deleteItem(item.uri);
						}
						else
						{
							Context context = getApplicationContext();
							intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, context, AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				bResult = super.onContextItemSelected(menuItem);
		}

		return bResult;
	}

	/**
	 * Before Android M the write-settings check does not exist, so true is returned; from M on the
	 * system decides.
	 */
	private boolean canWriteSettings()
	{
		boolean bResult = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			bResult = Settings.System.canWrite(this);
		}

		return bResult;
	}

	/**
	 * Stores the pending pair, explains the need, and on OK opens the system screen for this
	 * package's write-settings permission; the answer returns in onActivityResult with code 50.
	 * Cancel or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(int nRequestCode, int nTrackIndex)
	{
		pendingType = nRequestCode;
		pendingTrackIndex = nTrackIndex;
		String strPrompt;

		strPrompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(strPrompt,
						  new DialogInterface.OnClickListener()
						  {
							  @Override
							  public void onClick(DialogInterface dialog, int which)
							  {
								  switch (which)
								  {
									  case DialogInterface.BUTTON_POSITIVE:
									  {
										  Intent intent;
										  intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
										  Radio265010.this.startActivityForResult(intent, 50);
										  break;
									  }
									  case DialogInterface.BUTTON_NEGATIVE:
									  default:
									  {
										  pendingType = -1;
										  pendingTrackIndex = -1;
										  break;
									  }
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public void onCancel(DialogInterface dialog)
							  {
								  pendingType = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back-press or tapping outside.
	 */
	private void showConfirmDialog(String strMessage, DialogInterface.OnClickListener dialogListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog =
			builder.setMessage(strMessage).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Codes 1, 2 and 3 become ringtone types 1, 2 and 4 when granted; a denial or empty result
	 * shows nothing. The pending pair is cleared after every result, including codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			case 2:
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Request permitted, use the selected track
					int nRingtoneType;
					switch (requestCode)
					{
						case 1:
							nRingtoneType = 1;
							break;
						case 2:
							nRingtoneType = 2;
							break;
						case 3:
						default:
							nRingtoneType = 4;
							break;
					}
					setRingtone(pendingTrackIndex, nRingtoneType);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}
}
