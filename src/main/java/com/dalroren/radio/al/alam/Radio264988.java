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
	int stationIndex;
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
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
	private int autoPlayTrackIndex = -1;

	public Radio264988()
		{
		stationIndex = -1;
		}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A web URL
	 * follows after a space. The result is always wrapped in listening_to, and a null item gives
	 * an empty argument.
	 */
	private String describeTrack(AudioItem audioitem)
	{
		String s = "";
		if(audioitem != null)
		{
			s = audioitem.title;
			if(s != null && s.length() > 0)
			{
				String s1 = audioitem.artist;
				String s2 = audioitem.album;
				String s3 = audioitem.year;
				boolean flag = false;
				boolean flag1 = false;
				boolean flag2 = false;
				if(s1 != null && s1.length() > 0)
					flag = true;
				if(s2 != null && s2.length() > 0)
					flag1 = true;
				if(s3 != null && s3.length() > 0)
					flag2 = true;
				if(flag || flag1 || flag2)
				{
					s += " (";
					if(flag)
					{
						s += s1;
						if(flag1)
							s += (", " + s2);
						if(flag2)
							s += (", " + s3);
					}
					else
					if(flag1)
					{
						s += s2;
						if(flag2)
							s += (", " + s3);
					}
					else
					if(flag2)
						s += s3;
					s += ")";
				}
				if(audioitem.isRemote())
				{
					if(s.length() > 0)
						s += " ";
					s += audioitem.uri;
				}
			}
			else
			{
				// Without a title, the uri alone is used.
				s = "";
				String s4 = audioitem.uri;
				if(s4 != null && s4.length() > 0)
					s = audioitem.uri;
			}
		}
		return getString(com.dalroren.radio.al.alam.R.string.listening_to, new Object[] {
			s
		});
	}

	/**
	 * The requested menu type (1 ringtone, 2 notification, 3 alarm) and the track index are stored
	 * before any prompt. The answer arrives later, in onRequestPermissionsResult or a dialog
	 * callback, and those read them back. Every path ends by resetting both to -1 once the request
	 * is served or declined.
	 */
	private void setAsSound(int i, int j)
	{
		pendingRingtoneType = i;
		pendingTrackIndex = j;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showConfirmDialog(getString(com.dalroren.radio.al.alam.R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialoginterface, int k)
					{
						switch(k)
						{
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						// -1 is DialogInterface.BUTTON_POSITIVE. The menu type doubles as the
						// permission request code, so onRequestPermissionsResult receives 1, 2 or
						// 3 and knows which sound to set.
						case -1:
							ActivityCompat.requestPermissions(Radio264988.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRingtoneType);
							break;

						// -2 is BUTTON_NEGATIVE. showConfirmDialog gives both buttons this one
						// listener, so each branch must clear the pending state itself.
						case -2:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}
, new android.content.DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialoginterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				}
);
			else
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, i);
		}
		else
		{
			// Menu types are mapped onto the sound types that setRingtone and getSoundTypeName
			// accept: 1 to 1, 2 to 2 and 3 to 4. These are RingtoneManager's TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM. getSoundTypeName throws for any other value, so a
			// 3 must never be passed through unmapped.
			switch(i)
			{
			case 1:
				setRingtone(j, 1);
				break;

			case 2:
				setRingtone(j, 2);
				break;

			case 3:
				setRingtone(j, 4);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * l is the maximum accepted age of the saved file in milliseconds: 86400000 (24 hours), or 0
	 * from onCreate when the track info dialog was involved.
	 */
	private void loadPlaylist(long l)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.LOAD", null, this, com.dalroren.radio.al.alam.Radio264988_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * This runs from the info task callbacks. The work is posted to the handler, created with the
	 * activity on the main thread, so dialog changes happen there. Progress dialog 3 is removed
	 * first so the two dialogs never overlap. The fields are filled before showDialog(2) because
	 * onPrepareDialog reads them.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streaminfo)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if(handler != null)
			handler.post(new Runnable() {

				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, streaminfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}

			}
);
	}

	/**
	 * Only the stream branch fills the status block. Artist, album and year are always reset to
	 * empty, so onPrepareDialog hides those rows. Empty info is compared by reference, so only the
	 * shared StreamInfo.empty() object counts as no data.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streaminfo)
	{
		String s;
		if(streaminfo != null && streaminfo != StreamInfo.empty())
		{
			String s1 = System.getProperty("line.separator");
			// With a song title the result is the item title, a blank line, then the song, e.g.
			// "Station" + sep + sep + "Song".
			if(streaminfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + s1 + s1 + streaminfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Status 0 reads as offline and any other value as online. Every line but the last
			// (bitrate) ends with the platform line separator.
			s = (new StringBuilder())
				.append(getString(streaminfo.status != 0 ? com.dalroren.radio.al.alam.R.string.metadata_status_online : com.dalroren.radio.al.alam.R.string.metadata_status_offline)).append(s1)
				.append(getString(com.dalroren.radio.al.alam.R.string.metadata_current_listeners, new Object[] {
					Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners)
				})).append(s1)
				.append(getString(com.dalroren.radio.al.alam.R.string.metadata_peak_listeners, new Object[] {
					Integer.valueOf(streaminfo.peakListeners)
				})).append(s1)
				.append(getString(com.dalroren.radio.al.alam.R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(streaminfo.maxListeners)
				})).append(s1)
				.append(getString(com.dalroren.radio.al.alam.R.string.metadata_bitrate, new Object[] {
					Integer.valueOf(streaminfo.bitrate)
				})).toString();
		} else
		{
			trackInfoTitle = item.title;
			s = "";
		}
		trackInfoShoutcast = s;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode is set on both the activity's and the service's playlist objects, which may be
	 * distinct. It is then saved with commit(), a synchronous write.
	 */
	private void setShuffleMode(com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode, String s)
	{
		if(playlist != null)
			playlist.shuffleMode = shufflemode;
		com.dalroren.radio.al.alam.Playlist playlist1 = audioService != null ? audioService.getPlaylist() : null;
		if(playlist1 != null)
			playlist1.shuffleMode = shufflemode;
		SharedPreferences sharedpreferences = getSettingsPreferences();
		if(sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * The service receives repeat through setRepeatMode, not through its playlist field.
	 */
	private void setRepeatMode(com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode, String s)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatmode);
		if(playlist != null)
			playlist.repeatMode = repeatmode;
		SharedPreferences sharedpreferences = getSettingsPreferences();
		if(sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if(s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or an
	 * outside touch goes to the cancel listener instead, so callers must clear pending state in
	 * both.
	 */
	private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
	{
		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Pause shows only when the flag is true and the service plays this playlist; play shows in
	 * every other case.
	 */
	private void updatePlayButtons(boolean flag)
	{
		boolean flag1 = false;
		if(flag && isPlayingThisPlaylist())
			flag1 = true;
		if(playButton == null)
			playButton = (ImageButton)findViewById(com.dalroren.radio.al.alam.R.id.play);
		if(playButton != null)
			if(flag1)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dalroren.radio.al.alam.R.id.pause);
		if(pauseButton != null)
			if(flag1)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise true only if the file
	 * exists at the cache path.
	 */
	private boolean isCachedFileAvailable(String s)
	{
		return audioCacheService != null && s != null && s.length() > 0 && (new File(audioCacheService.getFilePath(s))).exists();
	}

	/**
	 * True for any non-null uri other than lastBadUrl; null is never new.
	 */
	private boolean isNewUrl(String s)
	{
		boolean flag = false;
		if(s != null && !s.equals(lastBadUrl))
			flag = true;
		return flag;
	}

	private void requestWriteSettings(int i, int j)
	{
		pendingRingtoneType = i;
		pendingTrackIndex = j;
		showConfirmDialog(getString(com.dalroren.radio.al.alam.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialoginterface, int k)
			{
				switch(k)
				{
				case -2:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
					
				case -1:
					// This opens the system page where WRITE_SETTINGS is granted for this package.
					// The outcome comes back in onActivityResult with code 50.
					Intent k1 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					k1.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(k1, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}
, new android.content.DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialoginterface)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		}
);
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the primary color from the toolbar theme; if that attribute does not
	 * resolve, the previous primaryColor stays. Since -1 is also opaque white (0xFFFFFFFF), white
	 * cannot be passed as an explicit color.
	 */
	private void applyThemeColor(int i)
	{
		if(i == -1)
		{
			int j = ThemeUtils.getThemeResId(this, com.dalroren.radio.al.alam.R.attr.toolbar_theme);
			if(j != 0)
			{
				i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
				primaryColor = i;
			}
		} else
		{
			primaryColor = i;
		}
		// The accent defaults to the primary color and is overridden only when the toolbar theme
		// resolves.
		accentColor = primaryColor;
		int k = ThemeUtils.getThemeResId(this, com.dalroren.radio.al.alam.R.attr.toolbar_theme);
		if(k != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, k), primaryColor);
		ImageView imageview = (ImageView)findViewById(com.dalroren.radio.al.alam.R.id.play);
		if(imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView)findViewById(com.dalroren.radio.al.alam.R.id.pause);
		if(imageview1 != null)
			imageview1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView)findViewById(com.dalroren.radio.al.alam.R.id.track_title);
		if(textview != null)
			textview.setTextColor(primaryColor);
		TextView textview1 = (TextView)findViewById(com.dalroren.radio.al.alam.R.id.time_current);
		if(textview1 != null)
			textview1.setTextColor(primaryColor);
		ImageView imageview2 = (ImageView)findViewById(com.dalroren.radio.al.alam.R.id.stop);
		if(imageview2 != null)
			imageview2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * i is a playlist index and j a sound type (1, 2 or 4). External storage must be in the
	 * "mounted" state. Live streams cannot become sounds, and type 1 is refused without telephony.
	 * Each refusal is reported by a long toast.
	 */
	private void setRingtone(int i, int j)
	{
		String s = "mounted";
		String s1 = Environment.getExternalStorageState();
		if(s.equals(s1))
		{
			AudioItem audioitem;
			if(playlist != null)
			{
				if(playlist.isValidIndex(i))
					audioitem = playlist.getItem(i);
				else
					audioitem = null;
				if(audioitem != null)
				{
					if(audioitem.type.isLiveStream())
						Toast.makeText(this, getString(com.dalroren.radio.al.alam.R.string.unable_to_set_live_stream, new Object[] {
							getSoundTypeName(j)
						}), Toast.LENGTH_LONG).show();
					else
					if(!hasTelephony() && j == 1)
						Toast.makeText(this, com.dalroren.radio.al.alam.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, com.dalroren.radio.al.alam.SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", j);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, com.dalroren.radio.al.alam.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.dalroren.radio.al.alam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(com.dalroren.radio.al.alam.R.string.unable_to_set_no_external_storage, new Object[] {
				getSoundTypeName(j)
			}), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String s)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.dalroren.radio.al.alam.R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * The index is set on the activity's playlist and the playlist is handed to the service before
	 * the start intent, so TRACK_INDEX refers to the same list. Nothing happens without an adapter
	 * item and a service reference.
	 */
	private void playTrack(int i)
	{
		if(playlist != null)
			playlist.setCurrentIndex(i);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioitem;
		if(adapter != null)
			audioitem = (AudioItem)adapter.getItem(i);
		else
			audioitem = null;
		if(audioitem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				// Player type 3 matches the PLAYER_TYPE extra 3 sent on every play and bind from
				// this screen.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", i);
				startService(intent);
				// Dropping the cached view makes updateNowPlaying refresh the title, because it
				// sets the title only while this reference is null.
				trackTitleView = null;
				if(serviceBound)
				{
					updateNowPlaying();
				} else {
					// serviceBinding stops onStart from issuing a second bind while this one is
					// pending.
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

	}

	private void setTrackTitle(String s)
	{
		statusText = s;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.dalroren.radio.al.alam.R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Only 1, 2 or 4 are accepted; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int i)
	{
		int j = 0;
		switch(i)
		{
		case 4:
			j = com.dalroren.radio.al.alam.R.string.alarm_sound;
			break;
		case 1:
			j = com.dalroren.radio.al.alam.R.string.ringtone;
			break;

		case 2:
			j = com.dalroren.radio.al.alam.R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(i).toString());
		}
		return getString(j);
	}

	/**
	 * This always returns "radio_event".
	 */
	private static String getEventName()
	{
		return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
	}

	/**
	 * The playlist, with its key and modes, is published to the manager before EXPAND is sent. The
	 * manager is also asked to save after expanding, and the spinner starts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.dalroren.radio.al.alam.Radio264988_PlaylistManager.class);
		com.dalroren.radio.al.alam.Playlist.PlaylistExpander builder = new com.dalroren.radio.al.alam.Playlist.PlaylistExpander(this);
		builder.path = "Radio264988/radio_playlist_1041433_437239_264988";
		builder.source = com.dalroren.radio.al.alam.Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio264988_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", com.dalroren.radio.al.alam.R.array.Radio264988_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", com.dalroren.radio.al.alam.R.array.Radio264988_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalroren.radio.al.alam.R.array.Radio264988_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalroren.radio.al.alam.R.array.Radio264988_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * The adapter is created on the first call only; later calls just swap its playlist. The saved
	 * first visible row is then restored and any pending auto-play runs.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.dalroren.radio.al.alam.R.layout.audio_list_row_radio264988));
		} else
		{
			AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
			if(audiolistadapter != null)
				audiolistadapter.setPlaylist(playlist);
		}
		SharedPreferences sharedpreferences = getPreferences(0);
		if(sharedpreferences != null)
		{
			int i = sharedpreferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist. A
				// paused track of this playlist is left to resume. The explicit index is consumed
				// either way.
				if(audioService.isStopped() || audioService.isPaused() && !flag)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else
			{
				if(!autoPlayFirst)
					return;
				boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !flag1)
					playTrack(0);
			}
			// autoPlayFirst is cleared only once both playlist and service exist, so a call before
			// binding leaves the request for onServiceConnected.
			autoPlayFirst = false;
		}
	}

	// Copies the service's position and state onto a freshly loaded playlist and hands it to the service
	private void syncWithService(Playlist playlist1)
	{
		if(audioService != null && playlist1 != null)
		{
			Playlist playlist2 = audioService.getPlaylist();
			if(playlist2 != null)
			{
				Playlist.prepare();
				// If the service's playlist differs in content from the activity's current one,
				// and is not the same playlist as the new one, the method returns at once. The
				// service is then not handed the new list.
				if(!playlist2.matches(playlist))
				{
					if(!playlist2.isSamePlaylist(playlist1))
						return;
					// The service's index is trusted only while it still points at the item the
					// service is playing. Otherwise the playing item is searched in the new list,
					// first as an item and then by uri. Example: the service sits at index 5
					// playing X and the new list holds X at 3, so the new list's index becomes 3.
					// With no match the index is left alone.
					int j = playlist2.getCurrentIndex();
					if(j == -1 || !AudioItem.areSame(playlist2.getItem(j), audioService.getCurrentItem()))
					{
						AudioItem audioitem = audioService.getCurrentItem();
						if(audioitem != null)
						{
							j = playlist1.indexOf(audioitem);
							if(j == -1)
								j = playlist1.indexOfUri(audioitem.uri);
						} else
						{
							j = -1;
						}
					}
					if(playlist1.isValidIndex(j))
						playlist1.setCurrentIndex(j);
				}
				// Whenever the service has a playlist, the new list takes on the service's
				// playback state, even when the contents matched.
				playlist1.playerState = audioService.getState();
			}
			// This is also reached when the service had no playlist; the service then receives
			// this one.
			audioService.setPlaylist(playlist1);
			audioService.playerType = 3;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.dalroren.radio.al.alam.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.dalroren.radio.al.alam.R.string.Radio264988_activity_title);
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
		setContentView(com.dalroren.radio.al.alam.R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent)
	{
		// 50 is the request code used by requestWriteSettings. The permission is checked directly
		// instead of relying on the result code. When it is granted, the stored request resumes
		// through setAsSound, which may still ask for storage permission.
		if(i == 50)
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setAsSound(pendingRingtoneType, pendingTrackIndex);
			} else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		boolean flag1;
		boolean flag2;
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.dalroren.radio.al.alam.R.string.Radio264988_activity_title);
		ViewStub viewstub = (ViewStub)findViewById(com.dalroren.radio.al.alam.R.id.music_controls);
		if(viewstub != null)
		{
			viewstub.setLayoutResource(com.dalroren.radio.al.alam.R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id they have in radio_controls.
			viewstub.setInflatedId(-1);
			if(viewstub.inflate() == null)
				viewstub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(com.dalroren.radio.al.alam.R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dalroren.radio.al.alam.R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(com.dalroren.radio.al.alam.R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(com.dalroren.radio.al.alam.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(bundle != null)
		{
			// A restore that was showing track info, or was still fetching it, later forces a
			// playlist load with a zero age instead of 24 hours.
			flag2 = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag2;
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
				flag2 = true;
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
			flag2 = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			flag1 = intent.getBooleanExtra("fromNotification", false);
		} else
		{
			flag1 = false;
		}
		// Auto-play of the first track applies only to a fresh launch that did not come from the
		// notification.
		autoPlayFirst = bundle == null && !flag1;
		// While the manager is already loading, no new load starts. On a fresh launch only the
		// expandable flags are recomputed, and the spinner resumes if an expansion is running.
		if(!Radio264988_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.dalroren.radio.al.alam.R.array.Radio264988_track_types, com.dalroren.radio.al.alam.R.array.Radio264988_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), passed as the maximum age of the
				// saved playlist file.
				loadPlaylist(!showingTrackInfo && !flag2 ? 86400000L : 0L);
			} else
			{
				// A non-expandable playlist is built directly from the four resource arrays, with
				// repeat forced OFF, and is shown without the manager service.
				com.dalroren.radio.al.alam.Playlist.PlaylistExpander builder = new com.dalroren.radio.al.alam.Playlist.PlaylistExpander(this);
				builder.path = "Radio264988/radio_playlist_1041433_437239_264988";
				com.dalroren.radio.al.alam.Playlist.PlaylistExpander builder1 = builder.fromResources(this, com.dalroren.radio.al.alam.R.array.Radio264988_track_files, com.dalroren.radio.al.alam.R.array.Radio264988_track_titles, com.dalroren.radio.al.alam.R.array.Radio264988_track_descriptions, com.dalroren.radio.al.alam.R.array.Radio264988_track_types);
				builder1.source = com.dalroren.radio.al.alam.Playlist.PlaylistSource.AUTOMATIC;
				builder1.shuffleMode = getShuffleMode();
				builder1.repeatMode = com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
				builder1.id = getClass().getName();
				playlist = builder1.build();
				refreshList();
			}
		} else
		{
			if(bundle == null)
			{
				boolean flag4 = Playlist.isExpandable(this, com.dalroren.radio.al.alam.R.array.Radio264988_track_types, com.dalroren.radio.al.alam.R.array.Radio264988_track_files);
				playlistExpandable = flag4;
				refreshNeeded = flag4;
			}
			if(Radio264988_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dalroren.radio.al.alam.R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i)
	{
		switch(i)
		{
		default:
			return super.onCreateDialog(i);

		case 2:
			// The inflated view is kept because onPrepareDialog fills it on every show and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(com.dalroren.radio.al.alam.R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(com.dalroren.radio.al.alam.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

				public final void onClick(DialogInterface dialoginterface, int k)
				{
				// Once the flag is cleared, the saved state no longer records the dialog as open.
				showingTrackInfo = false;
				}

			}
).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;
				}

			}
).create();

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(com.dalroren.radio.al.alam.R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

				// Cancelling the spinner cancels the running fetch and drops the pending track, so
				// a restore will not restart it.
				public final void onCancel(DialogInterface dialoginterface)
				{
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
			return progressdialog;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.dalroren.radio.al.alam.R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem menuitem = menu.findItem(com.dalroren.radio.al.alam.R.id.share);
			if(menuitem != null)
			{
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps Share in the toolbar.
				menuitem.setShowAsAction(2);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(2);
					menuitem.setIcon(com.dalroren.radio.al.alam.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.dalroren.radio.al.alam.R.id.share);
		}
		// refreshItem is kept only when the refresh action exists. A refresh that started before
		// the menu was built starts its indicator here.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(com.dalroren.radio.al.alam.R.id.refresh);
			if(progressPending)
				startRefreshIndicator();
		} else
		{
			refreshItem = null;
			menu.removeItem(com.dalroren.radio.al.alam.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dalroren.radio.al.alam.R.id.contentAdLayout));
	}

	/**
	 * The info fetch is cancelled so its callback cannot open a dialog on a destroyed activity.
	 */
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
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean flag2;
		switch(menuitem.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, com.dalroren.radio.al.alam.R.string.no_current_track, Toast.LENGTH_LONG).show();
			flag2 = true;
			break;

		// The list position is saved before expanding so refreshList can scroll back to it when
		// the expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264988");
			flag2 = true;
			break;

		case R.id.repeat_mode_all:
			flag2 = false;
			if(playlist != null)
			{
				setRepeatMode(com.dalroren.radio.al.alam.Playlist.RepeatMode.ALL_TRACKS, null);
				flag2 = true;
			}
			break;

		case R.id.repeat_mode_off:
			flag2 = false;
			if(playlist != null)
			{
				setRepeatMode(com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF, null);
				flag2 = true;
			}
			break;

		case R.id.repeat_mode_single:
			flag2 = false;
			if(playlist != null)
			{
				setRepeatMode(com.dalroren.radio.al.alam.Playlist.RepeatMode.ONE_TRACK, null);
				flag2 = true;
			}
			break;

		case R.id.share:
		{
			// An active service's text takes precedence, with any web URL appended after a space.
			// Otherwise the playlist's current item is described. If both give nothing, the
			// station name for stationIndex is used.
			String s2 = "";
			if(audioService != null && audioService.hasTrack())
			{
				String s3 = audioService.getNowPlayingText();
				if(s3 != null && s3.length() > 0 && !s3.equals(getString(com.dalroren.radio.al.alam.R.string.no_track)))
					s2 = getString(com.dalroren.radio.al.alam.R.string.listening_to, new Object[] {
						s3
					});
				AudioItem audioitem2 = audioService.getCurrentItem();
				if(audioitem2 != null && audioitem2.isRemote())
				{
					if(s2.length() > 0)
						s2 = (new StringBuilder()).append(s2).append(" ").toString();
					s2 = (new StringBuilder()).append(s2).append(audioitem2.uri).toString();
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				s2 = describeTrack(playlist.getCurrentItem());
			}
			if(s2.length() == 0)
				s2 = getString(com.dalroren.radio.al.alam.R.string.listening_to, new Object[] {
					StationNames.getName(this, stationIndex)
				});
			Intent intent1 = new Intent("android.intent.action.SEND");
			intent1.setType("text/plain");
			intent1.putExtra("android.intent.extra.TEXT", s2);
			startActivity(intent1);
			flag2 = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(com.dalroren.radio.al.alam.Playlist.ShuffleMode.SEQUENTIAL, null);
			flag2 = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(com.dalroren.radio.al.alam.Playlist.ShuffleMode.SHUFFLE, null);
			flag2 = false;
			break;

		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			flag2 = true;
			break;

		default:
			flag2 = false;
			break;
		}
		if(!flag2)
			return super.onOptionsItemSelected(menuitem);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		switch(i)
		{
		case 2:
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textview = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.title_text);
				if(textview != null)
				{
					String s;
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						s = trackInfoTitle;
					else
						s = getString(com.dalroren.radio.al.alam.R.string.track_has_no_title);
					textview.setText(s);
				}
				View view = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.artist_heading);
				View view1 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.artist_line);
				TextView textview1 = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(view1 != null)
						view1.setVisibility(View.VISIBLE);
					if(textview1 != null)
					{
						textview1.setText(trackInfoArtist);
						textview1.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(view != null)
						view.setVisibility(View.GONE);
					if(view1 != null)
						view1.setVisibility(View.GONE);
					if(textview1 != null)
						textview1.setVisibility(View.GONE);
				}
				View view2 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.album_heading);
				View view3 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.album_line);
				TextView textview2 = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(view2 != null)
						view2.setVisibility(View.VISIBLE);
					if(view3 != null)
						view3.setVisibility(View.VISIBLE);
					if(textview2 != null)
					{
						textview2.setText(trackInfoAlbum);
						textview2.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(view2 != null)
						view2.setVisibility(View.GONE);
					if(view3 != null)
						view3.setVisibility(View.GONE);
					if(textview2 != null)
						textview2.setVisibility(View.GONE);
				}
				View view4 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.year_heading);
				View view5 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.year_line);
				TextView textview3 = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(view4 != null)
						view4.setVisibility(View.VISIBLE);
					if(view5 != null)
						view5.setVisibility(View.VISIBLE);
					if(textview3 != null)
					{
						textview3.setText(trackInfoYear);
						textview3.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(view4 != null)
						view4.setVisibility(View.GONE);
					if(view5 != null)
						view5.setVisibility(View.GONE);
					if(textview3 != null)
						textview3.setVisibility(View.GONE);
				}
				View view6 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.shoutcast_heading);
				View view7 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.shoutcast_line);
				TextView textview4 = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(view6 != null)
						view6.setVisibility(View.VISIBLE);
					if(view7 != null)
						view7.setVisibility(View.VISIBLE);
					if(textview4 != null)
					{
						textview4.setText(trackInfoShoutcast);
						textview4.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(view6 != null)
						view6.setVisibility(View.GONE);
					if(view7 != null)
						view7.setVisibility(View.GONE);
					if(textview4 != null)
						textview4.setVisibility(View.GONE);
				}
				final View v = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.description_heading);
				View view9 = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.description_line);
				TextView textview5 = (TextView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(view9 != null)
						view9.setVisibility(View.VISIBLE);
					if(textview5 != null)
					{
						textview5.setText(trackInfoDescription);
						textview5.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.scrollview);
						// The scroll offset is applied via post, after layout, because scrolling
						// an unmeasured ScrollView has no effect.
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
					if(v != null)
						v.setVisibility(View.GONE);
					if(view9 != null)
						view9.setVisibility(View.GONE);
					if(textview5 != null)
						textview5.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Dialog 3 is the progress dialog, and preparing it is what starts the fetch for
			// pendingTrack.
			final AudioItem item = pendingTrack;
			// Without a pending track there is nothing to fetch. The removal is posted so it runs
			// after the framework finishes preparing and showing the dialog.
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
				// A live stream URL equal to lastBadUrl is not queried again; the dialog opens at
				// once with empty stream info.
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
					StreamInfoTask streaminfotask = new StreamInfoTask(callback);
					trackInfoTask = streaminfotask;
					streaminfotask.execute(new String[] {
						item.uri
					});
				} else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			} else
			{
				pendingTrack = item;
				TrackInfoListener callback1 = new TrackInfoListener() {

					@Override
					public final void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(item, StreamInfo.empty());
					}

				}
