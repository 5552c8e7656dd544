/*
 * Shows a fixed list of radio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, with play, pause and stop buttons, a time display and a per-track info dialog. The
 * playlist is built straight from resource arrays, or, when expandable, loaded, expanded and saved
 * by the Radio264106_PlaylistManager service, which answers with local broadcasts;
 * PlaylistManagerReceiver then swaps in the new list and pushes it to the service and the adapter.
 * onStart binds the audio service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so service callbacks and broadcasts reach the activity only
 * between those two calls. Context-menu actions run a write-settings and storage-permission chain
 * before setting a track as ringtone, notification or alarm sound, and also share, play, queue or
 * cache tracks. Shuffle and repeat modes are written to the local playlist, the service and shared
 * preferences together.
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
import java.util.Map;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu callback, so the adapter is built with this activity passed in for all three
 * roles.
 */
public class Radio264106 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog; DIALOG_WAIT is shown first, and its preparation starts the lookup that
	 * later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT = 3;
	/**
	 * Used as the path of the playlists built here from resource arrays, both in onCreate and in
	 * expandPlaylist, so both builders point at the same folder.
	 */
	private final static String PLAYLIST_FOLDER = "Radio264106/radio_playlist_1041433_437239_264106";
	/**
	 * Passed to StationNames.getName to build the share text when no track text is available;
	 * nothing in this class assigns it after construction.
	 */
	int stationIndex = -1;
	/**
	 * A set-as request parked while a permission dialog or the system settings screen is open: 1
	 * ringtone, 2 notification, 3 alarm, the same codes as the context-menu groups; -1 means
	 * nothing is pending.
	 */
	private int pendingRequest = -1;
	/**
	 * Track index that goes with pendingRequest; both are set together and cleared together to -1
	 * once the request is carried out, refused or cancelled.
	 */
	private int pendingTrack = -1;
	private int toolbarColor;
	private TrackInfoLoader trackInfoLoader;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept so showToast can change the text of one Toast and show it again, so quick toggles
	 * replace the message on screen rather than stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Runs a set-as request once WRITE_EXTERNAL_STORAGE is granted. The request and track are
	 * parked first, because without the permission the method only asks for it and returns;
	 * onRequestPermissionsResult then maps the request code, which is requestedType, back to a
	 * ringtone type. When the system says a rationale should be shown, a confirm dialog comes
	 * first. With the permission already granted, the matching startSetRingtone call runs at once
	 * and the parked values are cleared.
	 */
	private void requestSetAs(int requestedType, int track) {
		pendingRequest = requestedType;
		pendingTrack = track;

		// ContextCompat and ActivityCompat make this check and the request work the same on
		// versions without runtime permissions.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequest holds the same value as requestedType here, since
								// both were set on entry, so the result arrives under code 1, 2 or
								// 3.
								ActivityCompat.requestPermissions(Radio264106.this, new String[]{
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Declining clears the parked request, so a later onActivityResult
								// for the settings screen cannot replay it.
								pendingRequest = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestedType);
			}

			// Returns with pendingRequest and pendingTrack still set; onRequestPermissionsResult
			// reads pendingTrack and then clears both.
			return;
		}

		// Permission is granted
		switch (requestedType) {
			// Codes 1 to 3 match the context-menu groups in onContextItemSelected and the cases in
			// onRequestPermissionsResult; any other code does nothing but still clears the parked
			// request below.
			case 1:
				startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(track, RingtoneManager.TYPE_ALARM);
				break;

			default: {
				break;
			}
		}

		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Used when canWriteSettings reports false. It parks the request, then, on OK, opens the
	 * system write-settings screen for this app with request code 50; onActivityResult checks the
	 * setting again and, if now allowed, replays requestSetAs, which may go on to ask for the
	 * storage permission. Cancel or dismissal clears the parked request.
	 */
	private void requestWriteSettings(int requestedType, int track) {
		pendingRequest = requestedType;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own entry
						// rather than a list of all apps.
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequest = -1;
						pendingTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to cancelListener instead, so callers pass both to clear their parked state
	 * in every case.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, that the device has telephony; the first
	 * failing check shows a toast and stops. On success the item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService, whose broadcasts come back to
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int track, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// isValidIndex keeps getItem away from out-of-range positions such as a
				// pendingTrack of -1; that case falls through to the could-not-get-item toast.
				AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// can still be set on devices where hasTelephony is false.
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item goes in as an extra under the service's own key names, so those
					// strings must match what SetRingtoneService reads.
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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name used in the error toasts; only TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	/**
	 * Builds the share text for a playlist item. With a title, the album, artist and year that are
	 * present follow in brackets, joined by commas; with none of them, the title stands alone.
	 * Remote items get their uri appended after a space. Without a title only the uri is used. A
	 * null item, or one with neither title nor uri, passes an empty string to the listening_to
	 * format.
	 */
	private String getListeningText(AudioItem item) {
		String msg = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Example: title "Song", no album, artist "Band", year "1999" takes the hasArtist
				// branch and gives "Song (Band, 1999)"; title only gives "Song".
				if (hasAlbum || hasArtist || hasYear) {
					msg = (title + " (");

					if (hasAlbum) {
						msg += album;

						if (hasArtist) {
							msg += (", " + artist);
						}

						if (hasYear) {
							msg += (", " + year);
						}
					}
					else if (hasArtist) {
						msg += artist;

						if (hasYear) {
							msg += (", " + year);
						}
					}
					else if (hasYear) {
						msg += year;
					}

					msg += ")";
				}
				else {
					msg = title;
				}

				// The uri is added only for remote items, so local or asset paths never end up in
				// shared text.
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}

					msg += item.uri;
				}
			}
			else {
				String url = item.uri;

				if ((url != null) && (url.length() > 0)) {
					msg = item.uri;
				}
			}
		}

		// The format string is applied in every case, so the result holds its fixed text even when
		// msg is still empty.
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum age along
	 * as an extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent msgIntent = new Intent("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.action.LOAD", null, this, Radio264106_PlaylistManager.class);
		msgIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		msgIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(msgIntent);
	}

	/**
	 * Ends a live-stream lookup: infoTask and infoItem are cleared at once so onSaveInstanceState
	 * no longer saves the request as running, and the dialog work is posted to the handler, which
	 * was created on the main thread, because the stream-info listener may be called from
	 * elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		infoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog goes away before the info dialog is filled and shown, and
					// the scroll position is reset so a new track starts at the top.
					removeDialog(DIALOG_WAIT);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the shared track* fields from a stream's metadata. The identity check against
	 * StreamInfo.empty() treats that shared instance as no information. Artist, album and year are
	 * always blanked here, so onPrepareDialog hides those rows for live streams.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String trackMetaInfo;

		if ((info != null) && (info != StreamInfo.empty())) {
			String newLine = System.getProperty("line.separator");
			// When the stream reports a current song, it goes under the station title after a
			// blank line; for example "Station", a blank line, then "Artist - Song".
			trackTitle = ((info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) :
				item.title);
			// A status of 0 is shown as offline and any other value as online; the remaining lines
			// show current and unique listeners, the peak, the maximum and the bitrate.
			trackMetaInfo = (getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
			newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
			newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
			getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
			getString(R.string.metadata_bitrate, info.bitrate));
		}
		else {
			trackTitle = item.title;
			trackMetaInfo = "";
		}

		trackShoutcast = trackMetaInfo;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Writes the mode into the activity's playlist and the service's playlist, which can be
	 * different objects, and into the PLAYLIST_MODE preference that getShuffleModeValue reads
	 * first. Menu callers pass a null message for a silent change; the shuffle button passes a
	 * confirmation.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// audioService can be null before the first bind connects, so the service playlist is
		// optional.
		Playlist svcPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat mode goes to the service through its own setter rather than by writing its playlist
	 * field, and is stored under REPEAT_MODE; the toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored; the shared Toast is created once with empty text and
	 * then reused.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * On connect, the service instance comes out of the binder's reference, the UI is refreshed
	 * and blinking resumes if this playlist is paused. A service with no or an empty playlist is
	 * given this one; a service already on the same playlist wins instead, and its instance is
	 * adopted here and given to the adapter, so both share one current index and state. Last, any
	 * pending autoplay request is used up once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName compName, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			// The reference can return null; later calls check audioService before using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist svcPlaylist = audioService.getPlaylist();

				// A service holding some other non-empty playlist is left alone, so opening this
				// screen does not take over playback started elsewhere.
				if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// Adopting the service's object means later index changes made by the service
					// show up in this list without copying.
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							// Now hand over the list to the adapter
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over autoPlayFirst. Both flags
				// are cleared so a later reconnect doesn't start playback again. As in
				// updateAdapter, either plays only when the service is stopped, or paused on a
				// different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on this same playlist gives mayPlay false, so coming
				// back to a paused station does not restart it; paused on another playlist, or
				// stopped, gives true.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName compName) {
			// Only the flag is cleared; audioService keeps its old value, and other code checks it
			// for null, not for being bound.
			serviceBound = false;
		}
	};

	/**
	 * On connect, selectFile runs before requestLoad so the load targets the chosen data file;
	 * disconnecting drops trackInfoLoader along with cacheBound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName compName, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName compName) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Turns a cache file name into a full path through the cache service and checks the file on
	 * disk; false when there is no cache service or the name is null or empty.
	 */
	private boolean cachedFileExists(String filePath) {
		return ((cacheService != null) && (filePath != null) && (filePath.length() > 0) &&
			new File(cacheService.getFilePath(filePath)).exists());
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and the
	 * service's playback state, on a background thread. It returns whether any record changed so
	 * onPostExecute knows to redraw the list. Each loop checks isCancelled, so onStop's
	 * cancel(true) ends it between items. With the audio service present it also re-queues
	 * downloads and updates playing and paused states; without it only the cached and downloaded
	 * flags are checked.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;

			if ((playlist != null) && (cacheService != null)) {
				// Existence checks only count when updateCache is true; when it is false,
				// cachedFileExists is not asked, and cached or downloaded records take the
				// not-found branch.
				boolean updateCache = NetworkState.isWifi();
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in so
					// isSameAs gives no current track in this list, and samePlaylist also gates
					// every use below.
					AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = playlist.size();

					for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
						AudioItem item = playlist.getItem(itemIndex);

						if (item != null) {
							String playlistUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							// Only URLs the cache service knows are reconciled; the current-track
							// update further down runs either way.
							if (cacheService.isAvailable(playlistUrl)) {
								CacheItem cacheItem = cacheService.getItem(playlistUrl);

								// Check if the cache says that the file is in its cache
								if (cacheItem.cached) {
									// Yes; check if the file really exists in the cache
									if (!(updateCache && cachedFileExists(cacheItem.fileName))) {
										// No; update cache state
										cacheService.markCached(playlistUrl, false);
										listChanged = true;
									}
								}
								// No; check if the cache has it marked as downloaded
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded record whose file is confirmed becomes cached;
									// otherwise it goes back to NONE so the row no longer shows it
									// as downloaded.
									if (updateCache && cachedFileExists(cacheItem.fileName)) {
										cacheService.markCached(playlistUrl, true);
									}
									else {
										cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
									}

									listChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Is the item queued waiting for a download?
								if (allowDownloads && (status == CacheItem.CacheState.QUEUED)) {
									// Yes; check if allowed to download the file
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.uri);
									}
								}
								// Check if the track is currently in playing or streaming state
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									// Yes; reset the state if it isn't the current track
									if (!samePlaylist || !isCurrentTrack) {
										cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							// The current track's record copies the service state: playing becomes
							// STREAMING or PLAYING, paused becomes PAUSED; any other state, such
							// as stopped, leaves the record unchanged through continue.
							if (samePlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setItemStatus(playlistUrl, newState);
								listChanged = true;
							}
						}
					}
				}
				else {
					// Without a service, records are only checked against disk: a confirmed cached
					// file is skipped, a missing one is unmarked, and a DOWNLOADED record becomes
					// cached or returns to NONE.
					int itemCount = playlist.size();

					for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
						AudioItem item = playlist.getItem(itemIndex);

						if (item != null) {
							String playlistUrl = item.uri;

							if (cacheService.isAvailable(playlistUrl)) {
								CacheItem cacheItem = cacheService.getItem(playlistUrl);

								// Check if the cache says that the file is in its cache
								if (cacheItem.cached) {
									if (updateCache && cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									cacheService.markCached(playlistUrl, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (updateCache && cachedFileExists(cacheItem.fileName)) {
										cacheService.markCached(playlistUrl, true);
									}
									else {
										cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
									}
								}

								listChanged = true;
							}
						}
					}
				}
			}

			// Boxed because the task's result type is Object; onPostExecute casts it back.
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			// Any change means a full notifyDataSetChanged, since the task does not track which
			// rows changed.
			Boolean needsRefresh = (Boolean)data;

			if (!isCancelled() && (needsRefresh) && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Toggles the time display on and off while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(
	new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Shows the service position once a second for as long as the service reports playing; when it
	 * stops, the runnable simply does not post itself again. The seek bar hosts the repeat when it
	 * exists, otherwise the time view; onStop removes the runnable from both so no chain outlives
	 * the screen.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();

				// A position of -1 means no position is known; the time then reads 0:00, and the
				// seek bar, which clamps values to its range, is set to its start.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting on the view ties the repeat to that view's message queue, so
					// removeCallbacks on the same view stops it.
					seekBar.postDelayed(this, 1000);
				}

			}
			else {
				if (audioService != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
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
	 * Started when the service is paused on this playlist, from the connection callback, the
	 * paused state broadcast and the playlist receiver.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time view visible after stopping, since the blink could have left it hidden.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar again if onStop cleared it, then shows the start position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service is playing this activity's
	 * playlist, so another screen's playback does not change these controls. State changes update
	 * the buttons, title, time and blinking and then redraw the list; position changes update the
	 * seek bar and time; text changes update the title; errors put their message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException for a missing extra, so the sender must always send a
				// PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(audioState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// Stopping clears the title unless it already shows the no-track text, which
					// is left in place.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position on screen but makes it blink, and shows the play
					// button again.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default: {
						break;
					}
				}

				// recyclerView is assigned in onCreate before any receiver is registered, so it is
				// not null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra is read as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track text. A non-empty text is blanked instead
				// when the service is already stopped and the title is not the no-track text, so a
				// late update cannot put a stopped track's name back.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title unchanged.
				String errorMsg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else {
				if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both replace the playlist with
	 * the manager's current one, keep the old repeat mode, take shuffle from getShuffleModeValue
	 * and push the list to the service and the adapter; LOADED also saves it. NOT_LOADED starts an
	 * expansion from the resource arrays. EXPANDED and an ERROR_EXPANDING error stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// forceRestart is worked out before playlist is replaced, so it compares the
				// service with the list this screen was showing.
				boolean forceRestart = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					forceRestart = true;
				}

				// Read before the swap; a missing repeat mode counts as OFF.
				Playlist.RepeatMode oldRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleModeValue();
				// The manager hands the new list over through a static slot rather than the
				// broadcast; a null there leaves the old playlist in place.
				Playlist refreshedPlaylist = Radio264106_PlaylistManager.getCurrentPlaylist();

				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					// Repeat mode is carried over from the previous list on reload, while shuffle
					// comes from getShuffleModeValue.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					updateService(playlist);
					updateAdapter();
					// Saving goes through the same static slot, so savePlaylist puts this playlist
					// there before the save request starts.
					savePlaylist();

					// audioService is not null here, because forceRestart is only true when it was
					// not null above.
					if (forceRestart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else {
				// No saved playlist could be loaded, so one is built from resources;
				// expandPlaylist also starts the spinner, which EXPANDED or ERROR_EXPANDING later
				// stops.
				if ("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				}
				else {
					if ("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// Same swap as for LOADED, minus the save, since expandPlaylist already
						// asks the manager to save after expanding.
						boolean forceRestart = false;

						if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
							forceRestart = true;
						}

						Playlist.RepeatMode oldRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode oldShuffleMode = getShuffleModeValue();
						Playlist refreshedPlaylist = Radio264106_PlaylistManager.getCurrentPlaylist();

						if (refreshedPlaylist != null) {
							playlist = refreshedPlaylist;
							playlist.repeatMode = oldRepeatMode;
							playlist.shuffleMode = oldShuffleMode;
							updateService(playlist);
							updateAdapter();

							if (forceRestart) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// The spinner stops even when the manager has no playlist to hand over.
						stopRefreshing();
					}
					else {
						if ("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
						else {
							if ("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusStr = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

								if (statusStr != null) {
									// valueOf throws for a status name PlaylistStatus does not
									// define; only ERROR_EXPANDING changes the UI.
									PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

									switch (status) {
										case ERROR_EXPANDING:
											stopRefreshing();
											break;

										case ERROR_SAVING:
										case ERROR_LOADING:
										default: {
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The receivers are not null only while registered: onStart creates and registers each one
	 * only if it is null, and onStop unregisters and nulls it, so none is registered twice.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264106_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is wanted before the options menu exists; onCreateOptionsMenu starts it
	 * once refreshItem is found, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; saved in the bundle so a recreated activity knows
	 * to restore the dialog's scroll position.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private final static String CACHE_FILENAME = "Radio264106_cache.dat";
	private final static String PLAYLIST_FILENAME = "Radio264106_playlist.json";
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes only from requestWriteSettings. If writing settings is now allowed and
	 * a request is parked, requestSetAs runs it, which can in turn ask for the storage permission;
	 * if not, the parked request is dropped. The superclass always sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values must be set; a request cleared by a dialog cancel is not replayed.
				if ((pendingRequest != -1) && (pendingTrack != -1)) {
					requestSetAs(pendingRequest, pendingTrack);
				}
			}
			else {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the request codes requestSetAs used; a grant starts the matching set-as for
	 * the parked track. An empty result array, which the platform sends when the request is
	 * cancelled, counts as a refusal. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every code, so a parked request is used once whatever the outcome.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Saves the track-info dialog's content and state, a lookup still in progress, the last
	 * rejected stream URL, the refresh-spinner flags and the title text, so onCreate can restore
	 * them after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}

		// The key must match the one onCreate reads, or lastBadHtml resets after recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && (infoView != null)) {
			View v = infoView.findViewById(R.id.scrollview);

			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means no colour: a real normal colour becomes the controls bar background, and the dark
	 * colour, or -1, goes to applyToolbarColor, which uses the theme's toolbar colour for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int normalColor, int darkColor) {
		if (normalColor != -1) {
			toolbarColor = normalColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(darkColor);
	}

	/**
	 * Works out tintColor, taking the toolbar theme's primary colour when given -1 and the theme
	 * attribute resolves, and the given colour otherwise; if neither applies, tintColor keeps its
	 * earlier value. tintColorAlt becomes the theme accent, with tintColor as the fallback. The
	 * play, pause and stop icons and the title and time text are then tinted with tintColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int tbRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (tbRef != 0) {
				int toolbarPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbRef));
				tintColor = toolbarPrimaryColor;
				color = toolbarPrimaryColor;
			}
		}
		else {
			tintColor = color;
		}

		// Starts equal to tintColor so it still has a value when the toolbar theme attribute does
		// not resolve.
		tintColorAlt = tintColor;
		int tbRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (tbRef != 0) {
			tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tbRef), tintColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);

		if (stopView != null) {
			stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private String statusText;
	private AudioService audioService;
	private int tintColor = -536870913;
	private int tintColorAlt = -536870913;
	/**
	 * serviceBindRequested covers the gap between bindService and the connection callback, so
	 * onStart does not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean playlistExpandable;
	/**
	 * One-shot autoplay requests: autoPlayTrack from the launching intent wins over autoPlayFirst,
	 * and whichever of updateAdapter or onServiceConnected runs with a service and a playlist uses
	 * them up.
	 */
	private boolean autoPlayFirst;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareItem = true;
	private boolean timeVisible = false;
	private boolean retainingInstance;
	/**
	 * Created with the activity on the main thread, so runnables posted to it can touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved dialog and refresh
	 * state, reads the autoplay extras, then picks the playlist route: an expandable playlist is
	 * loaded through the manager service, otherwise one is built from resource arrays at once. If
	 * the manager is already busy, no new request is started. Ads, display rotation and the
	 * initial tint come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264106_activity_title);

		// Inflate the music control stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// Without the stub the controls are missing, and the findViewById calls below return null,
		// which each later use checks.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated view keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not yet found; updatePlayButtons uses the same lazy
		// lookup.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView is used without null checks elsewhere, so R.id.recycler must exist in the
		// layout set by setContentView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved infoItem means a lookup was running when the activity went away; it counts
			// as getting info, which makes the playlist load below pass a max age of 0.
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (infoItem != null) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The saved title text is shown at once, before the service reconnects and sends new
			// text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;
		// Get the arguments
		Intent intent = getIntent();

		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so rotating the screen
			// does not start the track again.
			autoPlayTrack = ((savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch plays the first track automatically unless it came from the playback
		// notification.
		autoPlayFirst = ((savedInstanceState == null) && !fromNotification);

		// While the manager is loading or expanding, a second request is not started; its
		// broadcast will arrive at the receiver registered in onStart.
		if (!Radio264106_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264106_track_types, R.array.Radio264106_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist if possible
				long maxAgeMillisecs;

				// With a track-info dialog open or a lookup pending, 0 is passed as the maximum
				// age instead.
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillisecs = 24L * 60 * 60 * 1000; // 24 hours in milliseconds
				}
				else {
					maxAgeMillisecs = 0;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// A non-expandable list is built here from the files, titles, descriptions and
				// types arrays, with repeat OFF and shuffle from getShuffleModeValue.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio264106_track_files, R.array.Radio264106_track_titles, R.array.Radio264106_track_descriptions, R.array.Radio264106_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleModeValue();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the id, so every instance builds a playlist with the same id,
				// and the service's list can be matched to this one after recreation.
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				updateAdapter();
			}
		}
		else {
			// Only a fresh start needs to recompute expandability; after recreation both flags
			// come from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264106_track_types, R.array.Radio264106_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264106_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		// The rotation is stored in displayRotation; nothing else in this class reads it.
		WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowMgr.getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 selects the toolbar theme's primary colour.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio service if no bind is bound or pending, registers the three receivers that
	 * are not already registered, and refreshes the playback UI, which only does work once
	 * audioService is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 3, which this class sends with
		// every request it makes to the service.
		if (!serviceBound && !serviceBindRequested) {
			// Bind to the audio service
			serviceBindRequested = true;
			Intent subIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			subIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(subIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Local broadcasts stay inside this app's process, so the filters only see the app's own
		// services.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in the order set by the existing note, then stops the cache sync task,
	 * blinking and the progress repeat, and drops cached view references so they are found again
	 * on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist first, then unbind from the service
		if (playlistExpandable) {
			// A save is skipped while the manager is already saving or expanding, because an
			// expansion here already asked it to save afterwards.
			if (!Radio264106_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();

		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Nulling these makes setTrackTitle and resetProgress look the views up again, and lets
		// updatePlaybackUi re-show the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	/**
	 * Saves the list scroll position, player state and current index each time the screen goes to
	 * the background; retainingInstance, set in onRetainCustomNonConfigurationInstance, is cleared
	 * here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returning to an expandable playlist asks the manager for its stored status: EXPANDED starts
	 * a new expansion and SAVED reloads the saved file with a 24-hour maximum age; other states do
	 * nothing. The ad refresh runs only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264106_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000); // 24 hours in milliseconds
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Built once per id by the managed-dialog system; content is filled in onPrepareDialog, which
	 * runs each time showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				return infoDialog;
			}

			case DIALOG_WAIT: {
				// Get track info dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running lookup and clears infoItem so it
				// is not saved and restored; with no task running, cancelling does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(DIALOG_WAIT);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, fills the title and shows or hides each section (heading, divider and
	 * text) by whether its text is empty, and restores the description's scroll position. For the
	 * wait dialog, this is where the lookup starts: live streams use StreamInfoTask unless the URL
	 * was rejected before, asset tracks read tags through AssetInfoTask from an open file
	 * descriptor, and other tracks use RemoteInfoTask. Every lookup ends by posting to the handler
	 * to remove the wait dialog and show the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (infoView != null)) {
				TextView view = (TextView)infoView.findViewById(R.id.title_text);

				if (view != null) {
					// An empty or missing title falls back to the no-title text so the heading is
					// never blank.
					view.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle :
						getString(R.string.track_has_no_title));
				}

				View headingView = infoView.findViewById(R.id.artist_heading);
				View lineView = infoView.findViewById(R.id.artist_line);
				view = (TextView)infoView.findViewById(R.id.artist_text);
				// This null-or-empty test is what hides a section; fillTrackInfo clears artist,
				// album and year for streams so those rows disappear.
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));

				if (hasArtist) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = infoView.findViewById(R.id.album_heading);
				lineView = infoView.findViewById(R.id.album_line);
				view = (TextView)infoView.findViewById(R.id.album_text);
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));

				if (hasAlbum) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = infoView.findViewById(R.id.year_heading);
				lineView = infoView.findViewById(R.id.year_line);
				view = (TextView)infoView.findViewById(R.id.year_text);
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

				if (hasYear) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = infoView.findViewById(R.id.shoutcast_heading);
				lineView = infoView.findViewById(R.id.shoutcast_line);
				view = (TextView)infoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = ((trackShoutcast != null) && (trackShoutcast.length() > 0));

				if (hasShoutcast) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = infoView.findViewById(R.id.description_heading);
				lineView = infoView.findViewById(R.id.description_line);
				view = (TextView)infoView.findViewById(R.id.description_text);
				boolean hasDescription = ((trackDescription != null) && (trackDescription.length() > 0));

				if (hasDescription) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; an earlier scrollTo would be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			} // showingTrackInfo
		}
		else if (id == DIALOG_WAIT) {
			// Copied to a final local because the listeners below capture it and infoItem can
			// change before they run.
			final AudioItem item = infoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// isNewHtml is false for a null URL or the one in lastBadHtml; such streams
					// skip the network lookup.
					if (isNewHtml(item.uri)) {
						infoItem = item;
						// Download the stream info in the background so the UI isn't blocked
						StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{
							item.uri
						});
						return;
					}

					// Skipped streams still open the dialog, with station title and description
					// but no metadata.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				// Set again so a lookup still running when the activity is saved is written to the
				// bundle under GettingTrackInfo.
				infoItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo metaData) {
						infoTask = null;
						infoItem = null;

						// Tag results go through the main-thread handler before touching dialogs
						// or the track fields.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_WAIT);
									String artist = "";
									String album = "";
									String year = "";
									String description = "";

									if (metaData != null) {
										// Tags the file lacks leave their field empty.
										if (metaData.album != null) {
											album = metaData.album;
										}
										if (metaData.artist != null) {
											artist = metaData.artist;
										}
										if (metaData.year != null) {
											year = metaData.year;
										}
									}

									trackTitle = item.title;
									trackShoutcast = "";
									trackArtist = artist;
									trackAlbum = album;
									trackYear = year;
									trackDescription = description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Asset tracks are read from the APK through a file descriptor; anything else is
				// treated as a remote URL.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try {
						String assetUrl = item.uri;
						String playlistFolder = ((playlist != null) ? playlist.folder : null);

						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with no
						// folder or an empty one, the uri is used as it is.
						if ((playlistFolder != null) && !"".equals(playlistFolder)) {
							assetUrl = (playlistFolder + "/" + assetUrl);
						}

						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor, which sends control to the catch.
						AssetFileDescriptor afdMetadata = getAssets().openFd(assetUrl);
						task.execute(new AssetFileDescriptor[]{
							afdMetadata
						});
						return;
					}
					catch (IOException ioe) {
						// On failure the dialog still opens, with the item's description and no
						// tags.
						ioe.printStackTrace();
						infoTask = null;
						infoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_WAIT);
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}

						return;
					}
				}

				// Remote items hand the URL to RemoteInfoTask, and the shared listener delivers
				// its result as above.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{
					item.uri
				});
				return;
			}

			// With no item to look up, the wait dialog is removed right after it was shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_WAIT);
					}
				});
			}
		}
	}

	/**
	 * Shows share as an always-visible action when showShareItem is set, keeps refresh only for
	 * expandable playlists and starts a spinner that was asked for before the menu existed. The
	 * superclass's three-argument overload builds the rest of the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is null whenever the refresh item is removed, which turns startRefreshing
		// and stopRefreshing into no-ops.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Handles the playback and mode items here; shuffle picks leave handled false, so they also go
	 * to the superclass afterwards. Refresh saves the scroll position and starts an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					// Controls go through startService with an action string the service supplies,
					// not through direct calls on the bound instance.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.refresh: {
				// The scroll position is saved first so updateAdapter can return the list to it
				// when the expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264106");
				break;
			}

			case R.id.share: {
				String msg = "";

				// Share text comes first from the service's now-playing text plus the uri of a
				// remote current item, then from the playlist's current item, and last from the
				// station name.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}

						msg += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Used when the service has no track but this playlist has a current index.
					msg = getListeningText(playlist.getCurrentItem());
				}

				// Empty only when the service branch found no usable title and no remote uri.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		} // switch

		// Items not handled here go to the superclass, and its answer is returned.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A running info lookup is cancelled so its listener does not post dialog work to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play hands this playlist to the service and starts its current track; pause and stop are
	 * sent whatever the service is playing. Previous and next go to the service only while it
	 * plays this playlist; otherwise they just move the local selection and redraw. The shuffle
	 * button toggles the saved mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play replaces whatever playlist the service held, unlike the connection
					// callback, which only fills an empty service.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Index 0 is sent when there is no playlist.
						intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264106");
					}

					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;

				case R.id.prev: {
					// Is current playlist playing in service?
					if (isPlayingThisPlaylist()) {
						// audioService is not null here because isPlayingThisPlaylist checks it.
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else {
						// Only the selection moves; nothing plays until the user presses play.
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.next: {
					// Is current playlist playing in service?
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.indicator_shuffle:
					// The current mode comes from getShuffleModeValue, so the saved preference
					// decides the toggle direction.
					if (getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}

					break;

				case R.id.indicator_repeat: {
					// Example: ONE_TRACK moves to ALL_TRACKS with the repeating-all toast; a
					// missing mode counts as OFF and moves to ONE_TRACK.
					Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default: {
							break;
						}
					}

					break;
				}

				default: {
					break;
				}
			} // Switch
		} // view != null
	}

	/**
	 * volatile because it can be read off the main thread; saved and restored under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null URL other than lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		boolean ok = ((url != null) && !url.equals(lastBadHtml));
		return ok;
	}
	/**
	 * The running lookup and its item; both are non-null while DIALOG_WAIT is up and are cleared
	 * when the result arrives, on cancel and in onDestroy.
	 */
	TrackInfoTask infoTask;
	AudioItem infoItem;
	private View infoView;
	int trackInfoScrollY;

	/**
	 * The menu item id is the track position, as added in onCreateItemContextMenu, and the group
	 * id picks the action: 6 info, 1 to 3 set-as, 4 share, 11 download and play, 12 queue, 13
	 * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress and 19 delete from
	 * cache. Every listed group returns true even when a guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item without an id is not a track entry and goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Info only opens the wait dialog; onPrepareDialog uses infoItem to start the lookup.
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					infoItem = audioItem;
					showDialog(DIALOG_WAIT);
				}
			}

			return true;
		}

		AudioItem audioItem;
		Intent intent = null;

		switch (groupId) {
			case 1: {
				// Set as ringtone.
				if (ringtoneAllowed) {
					// Write-settings access is checked before the storage permission;
					// requestWriteSettings comes back through onActivityResult to requestSetAs.
					if (canWriteSettings()) {
						requestSetAs(1, itemId);
					}
					else {
						requestWriteSettings(1, itemId);
					}

					return true;
				}

				return true;
			}

			case 2: // Notification sound
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAs(2, itemId);
					}
					else {
						requestWriteSettings(2, itemId);
					}

					return true;
				}

				return true;
			}

			case 3: // Alarm sound.
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAs(3, itemId);
					}
					else {
						requestWriteSettings(3, itemId);
					}

					return true;
				}

				return true;
			}

			case 4: // Share
			{
				// The share text is built from getListeningText, with the station name as the
				// fallback.
				if (shareAllowed) {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							String msg = getListeningText(audioItem);

							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						// Start an activity for the intent
						startActivity(intent);
						return true;
					}
				}

				return true;
			}

			case 11: // Play
			{
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);

					// Only downloadable, non-live items are downloaded first; any other item falls
					// through and nothing is played.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A new request code for each PendingIntent, since extras do not tell
						// PendingIntents apart and an equal intent with the same code would reuse
						// the existing one.
						int requestCode = RequestCodes.next();
						// Download the item, then play it with the pending intent
						Playlist target = playlist;
						// The play intent carries the index, player type, playlist id, the
						// manager's action prefix and the title, so it can be used later without
						// this activity.
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						if (target != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", target.id);
						}

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264106_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}

						Intent loadIntent = Radio264106_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// A service PendingIntent that loads PLAYLIST_FILENAME through the manager
						// travels with the play intent, so the playlist can be loaded again when
						// the download finishes.
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is started by intent, with AUTOPLAY and the pending intent
							// as extras.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264106");
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
						.show();
						return true;
					}
				}

				return true;
			}

			case 12: // Add to queue
			{
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);

					// Queuing follows the same rule as download-and-play: live streams and
					// non-downloadable items are ignored.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
							return true;
						}

						intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 13: // Remove from queue
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				return true;
			}

			case 14:
			case 15: // Play
			{
				// playTrack handles missing playlists or services itself; the analytics event is
				// logged either way.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264106");
				return true;
			}

			case 16: // Pause
			{
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// Pause and stop act only when the service holds this playlist and the item is
					// its current track, so pausing a row cannot stop some other track.
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 17: // Stop
			{
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 18: // Reset
			{
				// When the item is the playing track, playback is stopped before its progress goes
				// back to 0; for other items only the cache progress is reset, which needs the
				// cache service.
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						// Yes, unload it and reset
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Stopping is a direct call on the bound service, unlike the intent-based
						// pause and stop above.
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}

						reset = true;
					}
					else if (cacheService != null) {
						// Not the current playlist; just reset the cache
						cacheService.updateProgress(playlist.getUri(itemId), 0);
						// The list is redrawn only when something was reset.
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				return true;
			}

			case 19: // Remove from cache
			{
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (cacheService != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// asks the service to do it.
							cacheService.deleteItem(audioItem.uri);
							return true;
						}

						intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Adds only info, set-as and share entries, and only for a valid position; the ringtone entry
	 * also needs telephony. Group ids here match the cases in onContextItemSelected, and the
	 * position becomes the item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Info is offered only when the item exists; a null item gets the generic header.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return result;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264106");
	}

	/**
	 * Creates the adapter on first use or gives the current playlist to the existing one, scrolls
	 * to the position savePreferences stored, then uses up any autoplay request. With no service
	 * yet, the autoplay flags stay set for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		// The adapter is built with this activity as context, click listener and context-menu
		// listener.
		if (adapter == null) {
			AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264106);
			recyclerView.setAdapter(audioListAdapter);
		}
		else {
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list position
		SharedPreferences pm = getPreferences(Context.MODE_PRIVATE);

		if (pm != null) {
			// The position defaults to 0 when none has been saved.
			int listIndex = pm.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// The same rule as onServiceConnected: play only when the service is stopped, or
			// paused on another playlist.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without an autoplay request nothing else is done, and autoPlayFirst stays false.
				if (!autoPlayFirst) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * A fixed preferences file name, so shuffle and repeat choices are shared by every activity
	 * that uses it, unlike getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode: the saved PLAYLIST_MODE preference first, then the current playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeValue() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = ((prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null);

		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the saved name is not a ShuffleMode
			// constant.
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's current track selected. When
	 * the service already has a list that does not match the playlist field but is the same
	 * playlist, the index is carried over: kept if the service's index still points at its current
	 * item, otherwise found by item, then by URI. The player state is copied across. A service on
	 * a different playlist is left untouched.
	 */
	private void updateService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null) {
				Playlist.prepare();

				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service's list with the new one.
				if (!svcPlaylist.matches((Object) playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the track the service is on selected in the new playlist
					int index = svcPlaylist.getCurrentIndex();

					// Example: the service is on index 3, but its list now holds another item
					// there; the current item is looked up in newPlaylist, say at 5, and 5 becomes
					// the new index. Not found by item or URI gives -1, which isValidIndex
					// rejects.
					if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copied whenever the service has a list, even when the index was not carried
				// over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and, with a playlist, its player
	 * state name and current index, in this activity's private preferences; updateAdapter reads
	 * the row back.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences pm = getPreferences(Context.MODE_PRIVATE);

			if (pm != null) {
				SharedPreferences.Editor ed = pm.edit();

				if (ed != null) {
					ed.putInt("listIndex", pos);

					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * True only with a service, a playlist and the service holding the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	/**
	 * Expands the refresh item's action view to show progress; with no item yet, the request is
	 * kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		boolean success;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			success = true;
		}
		else {
			success = false;
		}

		// Start the progress later if the menu item isn't ready yet
		startProgressWhenReady = !success;
	}

	/**
	 * Also clears the pending flag, so a menu built later does not start a spinner that is no
	 * longer wanted.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sets the audio_main layout; onCreate looks up the controls stub, list and buttons in it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Contents of the track-info dialog, written by fillTrackInfo and the lookup callbacks, read
	 * by onPrepareDialog and saved in the bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	// Player helper functions
	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist. The title is rewritten only when
		// trackTitleView is null, which happens after onStop or playTrack. The once-a-second
		// position repeat is removed before it is posted again, so repeated calls never run two
		// chains at once.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				int position;

				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Pause shows and play hides only when state is true and the service holds this playlist;
	 * otherwise play shows. Stop is left as it is.
	 */
	private void updatePlayButtons(boolean state) {
		boolean isCurrentPlaylist = (state && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text is kept in statusText as well, so it is saved in the bundle and compared against
	 * the no-track text by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Finds the time view lazily, so the progress runnable and receivers work after onStop clears
	 * other views.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Selects the track, then asks the service to play it by index, taking the item from the
	 * adapter so an index outside the list does nothing. If the service is not bound, the play
	 * intent is also used to bind, and the UI refresh waits for the connection callback.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView is set in onCreate and never cleared, so it is not null here.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent subIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			subIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(subIntent);
			trackTitleView = null;

			if (!serviceBound) {
				// Bind to the audio service
				serviceBindRequested = true;
				bindService(subIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Puts an empty playlist with this screen's id, path and modes into the manager's static slot,
	 * then starts an EXPAND request naming the resource arrays and asking for a save afterwards;
	 * the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent subIntent = new Intent("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264106_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = PLAYLIST_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeValue();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio264106_PlaylistManager.setCurrentPlaylist(builder.build());
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264106_track_files);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264106_track_titles);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264106_track_descriptions);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264106_track_types);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(subIntent);
		startRefreshing();
	}

	/**
	 * The playlist goes into the static slot before the SAVE request starts, and the request names
	 * the file; the PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		Intent subIntent = new Intent("com.dalroren.radio.al.alam.Radio264106.PlaylistManager.action.SAVE", null, this, Radio264106_PlaylistManager.class);
		subIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio264106_PlaylistManager.setCurrentPlaylist(playlist);
		startService(subIntent);
	}
}
