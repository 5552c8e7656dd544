/*
 * Shows a radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is either built straight from resource
 * arrays or loaded and expanded by the playlist manager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles; each new list is reconciled with the service's
 * own copy before it is shown. The activity and the service share the playlist object, and the
 * service's state broadcasts drive the title, time, seek bar and button state. onStart binds the
 * service and registers the receivers, and onStop undoes both and saves the playlist, so UI
 * updates only arrive between those two calls. The list's context menu can start setting a track
 * as a ringtone, notification or alarm sound, asking for the write-settings and storage
 * permissions in turn, and can open a track info dialog whose data is fetched in the background.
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

public class Radio264988 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last stream URL whose info fetch failed with error -3 or -1, so the info dialog
	 * skips fetching it again. It is volatile because the stream info callback writes it and other
	 * code reads it on the main thread.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 unless something else sets it; it is passed to StationNames.getName to build
	 * fallback share text when no track text is available.
	 */
	int stationIndex;
	/**
	 * pendingRingtoneType and pendingTrackIndex hold a set-as-sound request while a permission
	 * dialog or the system settings screen is open; -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Set from the launch intent's "AutoPlayTrack" extra; both refreshList and the service
	 * connection play this index once and reset it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	public Radio264988()
		{
		stationIndex = -1;
		}

	/**
	 * Builds share text as "title (artist, album, year)", keeping only the non-empty parts and
	 * appending the URI for remote items, then wraps the result in the listening_to string. For
	 * example title "Song", no artist, album "Live" and year "1999" gives "Song (Live, 1999)".
	 * When the title is empty the URI is used alone, and a null item yields the format with an
	 * empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			text = item.title;
			if(text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if(artist != null && artist.length() > 0)
					hasArtist = true;
				if(album != null && album.length() > 0)
					hasAlbum = true;
				if(year != null && year.length() > 0)
					hasYear = true;
				if(hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
							text += (", " + album);
						if(hasYear)
							text += (", " + year);
					}
					else
					if(hasAlbum)
					{
						text += album;
						if(hasYear)
							text += (", " + year);
					}
					else
					if(hasYear)
						text += year;
					text += ")";
				}
				if(item.isRemote())
				{
					if(text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				text = "";
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, new Object[] {
			text
		});
	}

	/**
	 * soundMenuType is the context menu group: 1 ringtone, 2 notification, 3 alarm. The request is
	 * stored first so the permission callbacks can finish it later. Without storage permission it
	 * either asks for it directly or explains first when the system says a rationale should be
	 * shown.
	 */
	private void setAsSound(int soundMenuType, int trackIndex)
	{
		pendingRingtoneType = soundMenuType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						// The menu type doubles as the permission request code, so
						// onRequestPermissionsResult receives 1, 2 or 3 and knows which sound to
						// set.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio264988.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRingtoneType);
							break;

						// showConfirmDialog gives both buttons this one listener, so each branch
						// must clear the pending state itself.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}
, new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				}
);
			else
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, soundMenuType);
		}
		else
		{
			// Menu type 3 maps to sound type 4, the value setRingtone and getSoundTypeName use for
			// alarms; types 1 and 2 pass through unchanged.
			switch(soundMenuType)
			{
			case 1:
				setRingtone(trackIndex, 1);
				break;

			case 2:
				setRingtone(trackIndex, 2);
				break;

			case 3:
				setRingtone(trackIndex, 4);
				break;
			}
			// Once the sound has been set directly there is nothing left pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is the maximum accepted age of the saved file in milliseconds: 86400000 (24 hours), or 0
	 * from onCreate when the track info dialog was involved.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver, which expands the playlist when loading fails.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.LOAD", null, this, Radio264988_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * This runs from the stream info callbacks and where no info can be fetched. The work is posted
	 * to the handler, created with the activity on the main thread, so dialog changes happen there.
	 * Progress dialog 3 is removed first so the two dialogs never overlap. The fields are filled
	 * before showDialog(2) because onPrepareDialog reads them.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// With the task reference cleared, a later cancel of the progress dialog finds no task and
		// leaves the results alone.
		trackInfoTask = null;
		pendingTrack = null;
		if(handler != null)
			handler.post(new Runnable() {

				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}

			}
);
	}

	/**
	 * Copies an item and optional stream statistics into the trackInfo fields that onPrepareDialog
	 * shows. Artist, album and year are always cleared here; for non-stream tracks the
	 * TrackInfoListener fills them in again after this call.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as "no
		// statistics".
		if(streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is placed two line separators below the station title, for
			// example "Station\n\nSong" on a platform whose separator is "\n".
			if(streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero status selects the online text. Each statistic goes on its own line, and
			// the two listener counts share one formatted string.
			shoutcastText = (new StringBuilder())
				.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, new Object[] {
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
				})).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, new Object[] {
					Integer.valueOf(streamInfo.peakListeners)
				})).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(streamInfo.maxListeners)
				})).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, new Object[] {
					Integer.valueOf(streamInfo.bitrate)
				})).toString();
		} else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stores it under "PLAYLIST_MODE", the key getShuffleMode reads first.
	 * A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getSettingsPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service receives the mode through its own setter, while the local playlist's field is
	 * set directly; the choice is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSettingsPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, so callers must branch on the button id; cancelling,
	 * for example with back, goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and while the service holds this activity's playlist;
	 * otherwise play shows. Each button is looked up once and then cached.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = false;
		if(playing && isPlayingThisPlaylist())
			showPause = true;
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * False whenever the cache service is not bound; otherwise checks that the cache's path for
	 * the file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(audioCacheService.getFilePath(fileName))).exists();
	}

	/**
	 * True only for a non-null URL that differs from lastBadUrl, so a null URL counts as not new.
	 */
	private boolean isNewUrl(String url)
	{
		boolean isNew = false;
		if(url != null && !url.equals(lastBadUrl))
			isNew = true;
		return isNew;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen; the answer
	 * returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int soundMenuType, int trackIndex)
	{
		pendingRingtoneType = soundMenuType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
					
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI opens the settings page for this app rather than the generic
					// list.
					settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(settingsIntent, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}
, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		}
);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the toolbar theme's primary color is used; if that theme attribute is
	 * missing, primaryColor keeps its previous value. The accent is derived from the primary color
	 * and the controls are tinted with the primary color.
	 */
	private void applyThemeColor(int color)
	{
		if(color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = color;
			}
		} else
		{
			primaryColor = color;
		}
		accentColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(primaryColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setTextColor(primaryColor);
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if(stopIcon != null)
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * trackIndex is a playlist index and soundType a sound type (1, 2 or 4). External storage must be in the
	 * "mounted" state. Live streams cannot become sounds, and type 1 is refused without telephony.
	 * Each refusal is reported by a long toast.
	 */
	private void setRingtone(int trackIndex, int soundType)
	{
		String mountedState = "mounted";
		String storageState = Environment.getExternalStorageState();
		if(mountedState.equals(storageState))
		{
			AudioItem item;
			if(playlist != null)
			{
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if(item != null)
				{
					if(item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
							getSoundTypeName(soundType)
						}), Toast.LENGTH_LONG).show();
					else
					if(!hasTelephony() && soundType == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The item, its playlist folder and the sound type go to
						// SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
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
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				getSoundTypeName(soundType)
			}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; onStop clears other view caches but not this one.
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Marks the index as current, hands the playlist to the service and sends it a play intent for
	 * that index. The item comes from the list adapter, so nothing happens before refreshList has
	 * installed one, and nothing is sent while the service is unbound.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item;
		if(adapter != null)
			item = adapter.getItem(trackIndex);
		else
			item = null;
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes updateNowPlaying fetch the new now-playing
				// text, since it only sets the title when this cache is null.
				trackTitleView = null;
				// When the service is not yet bound, binding here and setting serviceBinding stops
				// onStart from binding a second time.
				if(serviceBound)
				{
					updateNowPlaying();
				} else {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Accepts only sound types 1, 2 and 4 and throws IllegalArgumentException for anything else,
	 * so menu type 3 must be converted to 4 before it reaches here.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameResId = 0;
		switch(soundType)
		{
		case 4:
			nameResId = R.string.alarm_sound;
			break;
		case 1:
			nameResId = R.string.ringtone;
			break;

		case 2:
			nameResId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(soundType).toString());
		}
		return getString(nameResId);
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event"; callers discard the value.
	 */
	private static String getEventName()
	{
		return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
	}

	/**
	 * Registers a new playlist skeleton with the manager, then asks it to fill the playlist from
	 * the resource arrays and save it afterwards. The spinner started here stops when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264988_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio264988/radio_playlist_1041433_437239_264988";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// setCurrentPlaylist is static on the manager, so the skeleton is handed over through
		// shared state rather than through the intent.
		Radio264988_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264988_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264988_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264988_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264988_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row saved by saveListPosition. It may start auto-play once the service is connected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264988));
		} else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a paused track of this same playlist
				// is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else
			{
				// This early return skips the reset below, so autoPlayFirst stays set until the
				// service connection consumes it.
				if(!autoPlayFirst)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	// Copies the service's position and state onto a freshly loaded playlist and hands it to the service
	private void syncWithService(Playlist loadedPlaylist)
	{
		// When the service holds a different object for the same logical list, the loaded copy
		// takes the service's current index. If that index is -1 or no longer points at the item
		// the service is playing, it is found again by item and then by URI. For example, a
		// service at index 4 playing item X, with X now at index 6 in the loaded list, makes the
		// loaded list current at 6.
		if(audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist keeps its own list and is left
					// untouched.
					if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if(index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					if(loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// Player state is copied whenever the service has a playlist, even when the index
				// was not remapped.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264988_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 comes from requestWriteSettings. If permission was granted the stored request
		// goes back through setAsSound, which may still ask for storage permission.
		if(requestCode == 50)
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setAsSound(pendingRingtoneType, pendingTrackIndex);
			} else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		boolean fromNotification;
		boolean trackInfoInvolved;
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264988_activity_title);
		// The controls come from a ViewStub, so it must be inflated before the play, pause and
		// stop lookups below can find them.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated controls keep the id they have in radio_controls.
			viewStub.setInflatedId(View.NO_ID);
			if(viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// The RecyclerView and its layout manager must be set up here, before refreshList can run
		// in the non-expandable branch.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// These keys mirror onSaveInstanceState, so a key renamed in one place must be renamed in
		// the other.
		if(bundle != null)
		{
			trackInfoInvolved = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoInvolved;
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as involving the track info dialog, which forces a
			// maximum age of 0 on the playlist load below.
			if(pendingTrack != null)
				trackInfoInvolved = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			trackInfoInvolved = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else
		{
			fromNotification = false;
		}
		// Auto-play of the first track applies only to a fresh launch that did not come from a
		// notification.
		autoPlayFirst = bundle == null && !fromNotification;
		// While the manager is already loading, no second load starts; the pending result will
		// still arrive by broadcast.
		if(!Radio264988_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264988_track_types, R.array.Radio264988_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoInvolved ? 86400000L : 0L);
			} else
			{
				// A playlist that needs no expansion is built from the resource arrays and shown
				// at once; repeat starts OFF and shuffle comes from getShuffleMode.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio264988/radio_playlist_1041433_437239_264988";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264988_track_files, R.array.Radio264988_track_titles, R.array.Radio264988_track_descriptions, R.array.Radio264988_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else
		{
			// After recreation the saved flags already hold these values, so they are only
			// computed on a fresh start.
			if(bundle == null)
			{
				boolean expandable = Playlist.isExpandable(this, R.array.Radio264988_track_types, R.array.Radio264988_track_files);
				playlistExpandable = expandable;
				refreshNeeded = expandable;
			}
			if(Radio264988_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while it loads.
		// These are managed dialogs, so onPrepareDialog runs before each display.
		switch(id)
		{
		default:
			return super.onCreateDialog(id);

		case 2:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public final void onClick(DialogInterface dialog, int which)
				{
				showingTrackInfo = false;
				}

			}
).setOnCancelListener(new DialogInterface.OnCancelListener() {

				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}

			}
).create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling while a fetch runs stops the task and removes the dialog, so the
					// next showDialog(3) creates a new one and starts over.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}

			}
);
			return progressDialog;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				// SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built, recorded in progressPending, is started now.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				startRefreshIndicator();
		} else
		{
			refreshItem = null;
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
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled;
		// Items that set handled to false are passed to the base class as well.
		switch(menuItem.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can scroll back to it
			// once the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264988");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			handled = false;
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			handled = false;
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			handled = false;
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
		{
			// Share text comes first from the service's now-playing text unless it equals the
			// no_track string, with a remote item's URI appended; otherwise the playlist's current
			// item is described; as a last resort the station name is used.
			String shareText = "";
			if(audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, new Object[] {
						nowPlaying
					});
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote())
				{
					if(shareText.length() > 0)
						shareText = (new StringBuilder()).append(shareText).append(" ").toString();
					shareText = (new StringBuilder()).append(shareText).append(currentItem.uri).toString();
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if(shareText.length() == 0)
				shareText = getString(R.string.listening_to, new Object[] {
					StationNames.getName(this, stationIndex)
				});
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			// handled stays false for both shuffle items, so after the mode is set the base class
			// also receives the selection.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if(audioService != null)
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
		if(!handled)
			return super.onOptionsItemSelected(menuItem);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here means the scroll position and current track survive even if the process is
		// later killed.
		saveListPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case 2:
			// The dialog is filled only while showingTrackInfo is set. The OK button and cancel
			// clear it, so a dialog being restored after it was dismissed is not refilled.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					String title;
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section, artist, album, year, stream statistics and description, shows its
				// heading, divider and text only when its field is non-empty, and hides all three
				// otherwise.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout has measured the new
						// description; before that, scrollTo could be clamped to zero height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable() {

								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							}
);
					}
				} else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Preparing the progress dialog starts the fetch for pendingTrack. With no track, the
			// dialog removes itself on the next pass of the handler.
			final AudioItem item = pendingTrack;
			if(item == null)
			{
				if(handler != null)
					handler.post(new Runnable() {

						public final void run()
						{
							removeDialog(3);
						}

					}
);
			} else
			if(item.type.isLiveStream())
			{
				// Live streams fetch stream info unless the URL recently failed, in which case the
				// dialog opens with no statistics.
				if(isNewUrl(item.uri))
				{
					pendingTrack = item;
					StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {

						@Override
						public final void onStreamInfo(StreamInfo streamInfo)
						{
							showTrackInfo(item, streamInfo);
						}

						@Override
						public final void onError(String url, int code)
						{
							// Remember the url for errors -3 and -1
							if(code == -3 || code == -1)
								lastBadUrl = url;
						}

					}
;
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					// The task is kept so cancelling the progress dialog or destroying the
					// activity can stop it.
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {
						item.uri
					});
				} else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			} else
			{
				// Files, whether bundled assets or remote, are read for tags through
				// TrackInfoListener instead of stream statistics.
				pendingTrack = item;
				TrackInfoListener infoListener = new TrackInfoListener() {

					@Override
					public final void onTrackInfo(final TrackInfo info)
					{
						// The references are cleared on the callback's thread, while the dialog
						// work is posted to the handler's thread.
						trackInfoTask = null;
						pendingTrack = null;
						if(handler != null)
							handler.post(new Runnable() {

								public final void run()
								{
									removeDialog(3);
									// fillTrackInfo clears artist, album and year, so the tag
									// values must be written after it, as here.
									fillTrackInfo(item, StreamInfo.empty());
									if(info != null)
									{
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							}
);
					}

				}
;
				if(item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetInfoTask;
					try
					{
						String uri = item.uri;
						String assetPath;
						// Asset paths are joined to a non-empty playlist folder, so folder "music"
						// and URI "a.mp3" open "music/a.mp3"; otherwise the URI is used alone.
						if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							assetPath = (new StringBuilder()).append(playlist.folder).append("/").append(uri).toString();
						else
							assetPath = uri;
						assetInfoTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(assetPath)
						});
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the dialog still appears, showing the
						// item's title and description only.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if(handler != null)
							handler.post(new Runnable() {
											 public final void run()
											 {
												showTrackInfo(item, StreamInfo.empty());
											 }
										 }
							);
					}
				} else
				{
					// Any item that is not an asset is fetched by URI.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] {
						item.uri
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		// Request codes 1, 2 and 3 are the menu types from setAsSound and map to sound types 1, 2
		// and 4. A denied or empty result sets nothing.
		switch(requestCode)
		{
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 1);
			break;

		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 2);
			break;

		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 4);
			break;
		}
		// Pending state is cleared for every request code, including those passed to the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload. An EXPANDED status expands again, a SAVED status
		// reloads with the 24-hour limit, and any other status does nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264988_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The track being fetched is saved so onCreate can treat the info dialog as involved after
		// recreation.
		if(pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; otherwise the last stored
		// trackInfoScrollY is not written to the bundle.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again each time the activity becomes visible.
		streamMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while one from playTrack is pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed, and the connection
			// result arrives in playerConnection.
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so the next onStart registers it again.
		if(audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		// Refreshes the controls from the service as it was last known, before the new binding
		// completes.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is already saving, so two saves of the same file do
		// not overlap.
		if(playlistExpandable && !Radio264988_PlaylistManager.isSaving(this))
			savePlaylist();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding is reset with serviceBound, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if(currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		// The cached views are dropped so later lookups find them again; the seek bar is only
		// looked up anew by resetSeekBar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means the swatch gave no toolbar color, so the controls keep their background; the
		// text color still goes to applyThemeColor, where -1 selects the theme color.
		if(-1 != color)
		{
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or index 0 when there is no
					// playlist.
					int trackIndex = 0;
					if(playlist != null)
						trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264988");
				}
			} else
			if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else
			if(viewId == R.id.prev)
			{
				// While the service holds this playlist, previous and next are sent to the
				// service; otherwise only the local selection moves and the list redraws.
				if(isPlayingThisPlaylist())
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(viewId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			} else
				if(viewId == R.id.indicator_shuffle)
				{
					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
					// toast naming the new state.
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String message = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(shuffleMode, message);
					} else
						{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String message = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(shuffleMode, message);
						}
				} else
					if(viewId == R.id.indicator_repeat)
					{
						// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to
						// OFF; a missing playlist or mode counts as OFF.
						Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
						switch(repeatMode)
						{
						case OFF:
							Playlist.RepeatMode oneTrackMode = Playlist.RepeatMode.ONE_TRACK;
							String oneTrackMessage = getString(R.string.repeating_current_song);
							setRepeatMode(oneTrackMode, oneTrackMessage);
							break;

						case ONE_TRACK:
							Playlist.RepeatMode allTracksMode = Playlist.RepeatMode.ALL_TRACKS;
							String allTracksMessage = getString(R.string.repeating_all_songs);
							setRepeatMode(allTracksMode, allTracksMessage);
							break;

						case ALL_TRACKS:
							Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
							String offMessage = getString(R.string.repeat_is_off);
							setRepeatMode(offMode, offMessage);
							break;
						}
					}
		}
	}

	private SharedPreferences getSettingsPreferences()
	{
		// This named file holds the shuffle and repeat choices, apart from the per-activity file
		// used for list position.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getSettingsPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// The stored name wins. valueOf throws IllegalArgumentException if the stored text is not
		// a mode name. Without a stored value, the playlist's mode is used, then the service's,
		// then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if(shuffleMode == null)
			if(playlist != null)
				return playlist.shuffleMode;
			else if(audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
	 * stored then. getPreferences(MODE_PRIVATE) is this activity's private file, separate from the
	 * named settings file used for shuffle and repeat.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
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
	 * True whenever the service holds the same logical playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			playing = true;
		return playing;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;
		// The runtime write-settings check exists only from API 23; earlier versions always report
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!Settings.System.canWrite(this))
				canWrite = false;
			else
				canWrite = true;
		} else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
	 * without it. That hides the ringtone menu entry and refuses ringtone type 1.
	 */
	private boolean hasTelephony()
	{
		boolean available = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		if(telephonyManager == null)
			available = true;
		else
			if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				available = true;
		return available;
	}

	/**
	 * Before the menu exists there is no refresh item, so the request is remembered in
	 * progressPending and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshIndicator()
	{
		boolean pending = true;
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else
		{
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshIndicator()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	private void stopBlinking()
	{
		// Forcing the time visible matters because the blinker may have stopped it in the
		// INVISIBLE phase.
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Resets the seek bar to 0 and the time text to "0:00"; the seek bar is looked up here if it
	 * is not cached.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is only written when the
	 * title view cache is empty, and a position of -1 shows as "0:00".
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String time;
				if(position != -1)
					time = TimeFormatter.format(position);
				else
					time = "0:00";
				setCurrentTime(time);
				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing the updater first keeps repeated calls from starting parallel
					// one-second refresh chains.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else
			{
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through static shared state, and only the file name
	 * travels in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.SAVE", null, this, Radio264988_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		Radio264988_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264988");
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// Each entry's item id is the track index and its group id the action: 6 track info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also requires telephony.
		if((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, matching the add(group,
		// index, ...) calls in onCreateItemContextMenu.
		int index = item.getItemId();
		// An id of -1 carries no track and goes straight to the base class.
		if(index != -1)
		{
			switch(item.getGroupId())
			{
			default:
				return super.onContextItemSelected(item);

			// Sound entries check the matching enabled flag again, then take the direct path when
			// settings can be written, or the write-settings request otherwise.
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						setAsSound(1, index);
					else
						requestWriteSettings(1, index);
					return true;
				}
				break;

			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						setAsSound(2, index);
					else
						requestWriteSettings(2, index);
					return true;
				}
				break;

			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						setAsSound(3, index);
					else
						requestWriteSettings(3, index);
					return true;
				}
				break;

			// Storing pendingTrack before showDialog(3) matters because onPrepareDialog reads it
			// to start the fetch.
			case 6:
				if(playlist != null)
					{
					AudioItem track = playlist.getItem(index);
					if(track != null)
					{
						track.type.isLiveStream();
						pendingTrack = track;
						showDialog(3);
					}
					}
				break;

			// A track that cannot be described still produces share text, built from the station
			// name.
			case 4:
				if(shareEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null)
						{
							String shareText = describeTrack(track);
							if(shareText.length() == 0)
							{
								Object formatArgs[] = {
										StationNames.getName(this, stationIndex)
								};
								shareText = getString(R.string.listening_to, formatArgs);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else
						{
							int messageResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					} else
					{
						int messageResId = R.string.error_no_playlist;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			// Group 11 downloads the item and plays it when done: the cache service receives a
			// PendingIntent that starts AudioService with this index, the playlist id and title,
			// and a nested PendingIntent that reloads the saved playlist.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from RequestCodes.next() keep the two
						// PendingIntents distinct, since PendingIntents for the same component and
						// request code can be matched to each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						Intent playIntent = new Intent(
								"com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
								AudioService.class);
						String title = audioItem.title;
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264988_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}
						Intent loadIntent = Radio264988_PlaylistManager.createLoadIntent(this, "Radio264988_playlist.json");
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same download is
						// requested by starting the service with extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264988");
						return true;
					}
				}
				break;

			// Group 19 deletes the cached copy of the track, through the bound service when
			// available or by starting it otherwise.
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			// Group 18 resets the saved progress of the track to 0. If the track is the one the
			// service is on, playback is stopped first. Without a cache service only that stop
			// happens.
			case 18:
				boolean progressReset = false;
				if(audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Group 12 queues a download without auto-play, and only for downloadable items that
			// are not live streams.
			case 12:
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				if(audioCacheService != null) {
					audioCacheService.queueDownload(audioItem.uri);
					return true;
				}
				Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}

			// Group 13 cancels a download and needs the bound cache service; there is no intent
			// fallback.
			case 13:
			{
				if(playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
				break;
			}

			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264988");
				return true;
			}

			// Groups 16 and 17 pause or stop playback only when the chosen track is the service's
			// current track in this playlist.
			case 16:
			{
				boolean isCurrent;
				if(audioService == null || playlist == null)
				{
				break;
				}
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!isCurrent) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}

			case 17:
				boolean isCurrent;
				if(audioService == null || playlist == null)
				{
					break;
				}
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!isCurrent) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			// Each group that breaks out of the switch without acting still reports the item as
			// handled here.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Refreshes the seek bar and time every second while the service plays. It reposts itself on
	 * whichever view exists, so removing callbacks from both views in onStop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// A position of -1 shows as "0:00", and the seek bar receives the value as it
					// is.
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTime(TimeFormatter.format(position));
					} else
					{
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}

	}
;

	/**
	 * Receives the AudioService instance through the binder and then reconciles playlists and
	 * auto-play, since both need a live service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service, and get() returns the instance
			// itself.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// A service paused on this playlist makes the time start blinking at once.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one adopts this activity's list. If it
				// already holds the same logical list, the activity adopts the service's object
				// instead, keeping its position and state.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else
				if(playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A track index from the launch intent takes precedence over auto-playing the
				// first track. As in refreshList, playback starts only if the service is stopped,
				// or paused on another playlist. Both requests are cleared once used.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(autoPlayTrackIndex >= 0)
				{
					if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else
				if(autoPlayFirst)
				{
					if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the bound flag changes; audioService keeps its last value.
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	}
;
	/**
	 * Tracks the audio cache service binding; on connection it selects the cache file and asks to
	 * load this station's cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// selectFile must run before requestLoad, which works on the file chosen here.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264988_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			trackInfoLoader = null;
		}

	}
;
	/**
	 * The time toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space, so nothing
	 * shifts while paused. stopBlinking forces the view back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public final void run()
		{
			if(currentTimeView != null)
			{
				TextView timeView = currentTimeView;
				int visibility;
				if(timeVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				timeView.setVisibility(visibility);
				boolean wasVisible = timeVisible;
				timeVisible = !wasVisible;
			}
		}

	}
);

	/**
	 * Updates the controls from the service's state, position, now-playing text and error
	 * broadcasts, and ignores all of them while the service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playingThis = isPlayingThisPlaylist();
			if(!playingThis)
				return;
			if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE"));
				// The player type extra is read but not used.
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				switch(state)
				{
				default:
					break;

				// Preparing shows the pause button early and resets the time to zero before any
				// position arrives.
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlinking();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					stopBlinking();
					break;

				// Paused keeps the time text blinking until playback resumes or stops.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				// Stopped clears the title unless it already shows the no_track string.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				// The list redraws on every state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else
			if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and goes to the seek bar when there is one; the
				// time text is updated either way.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				} else
				{
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				}
			} else
			if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if(text != null && text.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else
			if(!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// Error broadcasts with a message replace the title; TRACK_CHANGED broadcasts have
				// no effect here.
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}

		public AudioServiceReceiver()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

		public AudioCacheServiceReceiver()
		{
			
		}
	}
	
	/**
	 * Reconciles cache entries for every playlist item with the files on disk and the playback
	 * state, off the main thread. The result says whether anything changed, which onPostExecute
	 * turns into a list redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio264988 activity;

		@Override
		protected final Object doInBackground(Object params[])
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a cache service nothing is checked and the task reports no change.
			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean wifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in as
					// current, so no item here matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if(activity.audioCacheService.isAvailable(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cached entry stays cached only while on wifi and with its file
							// present; otherwise it is unmarked. A DOWNLOADED entry becomes cached
							// under the same test, or is reset to NONE.
							if(cacheItem.cached)
							{
								if(!(wifi && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.markCached(uri, false);
									changed = true;
								}
							} else
							if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(wifi && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.markCached(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries are sent to the queue again only when downloads are
							// allowed, and only for downloadable items that are not live streams.
							if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.queueDownload(item.uri);
							} else
							if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
							{
								// An entry still marked PLAYING or STREAMING that is no longer the
								// service's current item becomes STOPPED.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's entry gets STREAMING, PLAYING or PAUSED from the
						// service; a stopped current item is left as it is.
						if(samePlaylist && isCurrent)
						{
							CacheItem.CacheState cacheState;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							} else
							{
								if(!activity.audioService.isPaused())
									continue;
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, cacheState);
							changed = true;
						}
					}
				} else
				{
					// Without a service, only the file checks run, and playback states are not
					// touched.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.uri;
						if(activity.audioCacheService.isAvailable(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if(cacheItem.cached)
							{
								// A cached entry whose file is still present on wifi needs no
								// change.
								if(wifi && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.audioCacheService.markCached(uri, false);
							} else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if(wifi && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.markCached(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			} else
			if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task never redraws the list, even if it made changes.
			if(isCancelled())
				return;
			if(changed.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

        CacheSyncTask()
		{
		}
	}

	/**
	 * Applies playlists the manager has loaded or expanded, starts an expansion when loading
	 * fails, and stops the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String taskId = intent.getAction();
			if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(taskId))
			{
				boolean handToService = false;
				// Whether the service should take the new list is decided against the old
				// playlist, before it is replaced below.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					handToService = true;
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is taken from the manager's static shared state, not from the
				// broadcast.
				Playlist loadedPlaylist = Radio264988_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Repeat is kept from the list it replaces, OFF if none. Shuffle comes from
					// getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// After a load, the list is saved again right away.
					savePlaylist();
					if(handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else
			if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(taskId))
			{
				// A failed load falls back to building the list by expansion.
				expandPlaylist();
			} else
			if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(taskId))
			{
				// Expansion is handled like a load, without the save, since expandPlaylist already
				// asks the manager to save afterwards.
				boolean handToService = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					handToService = true;
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio264988_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if(handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no expanded list is available.
				stopRefreshIndicator();
			} else
			{
				if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(taskId))
					return;
				if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.ERROR".equals(taskId))
				{
					// The status extra names a PlaylistStatus, and valueOf throws for any other
					// text. Only ERROR_EXPANDING changes anything, by stopping the spinner.
					taskId = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
					if(taskId != null)
					{
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(taskId);
						if(playlistStatus == PlaylistStatus.ERROR_SAVING || playlistStatus == PlaylistStatus.ERROR_LOADING)
							return;
						if(playlistStatus == PlaylistStatus.ERROR_EXPANDING)
							stopRefreshIndicator();
						return;
					}
				}
			}
		}

		public PlaylistManagerReceiver()
		{
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts, and returns without
	 * action for both.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String taskId = intent.getAction();
			if("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(taskId))
				return;
			if("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(taskId))
				return;
		}

		public SetRingtoneReceiver()
		{
		}
	}
}
