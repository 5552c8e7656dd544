/*
 * Runs a radio station screen: it shows a playlist of tracks and streams, sends play, pause, stop
 * and skip requests to a bound AudioService, and loads, expands and saves the playlist through
 * Radio264127_PlaylistManager, whose results come back as local broadcasts. The playlist field is
 * shared state. It is handed to the service, or swapped for the service's own object when both
 * hold the same playlist. onStart binds the service and registers the receivers, and onStop undoes
 * both. Track details come from a background task that ends in showTrackInfo. Ringtone requests
 * pass write-settings and storage permission checks before reaching SetRingtoneService.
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

import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons, list row taps and list row context menus, so the adapter and
 * buttons call straight back into this class.
 */
public class Radio264127 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker instance serves every instance of this screen; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Playlist manager broadcast receivers
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Audio service
	private AudioService audioService;
	/**
	 * Null until audioConnection's onServiceConnected delivers it, and cleared again in onDestroy;
	 * callers test it for null before each use.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set only by cacheConnection. When it is null, the download and delete menu actions fall back
	 * to starting AudioCacheService with an intent, while cancelling a download is skipped.
	 */
	private AudioCacheService cacheService;
	private TrackInfoLoader cacheListener;
	/**
	 * Cancelled and dropped in onStop, so background reconciliation does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
	 * restored in onCreate, applied by a posted scroll in onPrepareDialog and reset to 0 by
	 * showTrackInfo for each new result.
	 */
	int infoScrollY;

	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can show it again before the service
	 * reconnects.
	 */
	private String statusText;

	private int controlsBackgroundColor;

	/**
	 * Decided in onCreate from the track type and file arrays, then saved across recreation. When
	 * true, the playlist goes through the manager service (load, expand, save in onStop, reload in
	 * onRestart) instead of being built from resources here.
	 */
	private boolean playlistExpandable;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh button
	private MenuItem refreshItem;

	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays the request once refreshItem is found.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the refresh entry stays in the options menu; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;

	// Playlist
	private Playlist playlist;

	/**
	 * True from showTrackInfo until the result dialog is confirmed or cancelled. It is saved
	 * across recreation, and onCreate then loads the playlist with a maximum age of 0 instead of
	 * 24 hours.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose details are being fetched. The track info menu action sets it, onPrepareDialog
	 * reads it to choose the fetch task, and it is cleared when a result arrives or the loading
	 * dialog is cancelled. It is stored as a parcelable so a recreated screen resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so the loading dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoLoadTask;

	/**
	 * Compared against a stream address by isNewBadHtml; volatile, so reads see the latest write
	 * from any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Text for the track info result dialog. showTrackInfo fills it, onSaveInstanceState saves it
	 * and onPrepareDialog reads it; an empty or null field hides its section.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * In-process broadcast manager used to register and unregister all three receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService, so a second onStart while the connection is still pending does not
	 * bind again; it is cleared together with serviceBound in onStop.
	 */
	private boolean serviceBinding = false;

	// Context menu action selection handlers for ringtone/notification sound/alarm
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With the defaults here, only sharing and track info are
	 * offered.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Decides whether the share entry is shown as a toolbar action or removed from the options
	 * menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Index handed to StationNames.getName when a share has no track to describe.
	 */
	int stationIndex = -1;

	/**
	 * Next visibility the blink timer applies to the time view; it is flipped on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted for dialogs and
	 * toasts run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the event name by lower-casing the literal and appending "_event", giving
	 * "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ignores null or empty messages. The Toast is created once and only its text is replaced, so
	 * rapid calls update a single toast.
	 */
	private void showToast(String message){
		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Setup for the recyclerView including list adapter
	 */
	private void setupList() {
		// set up the audio list

		if (recyclerView == null) {
			return;
		}

		// Reuses an existing adapter and only swaps its playlist, so a reload after loading or
		// expanding keeps the list's views. The first call creates the adapter with this activity
		// as item click and context menu listener.
		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

		// if audioListAdapter is not null, recycler view was configured but items changed
		boolean isAdapterSet = (audioListAdapter != null);

		if (!isAdapterSet) {
			// create new list
			audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264127);
			recyclerView.setAdapter(audioListAdapter);
		} else {
			// adapter was configured but items changed
			audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Restores the first fully visible row that savePlaybackState stored under "listIndex", or
		// 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			// restore the saved scroll position of the list
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both the playlist and the bound service. Returning here leaves the
		// autoplay flags set, so onServiceConnected can act on them later.
		if (playlist == null || audioService == null) {
			return;
		}

		// An explicit AutoPlayTrack from the launching intent wins over the first-track autoplay.
		// Example: AutoPlayTrack 2 while the service is stopped plays index 2; with the service
		// paused on this same playlist, nothing starts. Either way the value becomes -1 and
		// autoPlayPending is cleared below, so neither path fires again.
		if (autoPlayTrack >= 0) {
			boolean isThisServicePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

			// if stopped, or paused on another playlist, start playing this track
			if (audioService.isStopped() || (audioService.isPaused() && !isThisServicePlaying)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else {

			// Without a pending autoplay there is nothing more to do.
			if (!autoPlayPending) {
				return;
			}

			boolean isThisServicePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

			// if stopped, or paused on another playlist, start playing this playlist from the beginning
			if (audioService.isStopped() || (audioService.isPaused() && !isThisServicePlaying)) {
				playTrack(0); // play the first one
			}
		}

		// no longer pending
		autoPlayPending = false;

	}

	/**
	 * Plays the tapped row and logs a play event; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		// play item
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264127");

	}


	/**
	 * Bundle keys for the track info state, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
	 * fills it.
	 */
	private static final int DIALOG_INFO_RESULT_ID = 2;
	private static final int DIALOG_INFO_LOADING_ID = 3;
	/**
	 * Group ids encode the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track
	 * info), and the item id carries the row index, which onContextItemSelected reads back through
	 * getItemId. Nothing is added for an invalid index. A null item loses the track info entry but
	 * still gets the other entries under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		// if we have a playlist and the item is valid, provide items to
		// allow the user to set item as ringtone/notification sound/alarm etc.
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index,
						Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by isCellularAvailable.
			if (ringtoneAllowed && isCellularAvailable()) {
				menu.add(1, index,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4,
						index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Builds "title (album, year, artist)" from the parts present, appends the address for remote
	 * items and wraps the result in the listening_to string. Example: title "Song", no album, year
	 * "1999" and artist "Ann" give "Song (1999, Ann)"; a remote item with address u gives "Song
	 * (1999, Ann) u". A track without a title uses its address alone.
	 */
	private String describeTrack(AudioItem item) {
		// Get the name of the track
		String name = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				name = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// if we have at least one of album, year or artist, describe
				if (haveAlbum || haveYear || haveArtist) {
					name += " (";
					if (haveAlbum) {
						name += album;

						if (haveYear) {
							name += ", " + year;
						}

						if (haveArtist) {
							name += ", " + artist;
						}
					} else if (haveYear) {
						name += year;

						if (haveArtist) {
							name += ", " + artist;
						}
					} else {
						name += artist;
					}

					name += ")";
				}

				// append the address as well
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				name = item.uri;
			}
		}

		// A null item also goes through the format, with an empty name argument.
		name = getString(R.string.listening_to, name);

		return name;

	}
	/**
	 * Carry the chosen action (1, 2 or 3, the same values as the menu groups) and track index
	 * across the rationale dialog, the settings screen and the permission callback. -1 means no
	 * request is pending, and each path that ends a request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * With storage permission already granted, the ringtone job starts at once. Otherwise the
	 * permission is requested, sometimes after a rationale dialog, with requestType as the request
	 * code so onRequestPermissionsResult can tell the three actions apart.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		boolean doRequestPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED;
		if (doRequestPermission) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// only if the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final boolean positive;
						switch (which) {

							case Dialog.BUTTON_POSITIVE:
								positive = true;
								break;

							case Dialog.BUTTON_NEGATIVE:
								positive = false;
								break;

							default:
								positive = false;
								break;
						}

						if (positive) {
							// Inside the dialog callback the field is used, since the method's
							// parameters were copied into the fields above.
							ActivityCompat.requestPermissions(Radio264127.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);

							// result will be handled by onRequestPermissionsResult()
							// (pendingRequestType and pendingTrackIndex values are left intact)
						} else {
							// Declining the rationale ends the request without asking the system.
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				} ,new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);

				// result will be handled by onRequestPermissionsResult()
				// (pendingRequestType and pendingTrackIndex values are left intact)
			}
		} else {
			// permission granted
			switch (requestType) {
				// Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
				// any other value does nothing.
				case 1:
					startRingtoneSet(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneSet(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startRingtoneSet(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The request is finished on this path, so the pending pair is cleared.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON and passes maxAge in
	 * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
	 * makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {

		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.LOAD",
				null,
				this, Radio264127_PlaylistManager.class);

		// set filename
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264127_playlist.json");

		// set max age
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// start service
		startService(playlistIntent);
	}

	/**
	 * Event handling for menu items selected from the context popup menu.
	 *
	 * @param item the item that was selected
	 * @return true if the item selection was handled, false otherwise
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get index from item; if item doesn't have one, we must assume
		// the parent will handle it

		int index = item.getItemId();
		// An id of -1 carries no track index, so the base class handles the item.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id picks the action; the cases below read the track through index.
		int group = item.getGroupId();

		switch (group) {
			case 1:
				if (ringtoneAllowed) {
					// Write-settings access is checked first. Without it, the user is sent to the
					// system settings screen, and onActivityResult continues with the storage
					// permission step.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}

				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}

				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}

				break;

			// Shares a plain-text description of the chosen track through ACTION_SEND.
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String info = describeTrack(shareItem);

							// Falls back to naming the station when the description is empty.
							if (info.length() == 0) {
								info = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, info);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}

				break;
			}

			// Stores the item and shows the loading dialog; onPrepareDialog for that dialog starts
			// the actual fetch. The case returns true even when no item was found.
			case 6: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						// start task to get track info, bring up dialog
						playlistItem.type.isLiveStream();
						pendingItem = playlistItem;
						showDialog(DIALOG_INFO_LOADING_ID);
					}
				}

				return true;
			}

			// Downloads the track into the cache and plays it when done. A pending PLAY intent for
			// AudioService carries the track index, playlist id, manager prefix, title and a
			// pending playlist reload, and is given to the cache service. Live streams and items
			// not marked downloadable are skipped.
			case 11:

				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(index);

				if (selectedItem == null) {
					// item is invalid; do nothing
					break;
				}

				if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
					break;
				}

				// need unique code for each as extras are rewritten
				final int kickoffRequestCode = RequestCodes.next();

				// setup intents to start playing and load data from the cache
				Intent cacheKickoffIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
						AudioService.class);
				cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
				cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

				if (playlist != null) {
					cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
				}

				// different instances of the playlist manager broadcast with different prefixes

				String prefix = Radio264127_PlaylistManager.getActionPrefix();

				cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", prefix);

				String description = selectedItem.title;
				if (description != null) {
					if (!description.isEmpty()) {
						cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", description);
					}
				}

				// Pending intent that asks the playlist manager to load this screen's playlist
				// file, attached to the PLAY intent under the PLAYLIST_LOAD_INTENT extra.
				Intent loadIntent = Radio264127_PlaylistManager.buildLoadIntent(this, "Radio264127_playlist.json");

				PendingIntent playlistLoadIntent = PendingIntent.getService(this,
						RequestCodes.next(), loadIntent, 0);

				cacheKickoffIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

				// A fresh request code is needed because PendingIntent.getService with flags 0
				// returns any existing matching PendingIntent unchanged, and extras do not count
				// toward the match; reusing a code would deliver an older track index.
				PendingIntent kickoffIntent = PendingIntent.getService(this,
						kickoffRequestCode, cacheKickoffIntent, 0);

				if (kickoffIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// A bound cache service takes the pending intent directly. Otherwise the download
				// goes to AudioCacheService by intent, with AUTOPLAY set and the same pending
				// intent as the autoplay target.
				if (cacheService != null) {
					cacheService.download(selectedItem.uri, false, true, kickoffIntent);
				} else {
					// cache service is not bound; start the download through an intent
					Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", kickoffIntent);

					startService(downloadIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264127");

				return true;

			// Queues the track for download without playing it, through the bound service or, if
			// unbound, a DOWNLOAD intent with AUTOPLAY false.
			case 12:

				if (playlist == null) {
					break;
				}

				selectedItem = playlist.getItem(index);

				if (selectedItem == null) {
					// item is invalid; do nothing
					break;
				}

				if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
					break;
				}

				if (cacheService != null) {
					cacheService.queueDownload(selectedItem.uri);
				} else {
					// cache service is not bound; start the download through an intent
					Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}

				return true;

			// Cancels a running download. This needs the bound service; without it the case breaks
			// out to the final return true.
			case 13:

				if (playlist == null) {
					break;
				}

				if (cacheService == null) {
					break;
				}

				selectedItem = playlist.getItem(index);

				if (selectedItem == null) {
					// item is invalid; do nothing
					break;
				}

				cacheService.cancelDownload(selectedItem.uri);

				return true;

			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:

				if (playlist == null) {
					break;
				}

				selectedItem = playlist.getItem(index);

				if (selectedItem == null) {
					// item is invalid; do nothing
					break;
				}

				if (cacheService != null) {
					cacheService.deleteItem(selectedItem.uri);
				} else {
					// cache service is not bound; start the delete through an intent
					Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);

					startService(deleteIntent);
				}

				return true;

			// Both groups play the selected track and log a play event.
			case 14:
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264127");
				return true;

			// Pauses only when the service is on this playlist and the chosen row is its current
			// track; autoplay is switched off first.
			case 16:

				if (audioService != null && playlist != null) {

					boolean playingSelectedPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (playingSelectedPlaylist) {
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						// pause
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}

				break;

			// Stops playback under the same condition as pause.
			case 17:

				if  (audioService != null && playlist != null) {
					boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (!playingSelectedPlaylist) {
						break;
					}

					audioService.playerType = 3;

					audioService.setAutoPlay(false);

					// stop playing
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(stopIntent);
					return true;
				}

				break;

			// Rewinds. If the row is the current track of this playlist, playback stops; when the
			// cache service is bound, the stored progress for the row's address is set to 0. The
			// adapter is redrawn so the row shows the reset.
			case 18:
				if  (audioService != null && playlist != null) {
					boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean haveActiveCacheFile = (cacheService != null);

					if (!(playingSelectedPlaylist || haveActiveCacheFile)) {
						break;
					}

					if (playingSelectedPlaylist) {
						audioService.playerType = 3;
					}

					if (playingSelectedPlaylist) {
						audioService.setAutoPlay(false);

						// rewind
						audioService.stopPlayback();
					}

					// reset the cached file progress to the start
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(index), 0);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return true;
				}

				break;

			// Unknown groups go to the base class.
			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out land here, so a recognised group returns true even when its action
		// was not allowed or found nothing to do.
		return true;
	}

	/**
	 * Share and refresh entries are removed when not wanted. The refresh item is remembered for
	 * the spinner, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuShare = menu.findItem(R.id.share);
			if (menuShare != null) {
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuShare != null) {

					menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handled items return true at once. The rest, including the shuffle entries after they change
	 * the mode, go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		switch (item.getItemId()) {
		// Always answers with the no-current-track message.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Saves list position and playback state, then asks the manager to rebuild the playlist.
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
		case R.id.refresh: {
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264127");

			handled = true;
			break;
		}

		// The repeat entries act only when there is a playlist; without one the base class gets
		// the item.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false; // let the super do it
			}

			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false; // let the super do it
			}

			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false; // let the super do it
			}

			break;
		}

		// Share text prefers the service's now-playing text unless it equals the no_track
		// placeholder, followed by the current remote item's address. Without an active track it
		// describes the playlist's current item, and as a last resort the station.
		case R.id.share: {
			// Figure out what to describe for player state
			String info = "";

			if (audioService != null && audioService.hasTrack()) {
				String stationName = audioService.getNowPlayingText();

				if (stationName != null && stationName.length() > 0 && stationName.equals(getString(R.string.no_track)) == false) {
					info = getString(R.string.listening_to, stationName);
				}

				// player is active; describe current track
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (info.length() > 0) {
						info += " ";
					}

					info += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// have index; describe track
				info = describeTrack(playlist.getCurrentItem());
			}

			if (info.length() == 0) {
				// still nothing to describe, just describe the station itself
				info = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(sendIntent);

			handled = true;
			break;
		}

		// Shuffle changes are saved but left unhandled, so the base class also sees the item.
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}

		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}

		// Sends a stop request when the service is known; the item counts as handled either way.
		case R.id.stop: {

			if  (audioService != null) {
				// stop playing
				Intent stopIntent = new Intent(audioService.getStopAction(),
				null,
				this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;
		}

		default: handled = false; // unknown id; may be handled in base class
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back
	 * press or an outside touch goes to the separate cancel listener, so callers can clear pending
	 * state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveNegativelistener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveNegativelistener)
				.setNegativeButton(android.R.string.cancel, positiveNegativelistener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Applies the shuffle mode to the screen's playlist and to the service's playlist, which may
	 * be the same object, and stores its name under PLAYLIST_MODE, the value getPlaylistMode reads
	 * first. A description, when given, is shown as a toast.
	 */
	private void setPlaylistMode(ShuffleMode newShuffleMode, String description) {
		if (playlist != null)
		{
			playlist.shuffleMode = newShuffleMode;
		}

		Playlist currentServicePlaylist = null;
		if (audioService != null) {
			currentServicePlaylist = audioService.getPlaylist();
		}

		if (currentServicePlaylist != null)
		{
			currentServicePlaylist.shuffleMode = newShuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}


	/**
	 * Records the pending action, then asks the user to allow modifying system settings. OK opens
	 * the system screen for this package, and the result arrives in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS; negative or cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		} ,new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Sets the repeat mode on the service, the playlist and the REPEAT_MODE preference; an
	 * optional description is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);

		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the saved PLAYLIST_MODE name, then the playlist's mode, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The settings screen reports no grant result, so access is checked again with
	 * canWriteSettings. If it was granted and a request is pending, the storage permission step
	 * follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission granted; ask for storage permission as well
				if (pendingRequestType != -1 &&
						pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				// Denied
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each button sends the matching action intent to the service. Prev and next act through the
	 * service only when it plays this playlist; otherwise they move the local playlist cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v) {
		// If play button was clicked, resume audio playback
		// If pause button was clicked, pause audio playback
		// If stop button was clicked, stop audio playback
		// If next button was clicked, advance to next song in playlist
		// If prev button was clicked, play previous song in playlist

		if  (v == null) {
			return;
		}

		int buttonId = v.getId();

		// Play hands the screen's playlist to the service first, so the TRACK_INDEX extra refers
		// to this playlist; index 0 is used when there is no playlist.
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;

				int trackIndex = 0;

				if  (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}

				Intent playIntent = new Intent (audioService.getPlayAction(),
				null,
				this, audioService.getClass());

				playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264127");

			}


		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this, audioService.getClass());

				startService(pauseIntent);
			}

		} else if (buttonId == R.id.stop) {
			if  (audioService != null) {
				// stop playing
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this, audioService.getClass());

				startService(stopIntent);
			}

		} else if (buttonId == R.id.prev) {
			// On the local path only the playlist's current index changes; no play request is
			// sent.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
				this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// step back without the service
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
				this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// step forward without the service
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			// indicator and button are the same

			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
			{
				// set it to shuffle
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				// set it to sequential
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			// indicator and button are the same

			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

			// Tapping the repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF; a missing playlist or mode counts as OFF.
			switch (repeatMode)
			{
			case OFF:
				// set it to one
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				// set it to all
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				// set it to off
				setRepeatMode(RepeatMode.OFF,  getString(R.string.repeat_is_off));
				break;

			default:
			}
		}
	}

	/**
	 * True for a non-null address that differs from lastBadHtml; onPrepareDialog fetches stream
	 * info only in that case and otherwise shows the item's own details. A null address gives
	 * false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	/*
	 * Dialog callbacks
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// The result dialog is built once and refilled by onPrepareDialog each time it is shown;
		// cancelling the loading dialog stops the fetch.
		switch (id) {

		case DIALOG_INFO_RESULT_ID:
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			infoDialogView = li.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the result dialog ends the showing state, so a later
							// recreation does not restore it.
							showingTrackInfo = false;
						}
					});

			infoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			AlertDialog dlg = infoDialogBuilder.create();

			return dlg;

		case DIALOG_INFO_LOADING_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel task
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingItem = null;

						// When a task was running, the dialog is removed rather than kept, so the
						// next showDialog builds a new one.
						removeDialog(DIALOG_INFO_LOADING_ID);
					}
				}
			});

			return progressDialog;

		default:
			Dialog defaultDialog = super.onCreateDialog(id);

			return defaultDialog;
		}
	}

	/**
	 * Further bundle keys, saved in onSaveInstanceState and restored in onCreate.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_INFO_GETTING = "GettingTrackInfo";
	private static final String KEY_SHOWING_INFO = "ShowingTrackInfo";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	private View infoDialogView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Set in onCreate for fresh starts not opened from a notification; cleared once setupList or
	 * onServiceConnected has considered the first-track autoplay.
	 */
	private boolean autoPlayPending;

	/**
	 * Fills a dialog each time it is shown: the result dialog from the info fields, and the
	 * loading dialog by starting the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_INFO_RESULT_ID:
			// display track info
			if (showingTrackInfo) {
				if (infoDialogView != null) {
					TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;
						// A missing title shows the track_has_no_title text rather than an empty
						// line.
						if (infoTitle != null && infoTitle.length() > 0) {
							title = infoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}


					// artist
					View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
					View artistLineHeading = infoDialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);

					// Each optional section's heading, divider and text are shown or hidden
					// together, so an empty value leaves no orphan heading.
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLineHeading != null) {
							artistLineHeading.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						// no artist for this track
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLineHeading != null) {
							artistLineHeading.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// album
					View albumHeading = infoDialogView.findViewById(R.id.album_heading);
					View albumLineHeading = infoDialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);

					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLineHeading != null) {
							albumLineHeading.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						// no album for this track
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLineHeading != null) {
							albumLineHeading.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// year
					View yearHeading = infoDialogView.findViewById(R.id.year_heading);
					View yearLineHeading = infoDialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);

					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLineHeading != null) {
							yearLineHeading.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						// no year for this track
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLineHeading != null) {
							yearLineHeading.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// shoutcast

					View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineHeading = infoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineHeading != null) {
							shoutcastLineHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						// no shoutcast for this track
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLineHeading != null) {
							shoutcastLineHeading.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// description
					View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
					View descriptionLineHeading = infoDialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);

					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLineHeading != null) {
							descriptionLineHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out; a
							// scroll done before layout would have no content to move over.
							final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						// no description for this track
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLineHeading != null) {
							descriptionLineHeading.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}

			break;

		// Live streams get a StreamInfoTask when isNewBadHtml allows it, otherwise empty stream
		// info. Assets are read through an AssetFileDescriptor and other items by address, each
		// reporting to a listener built for this activity and item. Without a pending item, an
		// error toast task is posted.
		case DIALOG_INFO_LOADING_ID:
			AudioItem requestedItem = pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {

					if (isNewBadHtml(requestedItem.uri)) {
						pendingItem = requestedItem;
						Radio264127StreamInfoListener callback = new Radio264127StreamInfoListener(this, requestedItem);

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoLoadTask = streamTask;
						streamTask.execute(new String[]{requestedItem.uri});
					} else {
						// Skips the network and goes straight to the result dialog with
						// StreamInfo.empty().
						showTrackInfo(requestedItem, StreamInfo.empty());
					}
				} else {
					pendingItem = requestedItem;

					// get track info, bring up modal dialog
					Radio264127TrackInfoListener callback = new Radio264127TrackInfoListener(this, requestedItem);

					if (requestedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoLoadTask = assetTask;
						try {
							String trackName = requestedItem.uri;

							// prefix asset directory if set

							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder, when set, prefixes the asset name. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
							// folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackName : trackName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and a
							// posted Radio264127ShowInfoTask handles the item instead.
							e.printStackTrace();
							infoLoadTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Radio264127ShowInfoTask(this, requestedItem));
							}
						}
					} else {
						// remote
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoLoadTask = remoteTask;
						remoteTask.execute(new String[]{requestedItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio264127ErrorToastTask(this));
				}
			}

			break;
		}


	}

	/**
	 * Clears the task state at once, then, on the handler's thread, removes the loading dialog,
	 * fills the info fields and shows the result dialog.
	 */
	void showTrackInfo(final AudioItem playlistItem, final StreamInfo streamInfo) {

		infoLoadTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_INFO_LOADING_ID);

					// Comparing by identity with StreamInfo.empty() treats the shared empty value
					// like null: only the item title is shown and the stream section is blanked.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						infoTitle = playlistItem.title;
						infoShoutcast = "";
					} else {
						// Example: item title "Station" and song "Tune" give a title of "Station",
						// two line breaks, then "Tune". The status line reads online for any
						// non-zero status, and the listener counts and bitrate each follow on
						// their own line.
						String vbreak = System.getProperty("line.separator");
						// stream item; show available information

						// Title and streamer metadata
						if (streamInfo.getSongTitle().length() > 0) {
							infoTitle = playlistItem.title + vbreak + vbreak + streamInfo.getSongTitle();
						} else {
							infoTitle = playlistItem.title;
						}

						// Listener counts and bitrate
						infoShoutcast = getString((streamInfo.status != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline) + vbreak +
								getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
										Integer.valueOf(streamInfo.uniqueListeners)) + vbreak +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + vbreak +
								getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + vbreak +
								getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
					}


					// Blank artist, album and year make onPrepareDialog hide those sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = playlistItem.description;

					// Starts each new result at the top instead of at an earlier dialog's offset.
					infoScrollY = 0; // scroll to the top

					showingTrackInfo = true;

					showDialog(DIALOG_INFO_RESULT_ID);

					isNewBadHtml(playlistItem.uri);
				}
			});
		}
	}

	/*
	 * Pause/resume blinker
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time according to blinkVisible and then flips it, so
			// the time alternates while paused. Code that stops the timer sets the view VISIBLE
			// again so it is not left hidden.
			if (timeCurrentView != null) {
				// blink the time
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}

	});
	/**
	 * View references found lazily; onStop clears trackTitleView and seekBar so they are looked up
	 * again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/*
	 * Seekbar updater
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Copies the service position into the seek bar and time text, and reposts itself one
			// second later only while playing, so the chain ends on pause or stop. A position of
			// -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));

					} else {
						// error
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					// see if we need to schedule a recall
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int pos = audioService.getPosition();

					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						// error
						setTimeText("0:00");
					}

					// see if we need to schedule a recall
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Inflates the controls, wires the buttons and list, and restores saved dialog and refresh
	 * state. It then gets a playlist: through the manager when the resource playlist is expandable
	 * and the manager is idle, or built at once from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		broadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Radio264127_activity_title);

		// inflate the controls from the included stub layout

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it with an id
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			// if we couldn't inflate, just hide stub
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Configure the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean recoveredInfoTask = false;

		if (savedInstanceState != null) {
			// recover saved infotask
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_INFO);
			// A recovered dialog or pending fetch later forces a playlist load with a maximum age
			// of 0.
			recoveredInfoTask = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_INFO_GETTING);
			if (pendingItem != null) {
				recoveredInfoTask = true;
			}

			infoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
			infoYear = savedInstanceState.getString(KEY_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			// The intent's AutoPlayTrack is honoured only on a fresh start, never after
			// recreation. Opening from a notification also disables the first-track autoplay.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// autoplay for non-configuration restarts only
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is not already loading or expanding, this screen starts the work.
		// Otherwise it waits for the manager's broadcast and only restores its flags and spinner.
		if (!Radio264127_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264127_track_types, R.array.Radio264127_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// 86400000 ms is 24 hours; a recovered info dialog lowers it to 0.
				long maxAge = 86400000L; // 24 hours

				if (showingTrackInfo || recoveredInfoTask) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the resource arrays, with
				// automatic source, the saved shuffle mode, repeat off and this class's name as
				// id, and is shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio264127/radio_playlist_1041433_437239_264127";

				PlaylistExpander tracks = expander.fromResources(this, R.array.Radio264127_track_files,
						R.array.Radio264127_track_titles, R.array.Radio264127_track_descriptions,
						R.array.Radio264127_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				// This is the same id expandPlaylist assigns, so both build paths give the
				// playlist the same id.
				tracks.id = getClass().getName();

				playlist = tracks.build();

				// initial setup

				setupList();


			}
		} else {
			// A restored instance keeps its saved flags; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264127_track_types, R.array.Radio264127_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner for an expansion that is already running.
			if (Radio264127_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * A color of -1 means the text color is taken from the toolbar theme, if there is one. That
	 * color then tints the play, pause and stop icons with SRC_IN and colors the title and time
	 * text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			textColor = color;
		}

		// The accent starts as the text color and is replaced by the theme's accent when a toolbar
		// theme exists.
		accentColor = textColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Looks the time view up lazily before writing to it.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Reloads the content ad into the same layout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {


		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * Saves list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		// in case no configuration change immediately follows
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED triggers a new expansion and SAVED a reload with a 24-hour
	 * maximum age; other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio264127_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// call service to expand

				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// stored playlist; reload it
				long maxAge = 86400000L; // 24 hours

				loadPlaylist(maxAge);
			}
		}


	}

	// Track rotation
	private int rotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred request.
	 */
	void stopRefreshAnimation() {
		// turn off the spinner

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressOnReady = false;
	}

	/**
	 * Marks that a configuration change is retaining this instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks parent reachability through the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * Writes the dialog, fetch and refresh state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		if (pendingItem != null) {
			savedInstanceState.putParcelable(KEY_INFO_GETTING, pendingItem);
		}

		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_INFO, showingTrackInfo);

		// The scroll offset is read live from the open dialog, so a rotation keeps the reader's
		// place.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_INFO_SCROLL_Y, infoScrollY);
			}
		}

		savedInstanceState.putString(KEY_INFO_TITLE, infoTitle);
		savedInstanceState.putString(KEY_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(KEY_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(KEY_INFO_YEAR, infoYear);
		savedInstanceState.putString(KEY_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(KEY_INFO_DESCRIPTION, infoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds the audio service unless it is bound or binding, registers the
	 * three receivers and refreshes the controls; refreshPlaybackUi does nothing until the service
	 * is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Get the audio service

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent audioIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
			null,
			this, AudioService.class);


			// add player type
			audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE creates the service if needed, and audioConnection receives it.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);

		}

		// Receive intents from audio service

		if (audioReceiver == null) {
			// Receivers are created only when null. onStop unregisters and nulls them, so each
			// onStart registers a fresh set.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// receive intents from ringtone service
		if (ringtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Receive intents from playlist managers

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();

	}


	/**
	 * Gate used by the receivers, controls and skip buttons: true only when there is a service and
	 * a playlist and the service holds the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index in the
	 * activity's private preferences. Nothing is saved without a layout manager.
	 */
	private void savePlaybackState() {
		int listIndex = 0;

		if (layoutManager != null) {
			// get the first displayed track index
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: an empty or not yet laid out list reports NO_POSITION, which is stored as
			// 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// save state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * task, unbinds, unregisters the receivers, stops blinking and progress updates, and drops
	 * view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();


		if (playlistExpandable && !Radio264127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister from intents from the audio receiver
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from intents from the ringtone service
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from intents from the playlist manager
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();

		if (seekBar != null) {
			// The updater may be posted on either view, so callbacks are removed from both.
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Cleared so the next refresh looks the views up again; a null trackTitleView also makes
		// refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * Publishes a playlist carrying this screen's path, id, shuffle and repeat settings as the
	 * manager's current playlist. It then asks the manager to expand it with the resource array
	 * ids and save the result; the spinner runs until a PLAYLIST_EXPANDED or error broadcast.
	 */
	private void expandPlaylist() {

		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Radio264127_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio264127/radio_playlist_1041433_437239_264127";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		// set static Radio264127 copy
		Radio264127_PlaylistManager.setCurrentPlaylist(expander.build());

		// let the service know what the local files are in case it needs to expand

		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264127_track_files);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264127_track_titles);

		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264127_track_descriptions);

		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264127_track_types);


		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264127_playlist.json");

		// save expanded playlist
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshAnimation();
	}

	/**
	 * Publishes the screen's playlist as the manager's current one before starting the save under
	 * the JSON file name.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.SAVE", null,
				this, Radio264127_PlaylistManager.class);

		// set filename
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264127_playlist.json");

		// update current playlist
		Radio264127_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track if it is part of it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Index recovery runs only when the service's playlist does not match the screen's
				// old playlist but is the same playlist as the new one. A different playlist in
				// the service returns early and is left alone.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// If the service's index is unset or no longer points at the item it is
					// playing, the playing item is looked up in the new playlist, first as an item
					// and then by address. Example: index -1, with the playing item at position 5
					// of the new list, sets the new cursor to 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();

						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service exists and either has no playlist or passed the checks
			// above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true; // earlier devices assume permission
	}
	/**
	 * A grant for request code 1 to 3 starts the matching ringtone job on the stored track index,
	 * since the callback does not carry it. A denial does nothing further, and the pending pair is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {


		boolean granted;
		switch (requestCode) {
			case 1: {
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				// Ignore all other requests.
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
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
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264127_activity_title);
	}

	/**
	 * A background of -1 leaves the controls' color unchanged; the foreground color, -1 or not,
	 * goes to applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}


	/**
	 * Stores the text even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(String newStatusText) {
		// change track title
		statusText = newStatusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}


	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone request has a phone radio; each
	 * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type.
	 */
	private void startRingtoneSet(int index, int ringtoneType) {
		boolean mExternalStorageWriteable = false;
		// check for external storage

		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable, so read-only mounts fail.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			mExternalStorageWriteable = false;
		}

		if (!mExternalStorageWriteable) {
			// cancel operation
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			// no playlist to set ringtone from; cancel operation
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}

		if (item == null) {
			// no item selected; cancel operation
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

		ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(ringtoneIntent);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache records for the playlist's items with files on
	 * disk and with the service's current playback, returning whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio264127 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// for each item in the playlist that is in the cache, reset the track status based on
			// the cached resources and the current playing state

			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// cacheOnly comes from NetworkState.isWifi() and allowDownload from
				// NetworkState.isDownloadAllowed(); both are read once per pass.
				boolean cacheOnly = NetworkState.isWifi();
				boolean allowDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Playback statuses apply only when the service is on this playlist; otherwise
					// no item counts as playing.
					boolean isOwner = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isOwner ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// The loop stops early when the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null) {
							continue;
						}

						String cacheSource = playlistItem.uri;
						boolean isPlayingItem = playlistItem.isSameAs(playingItem);

						if (activity.cacheService.isAvailable(cacheSource)) {
							// we have a record for this cached resource
							CacheItem itemRecord = activity.cacheService.getItem(cacheSource);

							// A cached record stays cached only when cacheOnly is true and its
							// file exists; otherwise it is unmarked. A downloaded but unmarked
							// record is promoted to cached under the same test, or reset to NONE.
							if (itemRecord.cached) {
								if (!(cacheOnly && activity.isCachedFilePresent(itemRecord.fileName))) {
									activity.cacheService.markCached(cacheSource, false);
									updated = true;
								}
							} else if (itemRecord.state == CacheState.DOWNLOADED) {
								if (cacheOnly && activity.isCachedFilePresent(itemRecord.fileName)) {
									activity.cacheService.markCached(cacheSource, true);
								} else {
									activity.cacheService.setItemStatus(cacheSource, CacheState.NONE);
								}
								updated = true;
							}

							CacheState state = itemRecord.state;

							// Queued items are queued again when downloads are allowed. An item
							// marked PLAYING or STREAMING that is not the service's current item
							// of this playlist becomes STOPPED.
							if (allowDownload && state == CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.cacheService.queueDownload(playlistItem.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isOwner || !isPlayingItem)) {
								// this item is not actually playing
								activity.cacheService.setItemStatus(cacheSource, CacheState.STOPPED);
								updated = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused.
						if (isOwner && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								CacheState playingState;

								if (activity.audioService.isStreaming()) {
									playingState = CacheState.STREAMING;
								} else {
									playingState = CacheState.PLAYING;
								}

								activity.cacheService.setItemStatus(cacheSource, playingState);
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(cacheSource, CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback status is touched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null) {
							continue;
						}

						String cacheSource = playlistItem.uri;

						if (activity.cacheService.isAvailable(cacheSource)) {
							CacheItem itemRecord = activity.cacheService.getItem(cacheSource);

							if (itemRecord.cached) {
								if (cacheOnly && activity.isCachedFilePresent(itemRecord.fileName)) {
									continue;
								}

								activity.cacheService.markCached(cacheSource, false);
							} else {
								if (itemRecord.state != CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheOnly && activity.isCachedFilePresent(itemRecord.fileName)) {
									activity.cacheService.markCached(cacheSource, true);
								} else {
									activity.cacheService.setItemStatus(cacheSource, CacheState.NONE);
								}
							}

							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return Boolean.valueOf(updated);

		}

		/**
		 * Redraws the list only when records changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Mirrors service broadcasts into the controls, seek bar, time and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only process actions if this playlist is the one playing

			if (!isPlayingThisPlaylist()) {
				// Broadcasts while the service is on another playlist are ignored, so playback
				// started elsewhere does not alter these controls.
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// The state extra is parsed with valueOf, so it must be a PlaybackState constant
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
				// Preparing shows the pause button, stops any blinking with the time left visible,
				// and resets progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);

					if (blinkTimer != null && timeCurrentView != null ) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;

				// Stopped resets progress, shows the play button, stops blinking and blanks the
				// title unless it already shows the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					updateControls(false);

					if (blinkTimer != null && timeCurrentView != null ) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// clear now playing text
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}

					break;

				// Playing reloads the title and position and starts the per-second updater through
				// refreshPlaybackUi.
				case Playing:
					refreshPlaybackUi();
					updateControls(true);

					if (blinkTimer != null && timeCurrentView != null ) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;

				// Paused starts the blinking time.
				case Paused:
					updateControls(false);

					// start blinking the time
					if (blinkTimer != null ) {
						blinkTimer.start();
					}

					break;

				default:
					break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when it is present and always update the time
				// text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

				String displayTitle = trackTitle;

				// Empty text shows the no_track placeholder. Text arriving while the service is
				// stopped is blanked, unless the title already shows the placeholder.
				if (trackTitle == null || trackTitle.length() == 0) {
					displayTitle = getString(R.string.no_track);
				} else {
					// see if we're actually playing
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();

						if (playbackState == AudioService.PlaybackState.Stopped) {
							// stopped but text is set; clear it
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								displayTitle = "";
							}
						}
					}
				}

				setTrackTitle(displayTitle);

			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message changes nothing.
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}

			}
		}
	}

	/*
	 * Audio service connection
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, restarts blinking if this
		// playlist is paused, reconciles the playlists and then runs any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Initialize UI

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// start blinking the time
				if (blinkTimer != null ) {
					blinkTimer.start();
				}
			}

			// If the service holds a non-empty copy of this same playlist, the screen adopts the
			// service's object so both share one cursor. If the service holds none or an empty
			// one, it gets the screen's playlist. A different non-empty service playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist backgroundPlaylist = audioService.getPlaylist();
				if (backgroundPlaylist != null && backgroundPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(backgroundPlaylist)) {
						playlist = backgroundPlaylist;
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(backgroundPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Same rules as setupList. Clearing both flags here means that whichever of the
				// two first runs with both a playlist and a service performs the autoplay.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0); // first one
					}

					autoPlayPending = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};



	/**
	 * Receives the cache service, then calls selectFile before requestLoad with the two data file
	 * names.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");

			cacheService.requestLoad("Radio264127_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Row to autoplay from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the screen's, keeps
	 * its repeat mode and the saved shuffle mode, is synced with the service and shown; a
	 * PLAYLIST_NOT_LOADED result starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// if the service has no playlist or is playing this one, hand it the loaded playlist
				boolean changePlaylist = (audioService != null) && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));

				// changePlaylist, above, compares the service with the old playlist, so it must be
				// computed before playlist is replaced. The repeat mode is carried over from the
				// old playlist, and the shuffle mode comes from preferences.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio264127_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist; // hand off to the UI

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// setup list
					setupList();

					// A loaded playlist is saved again right away.
					savePlaylist();

					// The playlist is handed to the service when the service had no playlist or
					// was playing the old one.
					if (changePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					// (re-)initialize player UI to reflect service state
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// start blinking the time
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// PLAYLIST_NOT_LOADED falls back to expanding the playlist.
				expandPlaylist();

			} else if ("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean changePlaylist = (audioService != null) && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

				ShuffleMode shuffleMode = getPlaylistMode();

				// Playlist manager has set the current playlist so it can be retrieved as a global
				Playlist newPlaylist = Radio264127_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					if (changePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist was returned.
				stopRefreshAnimation();

			} else if ("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (stateText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateText);

					// Only an expansion error stops the spinner; save and load errors are ignored
					// here.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}

		}

	}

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
	 * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
	 * manager it assumes a radio is present.
	 */
	private boolean isCellularAvailable() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Does nothing until the service is bound, or while the service plays another playlist.
	 */
	private void refreshPlaybackUi() {
		// fill in track title and time with current track name and position

		if (audioService == null) {
			return;
		}

		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				// The title is read again only when trackTitleView is not yet cached, which
				// playTrack and onStop arrange by clearing it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					// error
					setTimeText("0:00");
				}

				// see if we need to schedule an update
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the callback first keeps a single updater chain when this runs
					// repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);

				}
			} else {
				setTimeText("0:00");
			}

			// update play/pause button states
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Handle update of play/pause button state
	 */
	private void updateControls(boolean isPlaying) {
		// update play/pause button state
		boolean track = isPlaying && isPlayingThisPlaylist();
		// Pause shows only while this playlist is playing; otherwise play shows.
		if  (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if  (playButton != null) {
			if (track) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if  (pauseButton != null) {
			if (track) {
				pauseButton.setVisibility(View.VISIBLE);

			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Sets the playlist cursor, then plays through the service if the adapter has an item at that
	 * index. An index with no item returns after moving the cursor.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (audioListAdapter != null) {
			item = audioListAdapter.getItem(trackIndex);
		}

		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start the playback service
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
			null,
			this, audioService.getClass());

			serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);

			startService(serviceIntent);

			// Cleared so the following refresh reads the now-playing title again.
			trackTitleView = null;

			// If the connection is not marked bound, the same play intent is used to bind;
			// otherwise the controls are refreshed at once.
			if (!serviceBound) {
				// bind to the audio service

				serviceBinding = true;

				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

}