;
				if(item.isAsset())
				{
					AssetInfoTask assetinfotask = new AssetInfoTask(callback1);
					trackInfoTask = assetinfotask;
					try
					{
						String s1 = item.uri;
						String s5;
						// The asset path is the audio folder joined to the uri. For example,
						// "audio" and "a.mp3" give "audio/a.mp3". A null or empty folder means the
						// uri is used alone.
						if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							s5 = (new StringBuilder()).append(playlist.folder).append("/").append(s1).toString();
						else
							s5 = s1;
						assetinfotask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(s5)
						});
					}
					catch(IOException ioexception)
					{
						// An asset that cannot be opened still yields the dialog, with empty info.
						// The task and pending track are cleared first so onSaveInstanceState does
						// not store a fetch that has ended.
						ioexception.printStackTrace();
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
					RemoteInfoTask remoteinfotask = new RemoteInfoTask(callback1);
					trackInfoTask = remoteinfotask;
					remoteinfotask.execute(new String[] {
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
	public void onRequestPermissionsResult(int i, String as[], int ai[])
	{
		// The request code is the menu type chosen in setAsSound, translated the same way as
		// there, so 3 becomes alarm type 4. An empty result array means the request was
		// interrupted and counts as a denial.
		switch(i)
		{
		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;

		case 1:
			if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 1);
			break;

		case 2:
			if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 2);
			break;

		case 3:
			if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, 4);
			break;
		}
		// Pending state is cleared for every request code, including those passed on to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen, an expandable playlist follows the manager's last status:
		// EXPANDED re-expands, and SAVED reloads with a 24 hour limit. Any other status does
		// nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playliststatus = Radio264988_PlaylistManager.readStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if(playliststatus == PlaylistStatus.SAVED)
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
		// Set while a configuration change retains the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read only while the dialog is open. Otherwise the key is not written and
		// onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(com.dalroren.radio.al.alam.R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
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
		streamMode = PodcastPreferences.getPlayerType(this);
		// 1 is Context.BIND_AUTO_CREATE. serviceBinding prevents a second bind while one from
		// playTrack is pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, 1);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if(playlistExpandable && !Radio264988_PlaylistManager.isSaving(this))
			savePlaylist();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j)
	{
		// -1 means no toolbar color. The controls background is left unchanged, but the text and
		// icon colors are still applied.
		if(-1 != i)
		{
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout)findViewById(com.dalroren.radio.al.alam.R.id.music_controls);
			if(linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(j);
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
			int i = view.getId();
			if(i == com.dalroren.radio.al.alam.R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int k = 0;
					if(playlist != null)
						k = playlist.getCurrentIndex();
					intent1.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", k);
					intent1.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent1);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264988");
				}
			} else
			if(i == com.dalroren.radio.al.alam.R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if(i == com.dalroren.radio.al.alam.R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent3);
				}
			} else
			if(i == com.dalroren.radio.al.alam.R.id.prev)
			{
				// When the service is not on this playlist, prev and next only move the activity's
				// index and redraw the list; nothing plays.
				if(isPlayingThisPlaylist())
				{
					Intent intent2 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent2);
				} else
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, com.dalroren.radio.al.alam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(i == com.dalroren.radio.al.alam.R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent1 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent1);
				} else
				if(playlist != null)
				{
					playlist.advance(com.dalroren.radio.al.alam.Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					{
					Toast.makeText(this, com.dalroren.radio.al.alam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			} else
				if(i == com.dalroren.radio.al.alam.R.id.indicator_shuffle)
				{
					if(getShuffleMode() == com.dalroren.radio.al.alam.Playlist.ShuffleMode.SEQUENTIAL)
					{
						com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode1 = com.dalroren.radio.al.alam.Playlist.ShuffleMode.SHUFFLE;
						String s2 = getString(com.dalroren.radio.al.alam.R.string.audio_shuffle_is_on);
						setShuffleMode(shufflemode1, s2);
					} else
						{
						com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode = com.dalroren.radio.al.alam.Playlist.ShuffleMode.SEQUENTIAL;
						String s1 = getString(com.dalroren.radio.al.alam.R.string.audio_shuffle_is_off);
						setShuffleMode(shufflemode, s1);
						}
				} else
					if(i == com.dalroren.radio.al.alam.R.id.indicator_repeat)
					{
						com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
						switch(repeatmode)
						{
						case OFF:
							com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode2 = com.dalroren.radio.al.alam.Playlist.RepeatMode.ONE_TRACK;
							String s3 = getString(com.dalroren.radio.al.alam.R.string.repeating_current_song);
							setRepeatMode(repeatmode2, s3);
							break;

						case ONE_TRACK:
							com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode1 = com.dalroren.radio.al.alam.Playlist.RepeatMode.ALL_TRACKS;
							String s4 = getString(com.dalroren.radio.al.alam.R.string.repeating_all_songs);
							setRepeatMode(repeatmode1, s4);
							break;

						case ALL_TRACKS:
							com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode3 = com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
							String s5 = getString(com.dalroren.radio.al.alam.R.string.repeat_is_off);
							setRepeatMode(repeatmode3, s5);
							break;
						}
					}
		}
	}

	private SharedPreferences getSettingsPreferences()
	{
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", 0);
	}

	private com.dalroren.radio.al.alam.Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sharedpreferences = getSettingsPreferences();
		String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
		com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode = s != null ? com.dalroren.radio.al.alam.Playlist.ShuffleMode.valueOf(s) : null;
		if(shufflemode == null)
			if(playlist != null)
				return playlist.shuffleMode;
			else if(audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		return shufflemode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
	 * stored then. getPreferences(0) is this activity's private file, separate from the named
	 * settings file used for shuffle and repeat.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(i == -1)
				i = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null)
			{
				android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", i);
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
	 * Uses isSamePlaylist, not object identity, and is false if either side is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean flag = false;
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			flag = true;
		return flag;
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Below that no runtime grant is needed, so
	 * true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean flag;
		if(Build.VERSION.SDK_INT >= 23)
		{
			if(!Settings.System.canWrite(this))
				flag = false;
			else
				flag = true;
		} else
		{
			flag = true;
		}
		return flag;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only phone type 0 (PHONE_TYPE_NONE)
	 * reports a device without it. That hides the ringtone menu entry and refuses ringtone type 1.
	 */
	private boolean hasTelephony()
	{
		boolean flag = false;
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
		if(telephonymanager == null)
			flag = true;
		else
			if(telephonymanager.getPhoneType() != 0)
				flag = true;
		return flag;
	}

	/**
	 * With no menu item yet, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu. With an item it is applied at once and the flag cleared.
	 */
	private void startRefreshIndicator()
	{
		boolean flag = true;
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			flag = false;
		} else
		{
			flag = true;
		}
		progressPending = flag;
	}

	private void stopRefreshIndicator()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	private void stopBlinking()
	{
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

	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(com.dalroren.radio.al.alam.R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * This acts only when the service holds this playlist. While playing, it schedules
	 * progressUpdater one second ahead, and the runnable then reschedules itself.
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int i = audioService.getPosition();
				String s;
				if(i != -1)
					s = TimeFormatter.format(i);
				else
					s = "0:00";
				setCurrentTime(s);
				if(audioService.isPlaying() && currentTimeView != null)
				{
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
	 * The playlist is published to the manager before SAVE is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.action.SAVE", null, this, com.dalroren.radio.al.alam.Radio264988_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264988_playlist.json");
		Radio264988_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int i)
	{
		if(i < 0) {
			return;
		}
		playTrack(i);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264988");
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int index)
	{
		// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. The ringtone
		// entry also requires telephony.
		if((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				contextmenu.setHeaderTitle(item.title);
				contextmenu.add(6, index, 0, com.dalroren.radio.al.alam.R.string.audio_context_menu_track_info);
			} else
			{
				contextmenu.setHeaderTitle(com.dalroren.radio.al.alam.R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
				contextmenu.add(1, index, 0, com.dalroren.radio.al.alam.R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextmenu.add(2, index, 0, com.dalroren.radio.al.alam.R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextmenu.add(3, index, 0, com.dalroren.radio.al.alam.R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				contextmenu.add(4, index, 0, com.dalroren.radio.al.alam.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, matching the add(group,
		// index, ...) calls in onCreateItemContextMenu.
		int index = item.getItemId();
		if(index != -1)
		{
			switch(item.getGroupId())
			{
			default:
				return super.onContextItemSelected(item);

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

			case 6:
				if(playlist != null)
					{
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null)
					{
						item1.type.isLiveStream();
						pendingTrack = item1;
						showDialog(3);
					}
					}
				break;

			case 4:
				if(shareEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioitem3 = playlist.getItem(index);
						if(audioitem3 != null)
						{
							String s1 = describeTrack(audioitem3);
							if(s1.length() == 0)
							{
								Object aobj[] = {
										StationNames.getName(this, stationIndex)
								};
								s1 = getString(com.dalroren.radio.al.alam.R.string.listening_to, aobj);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s1);
						} else
						{
							int i = com.dalroren.radio.al.alam.R.string.error_could_not_get_selected_item;
							Toast.makeText(this, i, Toast.LENGTH_LONG).show();
						}
					} else
					{
						int j = com.dalroren.radio.al.alam.R.string.error_no_playlist;
						Toast.makeText(this, j, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code. PendingIntents whose
						// request codes and intents differ only in extras are treated as the same
						// one and keep the old extras.
						int i = RequestCodes.next();
						Playlist playlist1 = playlist;
						Intent intent1 = new Intent(
								"com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
								com.dalroren.radio.al.alam.AudioService.class);
						String s1 = audioItem.title;
						intent1.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						intent1.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (playlist1 != null) {
							intent1.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist1.id);
						}
						intent1.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264988_PlaylistManager.getActionPrefix());
						if (s1 != null && !s1.isEmpty()) {
							intent1.putExtra("com.dalroren.radio.al.alam.extra.TITLE", s1);
						}
						Intent intent2 = Radio264988_PlaylistManager.createLoadIntent(this, "Radio264988_playlist.json");
						intent1.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
						PendingIntent pendingintent = PendingIntent.getService(this, i, intent1, 0);
						if (pendingintent == null) {
							Toast.makeText(this, com.dalroren.radio.al.alam.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service gets the download directly. Otherwise the same uri
						// and autoplay PendingIntent travel in an intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingintent);
						} else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), com.dalroren.radio.al.alam.AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingintent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264988");
						return true;
					}
				}
				break;

			case 19:
				if(playlist != null) {
					AudioItem audioItem1 = playlist.getItem(index);
					if (audioItem1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem1.uri);
							return true;
						}
						Intent intent4 = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
								null, getApplicationContext(), com.dalroren.radio.al.alam.AudioCacheService.class);
						intent4.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem1.uri);
						startService(intent4);
						return true;
					}
				}
				break;

			case 18:
				boolean flag2 = false;
				if(audioService != null && playlist != null) {
					// This resets the stored position to 0. When the track is the service's
					// current one in this playlist, the service's own position is reset too.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						flag2 = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						flag2 = true;
					}
					if (flag2) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 12:
			{
				if(playlist == null)
					break;
				AudioItem audioitem1 = playlist.getItem(index);
				if(audioitem1 == null || !audioitem1.isDownloadable() || audioitem1.type.isLiveStream())
					break;
				if(audioCacheService != null) {
					audioCacheService.queueDownload(audioitem1.uri);
					return true;
				}
				Intent intent3 = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dalroren.radio.al.alam.AudioCacheService.class);
				intent3.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioitem1.uri);
				intent3.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
				startService(intent3);
				return true;
			}

			case 13:
			{
				if(playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem audioitem = playlist.getItem(index);
				if(audioitem != null)
				{
					audioCacheService.cancelDownload(audioitem.uri);
					return true;
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264988");
				return true;
			}

			case 16:
			{
				boolean flag1;
				if(audioService == null || playlist == null)
				{
				break;
				}
				// Pause and stop apply only to the service's current track of this playlist; any
				// other index falls through.
				flag1 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!flag1) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent1);
				return true;
			}

			case 17:
				boolean flag;
				if(audioService == null || playlist == null)
				{
					break;
				}
				flag = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!flag) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * This ticks once per second while the service reports playing and stops rescheduling
	 * otherwise. Position -1 means unknown and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int i = audioService.getPosition();
					if(i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter.format(i));
					} else
					{
						seekBar.setProgress(i);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					int j = audioService.getPosition();
					if(j != -1)
					{
						setCurrentTime(TimeFormatter.format(j));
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

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Binding completes asynchronously, and this is the first point where audioService is set.
		// A missing or empty service playlist is replaced by the activity's. If the service
		// already holds the same playlist, the activity adopts the service's object, so both share
		// one index and state.
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if(playlist != null && audioService != null)
			{
				com.dalroren.radio.al.alam.Playlist playlist1 = audioService.getPlaylist();
				if(playlist1 == null || playlist1.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else
				if(playlist.isSamePlaylist(playlist1))
				{
					playlist = playlist1;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					com.dalroren.radio.al.alam.AudioListAdapter audiolistadapter = (com.dalroren.radio.al.alam.AudioListAdapter)recyclerView.getAdapter();
					if(audiolistadapter != null)
						audiolistadapter.setPlaylist(playlist1);
				}
				// A track index from the launch intent takes precedence over auto-playing the
				// first track. As in refreshList, playback starts only if the service is stopped,
				// or paused on another playlist. Both requests are cleared once used.
				boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				if(autoPlayTrackIndex >= 0)
				{
					if(audioService.isStopped() || audioService.isPaused() && !flag)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else
				if(autoPlayFirst)
				{
					if(audioService.isStopped() || audioService.isPaused() && !flag)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentname)
		{
			// Only the flag is reset here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	}
;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
			cacheServiceBound = true;
			// "audio_cache.dat" is selected before "Radio264988_cache.dat" is requested, in that
			// order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264988_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentname)
		{
			cacheServiceBound = false;
			trackInfoLoader = null;
		}

	}
;
	/**
	 * The time toggles between 0 (VISIBLE) and 4 (INVISIBLE). INVISIBLE keeps the layout space, so
	 * nothing shifts while paused. stopBlinking forces the view back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public final void run()
		{
			if(currentTimeView != null)
			{
				TextView textview = currentTimeView;
				int i;
				if(timeVisible)
					i = 0;
				else
					i = 4;
				textview.setVisibility(i);
				boolean flag = timeVisible;
				timeVisible = !flag;
			}
		}

	}
);

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s = intent.getAction();
			// Broadcasts are ignored entirely, errors included, unless the service holds this
			// activity's playlist.
			boolean flag = isPlayingThisPlaylist();
			if(!flag)
				return;
			if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(s))
			{
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE"));
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				switch(playbackstate)
				{
				default:
					break;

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

				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows no_track.
					if(statusText != null && !statusText.equals(getString(com.dalroren.radio.al.alam.R.string.no_track)))
						setTrackTitle("");
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else
			if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(s))
			{
				if(seekBar != null)
				{
					int j = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(j);
					String s3 = TimeFormatter.format(j);
					setCurrentTime(s3);
				} else
				{
					int k = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					String s2 = TimeFormatter.format(k);
					setCurrentTime(s2);
				}
			} else
			if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
			{
				String s4 = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, non-empty text is blanked unless the
				// title already shows no_track.
				if(s4 != null && s4.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(com.dalroren.radio.al.alam.R.string.no_track)))
						s4 = "";
				} else
				{
					s4 = getString(com.dalroren.radio.al.alam.R.string.no_track);
				}
				setTrackTitle(s4);
			} else
			if(!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(s) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(s))
			{
				String s5 = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if(s5 != null)
				{
					String s6 = s5;
					setTrackTitle(s6);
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
	 * For every playlist item, this reconciles cache states with the files on disk and with the
	 * service's current track. It runs off the main thread and reads the activity's fields
	 * directly. It returns true when anything changed, so onPostExecute can refresh the list.
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio264988 activity;

		@Override
		protected final Object doInBackground(Object aobj[])
		{
			Playlist playlist1 = activity.playlist;
			boolean flag6 = false;
			if(playlist1 != null && activity.audioCacheService != null)
			{
				boolean flag = NetworkState.isWifi();
				boolean flag1 = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean flag7 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is matched against
					// AudioItem.empty() instead of a current item.
					AudioItem audioitem3 = flag7 ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i1 = activity.playlist.size();
					for(int l = 0; l < i1 && !isCancelled(); l++)
					{
						AudioItem audioitem4 = activity.playlist.getItem(l);
						if(audioitem4 == null)
							continue;
						String s6 = audioitem4.uri;
						boolean flag8 = audioitem4.isSameAs(audioitem3);
						if(activity.audioCacheService.isAvailable(s6))
						{
							CacheItem cacheitem1 = activity.audioCacheService.getItem(s6);
							if(cacheitem1.cached)
							{
								// A cached entry is unmarked when the cache cannot be read or its
								// file is gone.
								if(!(flag && activity.isCachedFileAvailable(cacheitem1.fileName)))
								{
									activity.audioCacheService.markCached(s6, false);
									flag6 = true;
								}
							} else
							if(cacheitem1.state == com.dalroren.radio.al.alam.CacheItem.CacheState.DOWNLOADED)
							{
								// An unmarked DOWNLOADED entry becomes cached if its file exists;
								// otherwise it is reset to NONE.
								if(flag && activity.isCachedFileAvailable(cacheitem1.fileName))
									activity.audioCacheService.markCached(s6, true);
								else
									activity.audioCacheService.setItemStatus(s6, com.dalroren.radio.al.alam.CacheItem.CacheState.NONE);
								flag6 = true;
							}
							com.dalroren.radio.al.alam.CacheItem.CacheState cachestate = cacheitem1.state;
							// Queued downloads are resubmitted only when downloading is allowed
							// and the item is downloadable and not live. An entry left in PLAYING
							// or STREAMING that is not the current item of this playlist drops to
							// STOPPED.
							if(flag1 && cachestate == com.dalroren.radio.al.alam.CacheItem.CacheState.QUEUED)
							{
								if(audioitem4.isDownloadable() && !audioitem4.type.isLiveStream())
									activity.audioCacheService.queueDownload(audioitem4.uri);
							} else
							if((cachestate == com.dalroren.radio.al.alam.CacheItem.CacheState.PLAYING || cachestate == com.dalroren.radio.al.alam.CacheItem.CacheState.STREAMING) && (!flag7 || !flag8))
							{
								activity.audioCacheService.setItemStatus(s6, com.dalroren.radio.al.alam.CacheItem.CacheState.STOPPED);
								flag6 = true;
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service. A
						// service that is neither playing nor paused leaves it untouched.
						if(flag7 && flag8)
						{
							com.dalroren.radio.al.alam.CacheItem.CacheState cachestate1;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									cachestate1 = com.dalroren.radio.al.alam.CacheItem.CacheState.STREAMING;
								else
									cachestate1 = com.dalroren.radio.al.alam.CacheItem.CacheState.PLAYING;
							} else
							{
								if(!activity.audioService.isPaused())
									continue;
								cachestate1 = com.dalroren.radio.al.alam.CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(s6, cachestate1);
							flag6 = true;
						}
					}
				} else
				{
					// Without a service only the file checks run; playback states are not touched.
					int k1 = activity.playlist.size();
					for(int j1 = 0; j1 < k1 && !isCancelled(); j1++)
					{
						AudioItem audioitem5 = activity.playlist.getItem(j1);
						if(audioitem5 == null)
							continue;
						String s = audioitem5.uri;
						if(activity.audioCacheService.isAvailable(s))
						{
							CacheItem cacheitem = activity.audioCacheService.getItem(s);
							if(cacheitem.cached)
							{
								if(flag && activity.isCachedFileAvailable(cacheitem.fileName))
									continue;
								activity.audioCacheService.markCached(s, false);
							} else
							{
								if(cacheitem.state != com.dalroren.radio.al.alam.CacheItem.CacheState.DOWNLOADED)
									continue;
								if(flag && activity.isCachedFileAvailable(cacheitem.fileName))
									activity.audioCacheService.markCached(s, true);
								else
									activity.audioCacheService.setItemStatus(s, com.dalroren.radio.al.alam.CacheItem.CacheState.NONE);
							}
							flag6 = true;
						}
					}
				}
			} else
			if(activity.playlist != null)
			{
				AudioCacheService audiocacheservice = activity.audioCacheService;
			}
			return Boolean.valueOf(flag6);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean boolean1 = (Boolean)obj;
			// A cancelled task never touches the adapter.
			if(isCancelled())
				return;
			if(boolean1.booleanValue() && activity.recyclerView != null)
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String taskId = intent.getAction();
			if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(taskId))
			{
				// Whether to hand the list to the service is decided against the old playlist,
				// before the field is replaced. It is true when the service has no playlist or
				// holds the same one.
				boolean flag2 = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					flag2 = true;
				com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode1 = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
				com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode1 = getShuffleMode();
				Playlist playlist1 = Radio264988_PlaylistManager.getCurrentPlaylist();
				if(playlist1 != null)
				{
					playlist = playlist1;
					// Repeat is kept from the list it replaces, OFF if none. Shuffle comes from
					// getShuffleMode.
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncWithService(playlist);
					refreshList();
					// The loaded list is written back after syncing with the service.
					savePlaylist();
					if(flag2)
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
				// A failed load falls back to expanding from the resource arrays, which also
				// starts the refresh indicator.
				expandPlaylist();
			} else
			if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(taskId))
			{
				boolean flag1 = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					flag1 = true;
				com.dalroren.radio.al.alam.Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : com.dalroren.radio.al.alam.Playlist.RepeatMode.OFF;
				com.dalroren.radio.al.alam.Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist playlist3 = Radio264988_PlaylistManager.getCurrentPlaylist();
				if(playlist3 != null)
				{
					playlist = playlist3;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// Unlike a load, an expansion is not saved here; expandPlaylist already asked
					// the manager to save after expanding.
					syncWithService(playlist);
					refreshList();
					if(flag1)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshIndicator();
			} else
			{
				if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(taskId))
					return;
				if("com.dalroren.radio.al.alam.Radio264988.PlaylistManager.broadcast.ERROR".equals(taskId))
				{
					taskId = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
					if(taskId != null)
					{
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus. Only an expansion error stops the spinner; load and save
						// errors are ignored.
						PlaylistStatus playliststatus = PlaylistStatus.valueOf(taskId);
						if(playliststatus == PlaylistStatus.ERROR_SAVING || playliststatus == PlaylistStatus.ERROR_LOADING)
							return;
						if(playliststatus == PlaylistStatus.ERROR_EXPANDING)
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
