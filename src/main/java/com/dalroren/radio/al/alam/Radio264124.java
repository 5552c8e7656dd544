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

public class Radio264124 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether a parent screen is
	 * reachable under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Keys in the activity's own getPreferences file. savePlaybackPrefs writes the scroll
	 * position, the player state name and the current index, and refreshList reads the scroll
	 * position back to restore the list.
	 */
	private static final String PREF_LIST_SCROLL_POS = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the shared PREFS_FILENAME file rather than in getPreferences. They hold enum names,
	 * so getPlaylistMode rebuilds the shuffle mode with valueOf, and a renamed enum constant would
	 * make that call throw.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so the track-info dialog, the refresh spinner and the title survive a configuration
	 * change.
	 */
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, once
	 * writing is allowed, resumes the storage-permission step with the saved request code and
	 * position.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Each storage request code stands for one sound target, in requestStoragePermission and in
	 * onRequestPermissionsResult alike: 1 is the ringtone, 2 the notification sound and 3 the
	 * alarm sound.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_1 = 1;
	private static final int REQUEST_STORAGE_PERMISSION_2 = 2;
	private static final int REQUEST_STORAGE_PERMISSION_3 = 3;
	/**
	 * Parallel resource arrays that describe the built-in playlist. onCreate passes them to
	 * PlaylistExpander.fromResources and Playlist.isExpandable, and expandPlaylist sends their ids
	 * to the manager service.
	 */
	private static final int PLAYLIST_TITLES_ID = R.array.Radio264124_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_ID = R.array.Radio264124_track_descriptions;
	private static final int PLAYLIST_FILES_ID = R.array.Radio264124_track_files;
	private static final int PLAYLIST_TYPES_ID = R.array.Radio264124_track_types;
	/**
	 * Ids for the showDialog and onCreateDialog mechanism. STREAM_INFO_DIALOG is the spinner shown
	 * while metadata is fetched, and TRACK_INFO_DIALOG is the result view that replaces it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int STREAM_INFO_DIALOG = 3;
	/**
	 * Context-menu group ids: the menu item id carries the row position and the group id picks the
	 * action in onContextItemSelected. In this class onCreateItemContextMenu adds groups 1, 2, 3,
	 * 4 and 6, and the switch in onContextItemSelected also handles groups 11 to 19.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int PLAY_CONTEXT_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int RESET_CONTEXT_GROUP = 14;
	private static final int START_PLAY_CONTEXT_GROUP = 15;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int RESET_PROGRESS_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;
	private static boolean firstRun = true;
	/**
	 * Receives the container swatch color in onToolbarSwatchReady, which also paints the
	 * music-controls background with it.
	 */
	private int toolbarColor;
	/**
	 * Passed to StationNames.getName when sharing has no track text to use. It stays -1 unless
	 * other code sets it.
	 */
	int stationIndex = -1;
	/**
	 * Describes a pending permission flow. The request code picks ringtone, notification or alarm,
	 * and permissionType holds the playlist position that is later handed to setAsRingtone. Both
	 * are -1 while nothing is pending, and the ends of the flow reset them.
	 */
	private int permissionRequestCode = -1;
	private int permissionType = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Bound service references. audioService is filled in onServiceConnected and cleared in
	 * onDestroy, and callers check it for null because it stays absent until the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set by the connection callbacks and cleared in onStop after unbinding; onStart and playTrack
	 * bind only while it is false.
	 */
	private boolean serviceBound;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Local broadcasts reach only the receivers registered here, which onStart registers and
	 * onStop unregisters again.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast that showToast reuses, so a new message replaces the text of that same toast.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls. applyThemeColors overwrites them, and onCreate calls it with
	 * -1 so they are taken from the toolbar theme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Feature switches for the row context menu. onCreateItemContextMenu adds an entry only when
	 * its switch is on, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility that the blink ticker applies to the time view; each tick applies it and
	 * then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cancelled and dropped in onStop, so a background cache pass does not outlive the visible
	 * screen.
	 */
	private Radio264124.CacheSyncTask syncTask;
	/**
	 * Root view of the track-info dialog layout. It is inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, written by fillStreamInfo or the file-tag listener before
	 * showDialog. They are kept in the instance state so the dialog can be rebuilt after a
	 * rotation; trackInfoScrollY is the scroll offset of the description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved in the instance state, and a non-null
	 * value on restore makes onCreate treat the launch as resuming that fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the spinner dialog is cancelled or the activity
	 * is destroyed, and cleared once results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Declared volatile and kept across rotation through the instance state. isNewBadHtml compares
	 * it with a live stream's uri to decide whether stream details are fetched.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource playlist needs the manager
	 * service. In that case the playlist is loaded, expanded and saved through
	 * Radio264124_PlaylistManager instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. The first of
	 * onServiceConnected or refreshList that finds both the service and a playlist starts track 0
	 * if the service is stopped or paused on another playlist, and then clears the flag.
	 */
	private boolean autoStartPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;
	private static final int LAYOUT_ID = R.layout.audio_main;
	private static final int CONTROLS_STUB_LAYOUT_ID = R.layout.radio_controls;
	private static final int ACTION_BAR_TITLE_ID = R.string.Radio264124_activity_title;
	/**
	 * Shared preferences file for the shuffle and repeat modes, opened through getPlaybackPrefs.
	 */
	private static final String PREFS_FILENAME = "com.dalroren.radio.al.alam.AudioActivity";
	private static final String PLAYLIST_FILENAME = "Radio264124_playlist.json";
	private static final String PLAYLIST_FOLDER = "Radio264124/radio_playlist_1041433_437239_264124";
	/**
	 * Passed as the max-age extra of the playlist LOAD action by onCreate and onRestart;
	 * 86,400,000 ms is 24 hours.
	 */
	private static final int AUTO_EXPAND_DELAY_MILLISECS = 86400000;
	/**
	 * Category, action and label for the Analytics.logEvent calls made on user play actions;
	 * refresh logs the same category and label with the "Refresh" action.
	 */
	private static final String CATEGORY_ANALYTICS = "Radio";
	private static final String ACTION_ANALYTICS = "Play";
	private static final String LABEL_ANALYTICS = "Radio264124";
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. It is read only when
	 * there is no saved state, so a rotation does not replay it. A value of -1 means none, and any
	 * other value takes precedence over autoStartPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection for AudioService. Besides storing the reference, it reconciles the service's
	 * playlist with this screen's playlist and carries out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over through serviceReference, and the null checks that
			// follow allow for get() returning nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refreshing first puts the title, time and buttons right even when the code below
			// returns early because there is no playlist.
			refreshPlaybackUi();

			// If the service is already paused on this playlist, the time display starts blinking
			// at once, as the Paused broadcast would make it do.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// With no playlist yet, the auto-play flags stay set, and refreshList uses them up
			// once the playlist arrives.
			if (playlist == null || audioService == null)
				return;

			// A service with no playlist, or an empty one, takes this playlist. A service holding
			// the same playlist keeps its own instance, which this screen and its adapter adopt so
			// that the current index and state are shared. A service holding a different playlist
			// is left untouched.
			Playlist playlistService = audioService.getPlaylist();
			if (playlistService == null || playlistService.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else {
				if (playlist.isSamePlaylist(playlistService)) {
					playlist = playlistService;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistService);
					}
				}
			}

			// An explicit track wins over the plain auto-start of track 0. Either one plays only
			// when the service is stopped or paused on another playlist, so music that is already
			// playing is not restarted. Example: launched with AutoPlayTrack 2 while the service
			// is paused on this playlist, nothing plays and both flags are cleared.
			if (autoPlayTrack >= 0) {
				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at the shared cache file first and then asks it to load
			// this station's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio264124_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// streamInfoLoader is dropped together with the binding.
			streamInfoLoader = null;
		}
	};
	// Toggles the time display on and off while playback is paused.
	private BlinkTimer ticker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The time view blinks only after setTimeText has looked it up. Until then a tick does
			// nothing and blinkVisible is not flipped.
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation recorded in onCreate; it is -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Builds the "listening to" share text for one item. Example: title "Song", artist "A", no
	 * album and year "1999" give "Song (A, 1999)", and a remote item then gets a space and its uri
	 * appended. When the item has no title, the uri alone is used. The result always passes
	 * through the listening_to format, and a null item passes an empty string to it.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";
		
		if (item != null) {
			result = item.title;
			
			// Metadata goes inside parentheses, separated by commas in artist, album, year order,
			// and only the non-empty parts appear. When all three are empty, the bare title is
			// kept.
			if (result != null && result.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					String value = title + " (";
					
					if (hasArtist) {
						value = value + artist;
						if (hasAlbum)
							value = value + ", " + album;
						if (hasYear)
							value = value + ", " + year;
					} else if (hasAlbum) {
						value = value + album;
						if (hasYear)
							value = value + ", " + year;
					} else if (hasYear)
						value = value + year;
					
					title = value + ")";
				}
				
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				
				result = title;				
			} else {
				// An item without a title falls back to its uri. If the uri is empty too, result
				// stays "" and only the format text remains.
				String value = item.uri;
				if (value != null && value.length() > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Starts the storage-permission step for setting a sound and remembers the request code and
	 * position, because the outcome can arrive later in a dialog callback or in
	 * onRequestPermissionsResult. If the permission is already held, it acts at once and clears
	 * the pending pair.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		permissionRequestCode = requestCode;
		permissionType = type;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog shows it first. OK issues the
			// real request, while Cancel or dismissing the dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                        // showConfirmDialog routes both buttons to this listener, so the
		                        // button id decides whether to ask for the permission or give up.
		                        switch (id) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                            	ActivityCompat.requestPermissions(Radio264124.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										permissionRequestCode);                    
		                                break;
		                            case DialogInterface.BUTTON_NEGATIVE:
		                            	permissionRequestCode = -1;
                        				permissionType = -1;
		                                break;
		                            default:
		                            	permissionRequestCode = -1;
                        				permissionType = -1;
		                                break;
		                        }
		                    }
		                }, new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                        permissionRequestCode = -1;
	                        	permissionType = -1;
		                    }
		                });
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// With the permission already granted, the request code picks the sound type directly,
			// with no round trip through onRequestPermissionsResult.
			switch (requestCode) {
				case REQUEST_STORAGE_PERMISSION_1: {
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_STORAGE_PERMISSION_2: {
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_STORAGE_PERMISSION_3: {
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			permissionRequestCode = -1;
			permissionType = -1;
		}
	}

	/**
	 * Hands one playlist item to SetRingtoneService as a ringtone, notification sound or alarm
	 * sound; position is a playlist index and ringtoneType a RingtoneManager type. Each failed
	 * precondition shows a toast and stops: external storage not mounted, no playlist, an invalid
	 * index, a live stream, or a ringtone on a device without phone hardware.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType))
								, Toast.LENGTH_LONG)
									.show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// The service receives the item, the playlist folder and the type.
						// SetRingtoneReceiver is registered for the service's RINGTONE_SET and
						// ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType))
					, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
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
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Lowercases "Radio" and appends "_event", which gives "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks Radio264124_PlaylistManager to load the saved playlist file, passing maxAgeMillisecs as
	 * the max-age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.LOAD", null, this,
				Radio264124_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader streamInfoLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, set only while the menu keeps it. showRefreshSpinner remembers a
	 * spinner request made before the menu existed, and refreshPending decides whether the refresh
	 * item stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean showRefreshSpinner;
	private boolean refreshPending;
	/**
	 * True while the track-info dialog is meant to be visible. It is saved across rotation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's playlist. It is replaced when the manager delivers a playlist or when the
	 * service's instance of the same playlist is adopted.
	 */
	private Playlist playlist;
	/**
	 * View references looked up lazily. titleView and seekBar are nulled in onStop, and a null
	 * titleView makes refreshPlaybackUi fetch the now-playing text again.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Finishes a stream-info fetch. The pending state is cleared at once, and the swap from
	 * spinner to info dialog is posted to the handler, which was created with the activity and so
	 * runs on its thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing the spinner rather than just dismissing it makes the next
					// showDialog build it again through onCreateDialog.
					removeDialog(STREAM_INFO_DIALOG);
					fillStreamInfo(item, info);
					// A new result starts at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track-info fields for a live stream. Example: item title "Station" and stream name
	 * "Jazz" give the title "Station", two line breaks, then "Jazz", followed by a block of
	 * status, listener, peak, maximum and bitrate lines. With no info only the item title remains
	 * and the stream block is empty, so onPrepareDialog hides that section.
	 */
	private void fillStreamInfo(AudioItem item, StreamInfo info) {
		String string;

		if (info != null && info != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = info.name != null && info.name.length() > 0
					? item.title + nl + nl + info.name : item.title;
			string = getString(info.status != 0 ? 
					R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ nl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ nl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			string = "";
		}
		// Artist, album and year are blanked, so tags left from an earlier file dialog do not
		// appear under a stream.
		trackInfoShoutcast = string;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on the button id. Dismissing the
	 * dialog with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the list scroll position and, when there is a playlist, its player state name and
	 * current index. The first completely visible row is stored, and -1 (no row fully visible) is
	 * saved as 0. Nothing is written until onCreate has created the layout manager.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
			if (editor != null) {
				editor.putInt(PREF_LIST_SCROLL_POS, listIndex);
				if (this.playlist != null) {
					String stateName = playlist.playerState.name();
					editor.putString(PREF_PLAYER_STATE, stateName);
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Switches between the play and pause buttons. The pause button shows only when the argument
	 * is true and the service is on this playlist; in every other case the play button shows.
	 * Callers pass audioService.isPlaying() or a fixed value chosen from the broadcast state.
	 * Example: while the service plays another playlist, play stays visible.
	 */
	private void updatePlayButtons(boolean saveState) {
		boolean canPlay = true;

		if (saveState && isPlayingPlaylist()) {
			canPlay = false;
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(
					R.id.play));
		}
		if (playButton != null) {
			if (!canPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(
					R.id.pause));
		}
		if (pauseButton != null) {
			if (!canPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name, and an existing file at the
	 * path the service resolves for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From Android M on, writing system settings needs a right the user grants, which
	 * Settings.System.canWrite reports. Earlier versions always get true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the user to allow writing system settings before the storage step. OK opens the system
	 * page for this package, and onActivityResult then resumes requestStoragePermission with the
	 * saved pair.
	 */
	private void requestSettingsPermission(int requestCode, int type) {
		permissionRequestCode = requestCode;
        permissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            	permissionRequestCode = -1;
                        		permissionType = -1;
                                break;
                            default:
                            	permissionRequestCode = -1;
                        		permissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionType = -1;
                    }
                });
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
	 * service holds a different playlist, this method returns without changing anything. For the
	 * same playlist the current index is carried across, and the service's player state is copied
	 * over before the new playlist is handed over. A service with no playlist simply receives the
	 * new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// matches is checked against the screen's playlist field, which the only caller
				// has already set to newPlaylist; a match skips carrying the index across.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first by
					// identity and then by uri. Example: index -1 and a current item whose uri
					// sits at row 2 of the new list give index 2. No match leaves -1, and the
					// index is applied only if isValidIndex accepts it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							index = newPlaylist.indexOf(serviceCurrentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Applies a shuffle mode to both the screen's playlist and the service's playlist and persists
	 * it, so getPlaylistMode returns it from then on. A non-empty message is also shown as a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and to the local playlist and persists it. The repeat
	 * indicator decides the next mode by reading playlist.repeatMode back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tints the playback controls. A value of -1 takes the primary color from the toolbar theme
	 * and keeps the old value if no theme resolves; any other value is used as it is. The
	 * secondary color starts equal to the primary color and becomes the theme's accent color when
	 * a theme resolves.
	 */
	private void applyThemeColors(int customColor) {
	    if (customColor == -1) {
	        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        
	        if (themeResId != 0) {
	            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
	        }
	    } else {
	        primaryColor = customColor;
	    }

	    secondaryColor = primaryColor;
	    final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

	    if (themeResId != 0) {
	        secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
	    }

	    ImageView playImageView = (ImageView) findViewById(R.id.play);
	    if (playImageView != null) {
	    	playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView pauseImageView = ((ImageView) findViewById(R.id.pause));
	    if (pauseImageView != null) {
	    	pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView titleTextView = (TextView) findViewById(R.id.track_title);
	    if (titleTextView != null) {
	    	titleTextView.setTextColor(primaryColor);
	    }
	    
	    TextView timeTextView = (TextView) findViewById(R.id.time_current);
	    if (timeTextView != null) {
	    	timeTextView.setTextColor(primaryColor);
	    }
	    
	    ImageView stopImageView = ((ImageView) findViewById(R.id.stop));
	    if (stopImageView != null) {
	    	stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	}

	private void setTimeText(String timeStr) {
		if (timeView == null) {
			timeView = ((TextView) findViewById(R.id.time_current));
		}
		if (timeView != null) {
			timeView.setText(timeStr);
		}
	}

	/**
	 * Created together with the activity, so posted work runs on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second while it plays. Each run shows the position, or
	 * 0:00 for -1, and reposts itself only if the service is still playing, so the chain ends when
	 * playback stops. It reposts on the seek bar when there is one and on the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Starts the track at index: it selects the track locally, resolves it through the adapter,
	 * hands the playlist to the service and sends the play action with the index. startService
	 * keeps the playback running independently of the binding. When the service is not bound, the
	 * same intent is used to bind, and onServiceConnected then refreshes the controls. Nothing
	 * happens if the adapter has no item at that index or the service is absent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			String action = audioService.getPlayAction();

			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi look it up again and write
			// the new now-playing text.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The title is also kept in statusText, so it is saved across rotation even while the view is
	 * missing.
	 */
	private final void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The ticker may have left the time hidden, so the time is forced visible after the ticker
	 * stops. This only happens once the time view has been looked up.
	 */
	private void stopBlinking() {
		if (ticker != null && timeView != null) {
			ticker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (ticker != null) {
			ticker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Dispatches the row context-menu choices: the item id is the row position and the group id is
	 * the action. A recognized group whose conditions fail breaks out of the switch and still
	 * returns true, so only an item id of -1 and unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info opens the spinner dialog, and onPrepareDialog then starts the fetch for
		// pendingItem.
		if (groupId == TRACK_INFO_GROUP) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(STREAM_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			// From Android M on, when the write-settings right is missing, the settings page is
			// requested first. requestStoragePermission then follows either directly or from
			// onActivityResult.
			case RINGTONE_GROUP: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_PERMISSION_1, position);
					} else {
						requestSettingsPermission(REQUEST_STORAGE_PERMISSION_1, position);
					}
					return true;
				}
				break;
			}
			case NOTIFICATION_GROUP: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_PERMISSION_2, position);
					} else {
						requestSettingsPermission(REQUEST_STORAGE_PERMISSION_2, position);
					}
					return true;
				}
				break;
			}
			case ALARM_GROUP: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_PERMISSION_3, position);
					} else {
						requestSettingsPermission(REQUEST_STORAGE_PERMISSION_3, position);
					}
					return true;
				}
				break;
			}
			case SHARE_GROUP: {
				if (shareEnabled) {
					// Sends the item's listening text as plain-text ACTION_SEND. If the label is
					// empty, the station name is used instead.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String label = buildListeningText(audioItem);
							if (label.length() == 0) {
								label = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, label);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
				    }
				}
				break;
			}
			// Download and then play. Only downloadable items that are not live streams qualify.
			// The cache side is given downloadedIntent, a PendingIntent for AudioService whose
			// play action names this row, the player type, the playlist id and the manager prefix,
			// plus a nested PendingIntent that reloads the playlist file.
			case PLAY_CONTEXT_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes. With
						// flags 0, an equal intent under an existing code would return the earlier
						// PendingIntent and its old extras.
						int requestCode = RequestCodes.next();
						Playlist _playlist = playlist;
						String defaultTitle = audioItem.title;

						Intent audioIntent =
								new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (_playlist != null) {
							audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", _playlist.id);
						}
						audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264124_PlaylistManager.getActionPrefix());
						if (defaultTitle != null && !defaultTitle.isEmpty()) {
							audioIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", defaultTitle);
						}

						Intent playlistIntent = Radio264124_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						PendingIntent downloadedIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (downloadedIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, downloadedIntent);
						} else {
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", downloadedIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(CATEGORY_ANALYTICS, ACTION_ANALYTICS, LABEL_ANALYTICS);
						return true;
					}
				}
				break;
			}
			// Plain download: the item is queued on the bound service or sent as a DOWNLOAD intent
			// with AUTOPLAY false. Live streams and items that are not downloadable are skipped.
			case DOWNLOAD_CONTEXT_GROUP: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isDownloadable()
						|| audioItem.type.isLiveStream()) {
					break;
				}
				if (cacheService != null) {
					cacheService.queueDownload(audioItem.uri);
				} else {
					Intent intent =
							new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Cancelling needs the bound cache service; there is no intent path for it.
			case CANCEL_DOWNLOAD_CONTEXT_GROUP: {
				if (playlist == null || cacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
				break;
			}
			// Both groups play the row and log a play event.
			case RESET_CONTEXT_GROUP:
			case START_PLAY_CONTEXT_GROUP: {
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(CATEGORY_ANALYTICS, ACTION_ANALYTICS, LABEL_ANALYTICS);
				return true;
			}
			// Pause and stop act only when this row is the service's current track on this
			// playlist, so a different row's menu cannot pause or stop what is playing.
			case PAUSE_CONTEXT_GROUP: {
				if (audioService == null || playlist == null
						|| !playlist.isSamePlaylist(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case STOP_CONTEXT_GROUP: {
				if (audioService == null || playlist == null
						|| !playlist.isSamePlaylist(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			// Resetting the progress of the playing row stops playback first. Any other row only
			// has its saved progress set to 0, which needs the cache service. The list is redrawn
			// whenever something changed.
			case RESET_PROGRESS_CONTEXT_GROUP: {
				if (audioService != null && playlist != null) {
					boolean playlistChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(position), 0);
						}
						playlistChanged = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
						playlistChanged = true;
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deleting goes to the bound cache service or, when it is not bound, out as a DELETE
			// intent that carries the uri.
			case DELETE_CONTEXT_GROUP: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				if (cacheService != null) {
					cacheService.deleteItem(audioItem.uri);
				} else {
					Intent intent =
							new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Binds the playlist to the list, creating the adapter on the first call, and scrolls to the
	 * saved position. onCreate calls it before the service is bound, so the auto-play part returns
	 * early there; it runs again whenever the manager delivers a playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264124));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int firstIndex = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			firstIndex = settings.getInt(PREF_LIST_SCROLL_POS, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play from here happens only while the service is stopped or is paused on some
		// other playlist, so a track already playing is not restarted. The requested track
		// index is dropped either way.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoStartPending) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
	    autoStartPending = false;
	}

	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in this order: a saved name, then the local playlist's mode, then
	 * the service's mode, then SEQUENTIAL. A stored name that no longer matches an enum constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlaybackPrefs();
		String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Collapsing the action view removes the spinner. The flag is cleared so that
	 * onCreateOptionsMenu does not bring the spinner back.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshSpinner = false;
	}

	/**
	 * Set when a bind is issued and cleared together with the unbind in onStop, so onStart does
	 * not bind a second time while a connection is pending.
	 */
	boolean bindRequested;

	/**
	 * Brings the title, time and buttons in line with the service, but only while the service is
	 * on this playlist. The title is fetched only when titleView is unset. The progress chain is
	 * restarted after any pending run is removed, so this call does not add a second run on the
	 * time view.
	 */
	private void refreshPlaybackUi() {
	    if (audioService == null || !isPlayingPlaylist()) {
	        return;
	    }

	    if (audioService.hasTrack()) {
	        if (titleView == null) {
	            setTrackTitle(audioService.getNowPlayingText());
	        }

	        int position = audioService.getPosition();
	        String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
	        setTimeText(timeText);

	        if (audioService.isPlaying() && timeView != null) {
	            timeView.removeCallbacks(progressRunnable);
	            timeView.postDelayed(progressRunnable, 1000L);
	        }
	    } else {
	        setTimeText("0:00");
	    }

	    updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * True only when the service is bound and its playlist isSamePlaylist as the local one; most UI
	 * updates depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the playlist from resources through the manager. A skeleton playlist with folder,
	 * modes and id is placed in the manager's static slot, and then the EXPAND intent carries the
	 * resource ids and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED, and
	 * the refresh spinner runs in the meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264124_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264124_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_ID);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_ID);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_ID);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_ID);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshSpinner();
	}

	/**
	 * When the refresh item exists, the spinner shows now; otherwise the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showRefreshSpinner = false;
		} else {
			showRefreshSpinner = true;
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, and
	 * onPrepareDialog then shows empty stream info without fetching anything.
	 */
	private boolean isNewBadHtml(String resultHtml) {
		if (resultHtml != null && !resultHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Return from the write-settings page. If the right is now granted and a request is pending,
	 * the storage step continues; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionType != -1) {
					requestStoragePermission(permissionRequestCode, permissionType);
				}
			} else {
				permissionRequestCode = -1;
				permissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is forced into the action bar. The refresh item stays only while refreshPending is
	 * set, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshItem =
					menu.findItem(R.id.refresh);
			if (showRefreshSpinner) {
				updateRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * imdbLoaded marks an item as handled: handled items return true and the rest go to super. The
	 * shuffle cases never set it, so after changing the mode they still pass through super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean imdbLoaded = false;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				imdbLoaded = true;
				break;
			}
			case R.id.refresh: {
				// Saving the preferences first keeps the scroll position that refreshList restores
				// after the expanded playlist arrives.
				savePlaybackPrefs();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(CATEGORY_ANALYTICS, "Refresh", LABEL_ANALYTICS);
				imdbLoaded = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					imdbLoaded = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					imdbLoaded = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					imdbLoaded = true;
				}
				break;
			}
			// The service's now-playing text is preferred unless it equals the no_track string,
			// and a remote current item adds its uri. Without a service track, the local current
			// item is used, and the station name is the last fallback.
			case R.id.share: {
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildListeningText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				imdbLoaded = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				imdbLoaded = true;
				break;
			}
		}

		if (!imdbLoaded) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service with its current index,
	 * or with 0 when there is no playlist. Previous and next go to the service while it is on this
	 * playlist; otherwise they move only the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(CATEGORY_ANALYTICS, ACTION_ANALYTICS, LABEL_ANALYTICS);
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF, so the first tap then sets ONE_TRACK.
			case R.id.indicator_repeat: {
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row is played and a play event is logged.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(CATEGORY_ANALYTICS, ACTION_ANALYTICS, LABEL_ANALYTICS);
	}

	/**
	 * Builds a row's menu, where each entry carries the row as its item id so
	 * onContextItemSelected can find the row. Invalid rows get no entries, and the ringtone entry
	 * also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264124_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * When the screen returns with an expandable playlist, the ad is refreshed and the manager's
	 * last status decides what happens: EXPANDED expands again, SAVED reloads with the one-day max
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264124_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(AUTO_EXPAND_DELAY_MILLISECS);
			}
		}
	}

	/**
	 * A containerColor of -1 leaves the background alone, and a toolbarColor of -1 makes
	 * applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int containerColor, int toolbarColor) {
	    if (containerColor != -1) {
	        this.toolbarColor = containerColor;
	        
	        LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
	        if (container != null) {
	            container.setBackgroundColor(this.toolbarColor);
	        }
	    }
	    applyThemeColors(toolbarColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(LAYOUT_ID);
	}

	/**
	 * Sets up the views, restores saved state, records auto-play requests and chooses where the
	 * playlist comes from. The controls stub is inflated before the buttons are looked up, because
	 * the buttons live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(ACTION_BAR_TITLE_ID);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(CONTROLS_STUB_LAYOUT_ID);
			// NO_ID keeps the inflated layout's own root id, and a null inflate result hides the
			// stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean resuming = false;

		// A dialog that was showing, or a fetch that had not finished, marks this launch as
		// resuming, which later makes loadPlaylist use a max age of 0.
		if (savedInstanceState != null) {
			resuming = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = resuming;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				resuming = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshSpinner = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			refreshPending = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read only on a fresh create, so a rotation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start applies only to a fresh launch that was not opened from the notification.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// With the manager idle, an expandable playlist is loaded from its saved file and gets the
		// refresh item. Otherwise the playlist is built straight from resources and shown at once.
		if (!Radio264124_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ID, PLAYLIST_FILES_ID);
			if (playlistExpandable) {
				refreshPending = true;
				long expirationMillisecs = 0;
				if (showingTrackInfo || resuming) {
					expirationMillisecs = 0;
				} else {
					expirationMillisecs = Radio264124.AUTO_EXPAND_DELAY_MILLISECS;
				}
				loadPlaylist(expirationMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = PLAYLIST_FOLDER;
				expander = expander.fromResources(this, PLAYLIST_FILES_ID, PLAYLIST_TITLES_ID,
						PLAYLIST_DESCRIPTIONS_ID, PLAYLIST_TYPES_ID);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so the playlist is left to arrive through the receiver. A fresh
			// create still works out whether the playlist is expandable, and a running expansion
			// shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ID, PLAYLIST_FILES_ID);
				refreshPending = playlistExpandable;
			}
			if (Radio264124_PlaylistManager.isExpanding(this)) {
				updateRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG is built once, and onPrepareDialog sets its content. Its OK and cancel
	 * handlers clear showingTrackInfo, so the dialog is not restored after a rotation. Cancelling
	 * the stream spinner stops the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case STREAM_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(Radio264124.STREAM_INFO_DIALOG);
						}
					}
				});
				result = dialog;
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}

	/**
	 * For TRACK_INFO_DIALOG, each section's heading, divider and text are shown with the stored
	 * value or hidden when that value is empty, and the description restores its scroll offset.
	 * For STREAM_INFO_DIALOG, the fetch for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title =
								trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the scroll runs after the text set above has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == STREAM_INFO_DIALOG) {
			// A live stream fetches stream details unless isNewBadHtml rejects its uri. A file
			// item reads its tags from the asset or from the remote file.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
							}
						});
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;

					// Null tags fall back to the item title with empty artist, album and year. The
					// description always comes from the item.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(STREAM_INFO_DIALOG);
							if (tags != null) {
								trackInfoTitle = tags.title;
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
							} else {
								trackInfoTitle = item.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					// Asset items are opened inside the playlist folder. Example: folder "f" and
					// uri "a.mp3" open "f/a.mp3", while an empty or missing folder opens the uri
					// as it is. If opening fails, empty info is shown instead.
					if (item.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(listener);
						pendingTask = loader;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(filename);
							loader.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {

							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask loader = new RemoteInfoTask(listener);
						pendingTask = loader;
						loader.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the removal of the spinner is posted, so it runs after
				// this call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Radio264124.STREAM_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Permission answer: a grant performs the remembered action for the saved position, and a
	 * denial does nothing. The pending pair is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				    setAsRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_STORAGE_PERMISSION_2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_STORAGE_PERMISSION_3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionType = -1;
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll offset of the description is read and saved only while the dialog is showing;
	 * otherwise it is not saved and onCreate restores it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		state.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS, showRefreshSpinner);
		state.putBoolean(STATE_NEED_REFRESH, refreshPending);
		state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving on every pause keeps the scroll position that refreshList restores up to date.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPrefs();
		retaining = false;
	}

	/**
	 * Binds AudioService with the START action and the player type unless a bind is active or
	 * pending, registers the three local receivers, and refreshes the controls for a service that
	 * is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {	
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.dalroren.radio.al.alam.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Releases what onStart acquired. After an expandable playlist is saved (unless the manager is
	 * saving or expanding), the cache sync is cancelled, the service is unbound, the receivers are
	 * unregistered, blinking and progress polling stop, and the cached views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio264124_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent names the file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.SAVE", null, this,
				Radio264124_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio264124_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the service's playback state, returning whether any record changed. owner must be set before
	 * execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio264124 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = owner.playlist;
			boolean wasChanged = false;

			// A cached file counts only while on Wi-Fi and only when the file is present.
			if (currentPlaylist != null && owner.cacheService != null) {
				boolean canCache = NetworkState.isWifi();
				boolean canDownload = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// A cached record without a usable file loses its cached mark. A
								// finished download becomes cached when its file is usable and is
								// otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(canCache && owner.cachedFileExists(cacheItem.fileName))) {
										owner.cacheService.markCached(uri, false);
										wasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.markCached(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									wasChanged = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;

								// A queued row restarts its download only when downloads are
								// allowed. A PLAYING or STREAMING mark on any row other than the
								// service's current one becomes STOPPED.
								if (canDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.queueDownload(item.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING
										|| currentState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrent)) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									wasChanged = true;
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service.
							// A current row that is neither playing nor paused keeps its record.
							if (isPlayingPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setItemStatus(uri, newState);
								wasChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached marks are reconciled and
					// playback states are left alone.
					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String itemUri = item.uri;
							if (owner.cacheService.isAvailable(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);

								if (cacheItem.cached) {
									if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.markCached(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.markCached(itemUri, true);
									} else {
										owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								wasChanged = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.cacheService;
			}
			return wasChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled pass, or one that changed nothing, skips the redraw.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts and ignores all of them unless the service
	 * is on this playlist. STATE_CHANGED also redraws the list so the row states follow; valueOf
	 * throws when the state name is missing or unknown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String string = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(string)) {
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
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
					}
					// A stop clears the title unless the title already shows no_track.
					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and makes the time blink; Playing and Preparing
					// stop the blinking.
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(string)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

				setTimeText(TimeFormatter.format(position));
				return;
			}
			// Empty text becomes no_track. While the service is stopped and a real title is
			// showing, the text is blanked instead, so a stopped player keeps an empty title.
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}
			// Only the ERROR action shows its message as the title; TRACK_CHANGED gets no handling
			// here.
			if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(string)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(string)) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the manager's results. sync is computed before the playlist is replaced, because it
	 * compares the service's playlist against the old one: it is true when the service has no
	 * playlist or holds the one being replaced. The old repeat mode and the saved shuffle mode
	 * carry over to the new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean sync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loaded = Radio264124_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again right away; an expanded one is not, since
					// the EXPAND request already asked for a save.
					savePlaylist();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is expanded from resources instead.
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean sync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loaded = Radio264124_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if ("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error hides the refresh spinner. A missing status extra is
				// ignored, while an unknown status name makes valueOf throw.
				String string = intent.getStringExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (string != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(string);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
