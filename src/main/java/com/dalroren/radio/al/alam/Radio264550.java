/*
 * Shows a list of radio streams and tracks, drives playback through a bound AudioService, and
 * offers track info, sharing, ringtone setting and cache actions from each row's context menu. On
 * creation the playlist is either built straight from resource arrays or requested from
 * Radio264550_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts hand a playlist
 * back through that manager's static slot. The list is then shown in the adapter and handed to the
 * service when the service holds no list or the same one, so the playlist field may end up being
 * the very object the service plays. onStart binds the service and registers the local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so this wiring is rebuilt on every
 * start. Track info runs through two managed dialogs: a progress dialog whose preparation starts a
 * background lookup, and an info dialog whose text is kept in fields so it survives recreation.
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
 * This activity plays audio files and streams.
 */
public class Radio264550 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Holds the toolbar swatch color once onToolbarSwatchReady receives a value other than -1;
	 * that color is also painted onto the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Passed to StationNames.getName to build the fallback share text when neither the service nor
	 * the selected item yields any text.
	 */
	int stationId = -1;
	/**
	 * Found in onCreate; playTrack, the receivers and onClick call getAdapter on it without a null
	 * check, so it has to exist from then on.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; refreshList scrolls it to the saved row and savePlaylistState reads the
	 * first fully visible row from it.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so one start registers one of each.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with
	 * -1 meaning nothing pending; it doubles as the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Adapter position of the row waiting to become a ringtone, or -1; onRequestPermissionsResult
	 * and onActivityResult use it to finish the request after the user answers.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The list shown in the adapter; after the service connects it may be the same object the
	 * service plays, so index and shuffle changes made here then apply to the service's list as
	 * well.
	 */
	private Playlist playlist;
	
	/**
	 * Row to play once both playlist and service are ready, read from the "AutoPlayTrack" intent
	 * extra on a fresh start only; -1 means none, and onServiceConnected or refreshList resets it
	 * after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh start not opened from a notification, asking for track 0 to be played once
	 * playlist and service are both present; cleared after that attempt.
	 */
	private boolean autoPlayOnStart;
	
	/**
	 * Used to register all three receivers, so they hear only broadcasts sent through the local
	 * broadcast manager within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to expand;
	 * saved in the bundle and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item while it is in the menu, or null; showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed, so onCreateOptionsMenu can show it
	 * later; saved across recreation under "StartProgressWhenActionReady".
	 */
	private boolean progressWhenReady;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The title and seek bar views are looked up lazily by the code that uses them and nulled in
	 * onStop, so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Non-null while registered with localBroadcastManager, from onStart until onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cancelled with interruption in onStop when present; its onPostExecute refreshes the rows
	 * only if it finished uncancelled.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheSession;

	/**
	 * Root view of the track info dialog, inflated each time onCreateDialog builds dialog 2;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;

	/**
	 * True while the track info dialog should be visible; together with the trackInfo fields below
	 * it is saved in the bundle so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text (online state, listener counts, bitrate) filled for live
	 * streams; an empty string hides that section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's text, captured while the dialog shows and reapplied after
	 * the dialog lays out; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Last text shown in the title view; the receiver compares it with the no_track string to
	 * decide whether to blank the title on stop.
	 */
	private String statusText;
	/**
	 * Item whose track info lookup is running or about to run; saved as "GettingTrackInfo" so the
	 * progress dialog can start the lookup again after recreation, and non-null at onCreate forces
	 * a playlist load with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when results arrive.
	 */
	TrackInfoTask activeTask;
	/**
	 * The string last passed to the stream lookup's onError, written from that callback and read
	 * by isNewHtml; volatile so a write on one thread is seen by reads on another, and saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast created on first use by showToast; later calls replace its text, so quick
	 * successive toggles update a single toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColor, which onCreate calls before the activity is
	 * shown.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;


	/**
	 * serviceBound is set by the connection callback; serviceBindRequested stops onStart from
	 * calling bindService again while a bind is pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Ringtone, notification and alarm items are hidden by default
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both the share entry in each row's context menu and the handling of group 4 in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;

	// Show the share item in the action bar
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick; the tick shows the time view when it is true and hides it when
	 * false.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Receives the AudioService instance from its binder and reconciles the activity's playlist
	 * with the one the service already holds, then acts on any pending autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its serviceReference yields the
			// running AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			// Marked bound before the UI refresh that follows, which runs before the playlist
			// reconcile so the title, time and buttons reflect whatever the service was doing when
			// the activity came back.
			serviceBound = true;
			
			// Update the UI based on the current state of the service
			updateNowPlaying();
			
		    // A paused service playing this list makes the elapsed time blink, matching the Paused
		    // branch of AudioServiceReceiver.
		    if (audioService != null && isPlayingThisPlaylist()
		    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
			    if (blinkTask != null) {
				    blinkTask.start();
			    }
			}

		    // Three cases: the service has no list yet, so it takes this one; it holds the same
		    // list, so the activity adopts the service's object and gives it to the adapter; or it
		    // plays another list, which is left alone.
		    if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Playlist isn't yet loaded into the service
					audioService.setPlaylist(playlist);
					// Each place that hands this activity's playlist to the service also sets
					// playerType to 3; here autoplay is switched off too, so attaching a list does
					// not by itself start playback.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Service is already running with this playlist
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				
				// A pending autoplay request is carried out once and then cleared, so a later
				// rebind does not start playback again. As in refreshList, it plays only when the
				// service is stopped, or paused on a different playlist.
				boolean playlistWasChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				// Trace: paused on this same list gives isPaused true and playlistWasChanged true,
				// so mayPlay is false and the pending request is simply dropped; a stopped service
				// gives true whatever list it holds.
				boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlistWasChanged);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service, selects its data file and asks it to load this
	 * activity's own cache file; on disconnect, drops the bound flag and the cache session.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264550_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	private boolean cacheServiceBound;
	/**
	 * Set in onServiceConnected and nulled in onDestroy; uses below check it for null because the
	 * service may not be bound yet.
	 */
	private AudioService audioService;
	/**
	 * Null until cacheServiceConnection connects; the download, queue and delete actions then fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it starts when playback
	 * pauses, and the stop, play and prepare branches of the receiver stop it and make the view
	 * visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * Created on the thread that builds the activity, so runnables posted to it by lookup
	 * callbacks run UI work such as showDialog and removeDialog on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read from the default display in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Refreshes the seek bar and elapsed-time text from the service position and reposts itself
	 * after 1000 ms only while the service is playing, so it stops by itself once playback pauses
	 * or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service reports none; the text then reads "0:00".
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposted on whichever view is present; onStop removes it from both
						// views, and updateNowPlaying removes any copy pending on the time view
						// before posting a new one.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar only the text is updated; setTimeText looks up
					// currentTimeView first, so the postDelayed below uses the view it found.
					int seekPosition = audioService.getPosition();
					
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saves a ringtone, notification or alarm sound for a row once storage write permission is
	 * held. requestCode selects the kind (1, 2 or 3) and doubles as the permission request code;
	 * ritem is the row's adapter position. Without the permission it either shows a rationale
	 * dialog or asks directly and returns, and onRequestPermissionsResult finishes the job from
	 * the pending fields.
	 */
	private void saveWithPermission(int requestCode, int ritem) {
		// Stored first so the dialog listener and onRequestPermissionsResult can find the request
		// after this method returns.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ritem;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks for the permission only on OK; Cancel, any other button or
			// dismissing it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    showConfirmDialog(getString(R.string.file_save_permission_request),
			    		new DialogInterface.OnClickListener() {
			    			@Override
			    			public final void onClick(DialogInterface dialogInterface, int button) {
			    				switch (button) {
			    				case DialogInterface.BUTTON_NEGATIVE:
			    					pendingRequestCode = -1;
			        				pendingRingtoneType = -1;
			    					break;
			    				case DialogInterface.BUTTON_POSITIVE:
			    					ActivityCompat.requestPermissions(Radio264550.this,
			    							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			    							pendingRequestCode);
			    					break;
			    				default:
			    					pendingRequestCode = -1;
			    					pendingRingtoneType = -1;
			    					break;
			    				}
			    			}
			    		},
			    		new DialogInterface.OnCancelListener() {
			    			@Override
			    			public final void onCancel(DialogInterface dialogInterface) {
			    				pendingRequestCode = -1;
			    				pendingRingtoneType = -1;
			    			}
			    		});
				return;
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
		}
		
		// With permission already held the kind maps directly: 1 to TYPE_RINGTONE, 2 to
		// TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code does nothing.
		switch (requestCode) {
		case 1:
			setRingtone(ritem, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(ritem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(ritem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared here because the request was completed within this call.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * in milliseconds the caller accepts. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264550.PlaylistManager.action.LOAD", null, this,
				Radio264550_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264550_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Called from the stream lookup callback; the lookup is over, so the task and pending item are
	 * cleared at once, and the dialog swap is posted to handler so it runs on the activity's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		activeTask = null;
		pendingTrackItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public final void run() {
        	        // The progress dialog is removed rather than dismissed, so it is built afresh
        	        // the next time it is shown.
        	        removeDialog(3);
        	        fillTrackInfo(item, info);
					// A new info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
    			}
    		});
    	}
	}

	/**
	 * Fills the dialog fields for a live stream. With real stream info the title gets two line
	 * separators and the song title appended, and the status text lists online state, listeners,
	 * peak, maximum and bitrate, one per line. Example: title "Radio One" with song "Song A"
	 * becomes "Radio One", a blank line, then "Song A"; an empty song title leaves just "Radio
	 * One". Null or empty info leaves the status empty, which hides that section; artist, album
	 * and year are always blank here.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;

		// StreamInfo.empty() is compared by reference, so only that exact sentinel object counts
		// as no info.
		if (info != null && info != StreamInfo.empty()) {
			String divider = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + divider + divider + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ divider
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ divider
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ divider
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ divider
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows an OK/Cancel dialog in which both buttons go to the same listener, which tells them
	 * apart by button constant; backing out of the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False for null or for the value last recorded in lastBadHtml by the stream lookup's onError.
	 * onPrepareDialog then shows empty stream info instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		boolean result;
		
		if (html == null || html.equals(lastBadHtml)) {
			result = false;
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise the
	 * cache service resolves the name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Ignores null or empty messages; otherwise shows the text on the single reused Toast.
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
	 * Looks the time view up on first use and keeps it in currentTimeView, where the blink task
	 * and progress updater also read it; does nothing if the layout has no such view.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
        	currentTimeView.setText(timeText);
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback broadcasts from the audio service and mirrors them onto the title, elapsed
	 * time, seek bar, buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checked before the action is read, so every kind of broadcast about a list other
			// than this activity's is dropped.
			if (!isPlayingThisPlaylist()) {
				// Old info about a track that's not playing should be discarded
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				
				// Each branch sets the play/pause buttons; Stopped, Playing and Preparing also
				// stop the blink and show the time view, while Paused starts the blink.
				switch (state) {
				case Stopped:
					if (seekBar == null) {
	    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
	    			if (blinkTask != null && currentTimeView != null) {
	    				blinkTask.stop();
	    				currentTimeView.setVisibility(View.VISIBLE);
	    			}
	    			// The title is blanked on stop unless it currently shows the no_track message,
	    			// which is left in place.
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	   				 setTitleText("");
	    			}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
	    			if (blinkTask != null && currentTimeView != null) {
	    				blinkTask.stop();
	    				currentTimeView.setVisibility(View.VISIBLE);
	    			}
					break;
				case Paused:
					updatePlayPauseButtons(false);
	    			if (blinkTask != null) {
	    				blinkTask.start();
	    			}
					break;
				case Preparing:
					if (audioService != null) {
	    				// While preparing, the title shows the service's now-playing text and the
	    				// pause button appears before any sound plays.
	    				setTitleText(audioService.getNowPlayingText());
	    			}
					updatePlayPauseButtons(true);
	    			if (blinkTask != null && currentTimeView != null) {
	    				blinkTask.stop();
	    				currentTimeView.setVisibility(View.VISIBLE);
	    			}
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
	    			setTimeText("0:00");
					break;
				default:
					break;
				}
				
				// After any state change every row is rebound, so row indicators follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position comes in the SEEK_POSITION extra, default 0; the seek bar is moved
				// only if it has already been looked up, and the text is updated in both cases.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String newText = intent.getStringExtra(
						"com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				
				// Trace: an empty or null text becomes no_track; a non-empty text arriving while
				// the service is stopped becomes "" when the title shows something other than
				// no_track, and is shown as is when the title is null or shows no_track.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				}
    			setTitleText(newText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String errorMsg = intent
						.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

				// A null error message leaves the title as it was.
				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}
	}

	/**
	 * Takes results from the playlist manager service: adopts a loaded or expanded playlist, falls
	 * back to expansion when nothing was loaded, and collapses the refresh progress when expansion
	 * ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changed;
				
				// changed is true when the service holds no list or the same list as this
				// activity, so only then does the service get the new list below; no service, or a
				// service playing another list, gives false.
				if (audioService == null) {
					changed = false;
				}
				else {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						changed = true;
					}
					else if (currentPlaylist.isSamePlaylist(playlist)) {
						changed = true;
					}
					else {
						changed = false;
					}
				}

				// Read before the field is overwritten at the swap below; a missing list or repeat
				// mode gives OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null result leaves the current list and the UI untouched.
				Playlist newPlaylist = Radio264550_PlaylistManager.getLoadedPlaylist();

				// The loaded list is read from the manager's static slot. Repeat is kept from the
				// current list and shuffle comes from getPlaylistMode.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshList, so the current index taken from
					// the service is already set when the adapter shows the list and the autoplay
					// checks run; savePlaylist then writes the list back through the manager.
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();
					
					if (changed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Unlike the expanded branch, this one refreshes the now-playing area and
					// resumes the blink for a paused service.
					updateNowPlaying();
	    		    if (audioService != null && isPlayingThisPlaylist()
	    		    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
	        		    if (blinkTask != null) {
	        			    blinkTask.start();
	        		    }
	    			}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded branch but without saving, since expandPlaylist
				// already asked the manager to save after expanding; the refresh progress is
				// collapsed even when no list came back.
				boolean changed;
				
				if (audioService == null) {
					changed = false;
				}
				else {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						changed = true;
					}
					else if (currentPlaylist.isSamePlaylist(playlist)) {
						changed = true;
					}
					else {
						changed = false;
					}
				}

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264550_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					
					if (changed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
    				// The status names a PlaylistStatus constant; only ERROR_EXPANDING changes the
    				// UI, by collapsing the refresh progress, and loading or saving errors are
    				// ignored.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

    				switch (status) {
    				case ERROR_EXPANDING:
    					hideRefreshProgress();
    					break;
    				case ERROR_LOADING:
    				default:
    					break;
    				case ERROR_SAVING:
    					break;
    				}
    			}
			}
		}
	}
	
	/**
	 * Hands a new playlist to the service. When the service already holds a list, Playlist.prepare
	 * runs first; if that list differs from this activity's by matches, it must still be the same
	 * playlist by isSamePlaylist or nothing happens, and in that case the new list's current index
	 * is set from the service: the service list's own index if its item there is the service's
	 * current item, otherwise the current item's position in the new list, by item and then by
	 * URI. The service's state is copied and the list pushed with playerType 3.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// Keep the current position if the service is playing
				// the same playlist with different contents
				if (!servicePlaylist.matches((Object) playlist)) {
					// A list with another identity returns here before anything is pushed, leaving
					// that playback untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service list's index is -1, so the current item is looked up;
					// found in the new list at 6, the new list's index becomes 6. Found by neither
					// item nor URI, the result is -1 and isValidIndex leaves the new list's index
					// as it was.
					int newIndex = servicePlaylist.getCurrentIndex();

					if (newIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem curPlaylistPlaying = audioService.getCurrentItem();

						if (curPlaylistPlaying != null) {
							newIndex = newPlaylist.indexOf(curPlaylistPlaying);

							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(curPlaylistPlaying.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copied even when the lists matched, so savePlaylistState later stores the
				// service's state for this list.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no list at all, in which case the new list is
			// pushed unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Returns "radio_event", built by lowercasing "Radio".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position names an item, that the item is not a live stream, and that a ringtone is only set
	 * on a device with a phone; each failed check shows its own long toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the ringtone type, and
	 * does the work outside this activity.
	 */
	private void setRingtone(int adapterPosition, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(adapterPosition)) {
					item = playlist.getItem(adapterPosition);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Don't allow streams to be used as ringtones
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Don't allow devices without a phone to set ringtones
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// Call the background service to do the work
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string
					.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for the toasts above; any other value
	 * throws IllegalArgumentException, and the callers here pass only TYPE_ALARM,
	 * TYPE_NOTIFICATION or TYPE_RINGTONE.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String rtl;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			rtl = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			rtl = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			rtl = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return rtl;
	}

	/**
	 * Builds the share text for an item and wraps it in the listening_to format string. With a
	 * title, the non-empty album, artist and year follow in parentheses in that order, separated
	 * by ", ", and a remote item adds its URI after a space. Example: title "Song", empty album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". With no title only the URI is used,
	 * and a null item gives empty inner text.
	 */
	private String describeItem(AudioItem item) {
		StringBuilder text = new StringBuilder();

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					text.append(title).append(" (");

					if (hasAlbum) {
						text.append(album);
						if (hasArtist) {
							text.append(", ").append(artist);
							if (hasYear) {
								text.append(", ").append(year);
							}
						}
						else if (hasYear) {
							text.append(", ").append(year);
						}
					}
					else if (hasArtist) {
						text.append(artist);
						if (hasYear) {
							text.append(", ").append(year);
						}
					}
					else if (hasYear) {
						text.append(year);
					}
					text.append(')');
				}
				else {
					text.append(title);
				}

				// Shareable items also carry their link
				if (item.isRemote()) {
					if (text.length() > 0) {
						text.append(' ');
					}
					text.append(item.uri);
				}
			}
			else {
				title = item.uri;
				
				if (title != null && title.length() > 0) {
					text.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, text.toString());
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards. A base list with this activity's path, id, shuffle mode and repeat OFF is put
	 * into the manager's static slot before the intent is sent, so it is there when the manager
	 * handles EXPAND; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio264550_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264550/radio_playlist_1041433_437239_264550";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, as in onCreate.
		expander.id = getClass().getName();
		Radio264550_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264550_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264550_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264550_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264550_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264550_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Progress shows in the refresh item now, or is deferred until the menu is created.
		showRefreshProgress();
	}

	/**
	 * Shows the playlist in the RecyclerView, restores the saved scroll row, and carries out a
	 * pending autoplay request once the service is bound. Without the service the autoplay fields
	 * stay set, so onServiceConnected can act on them later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as both its click and context
			// menu listener, using the radio row layout.
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio264550));
		}
		else {
			// Keep the existing adapter and just show the new list data.
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll row comes from the activity's own preferences, written by savePlaylistState;
		// 0 is used when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;

		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
					
	    // Same rule as onServiceConnected: autoplay only when the service is stopped, or paused on
	    // another list. An explicit row wins over starting at track 0, and autoPlayOnStart is
	    // cleared whenever this block runs, even if nothing played.
	    if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistWasChanged =
						playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistWasChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playlistWasChanged =
						playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistWasChanged)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices, separate from the
	 * activity's own preferences used for scroll row and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Resolves the shuffle mode: a saved PLAYLIST_MODE name wins; without one the playlist's mode
	 * is used, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0, plus
	 * the playlist's player state name and current index when a list exists. commit writes
	 * synchronously, so the values are stored before onPause returns.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == -1) {
				firstVisible = 0;
			}
		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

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
	 * True only when the service is bound and plays a list that isSamePlaylist reports as this
	 * activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshProgress() {
		boolean needsProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needsProgress = false;
		}
		progressWhenReady = needsProgress;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not show stale progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing
	 * TelephonyManager is treated as having one.
	 */
	private boolean hasPhone() {
		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API 23 the user must grant write-settings access, checked with
	 * Settings.System.canWrite; earlier versions are treated as always allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    canWrite = Settings.System.canWrite(this);
		}
		else {
		    canWrite = true; // OK
		}
		return canWrite;
	}

	/**
	 * Records the text in statusText, which is saved in the bundle and compared against no_track
	 * by the receiver, then shows it in the title view, looked up on first use.
	 */
	private void setTitleText(String newText) {
		statusText = newText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}
	
	/**
	 * Refreshes the title, elapsed time, progress updater and buttons from the service, but only
	 * when the service plays this activity's list.
	 */
	private void updateNowPlaying() {
	    if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only while the view has not been looked up yet; playTrack and
				// onStop null it so the next refresh sets the title again, and later changes
				// arrive through the now-playing broadcast.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()
						&& currentTimeView != null) {
					// Removing first keeps at most one pending updater on the time view, however
					// often this runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while playing this activity's list; in every other case the play
	 * button shows. Example: the service plays another list, so playing is true but
	 * isPlayingThisPlaylist is false, and play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
 		if (playButton != null) {
 			if (show) {
 				playButton.setVisibility(View.GONE);
 			}
 			else {
 				playButton.setVisibility(View.VISIBLE);
 			}
 		}
 		if (pauseButton == null) {
 			pauseButton = (ImageButton) findViewById(R.id.pause);
 		}
 		if (pauseButton != null) {
 			if (show) {
 				pauseButton.setVisibility(View.VISIBLE);
 			}
 			else {
 				pauseButton.setVisibility(View.GONE);
 			}
 		}
	}

	/**
	 * The intent carries only the file name, so the list to save is placed in the manager's static
	 * slot before SAVE is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264550.PlaylistManager.action.SAVE", null,
				this, Radio264550_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264550_playlist.json");
		Radio264550_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		// Start playing the selected track
		playTrack(position);
		
		// Analytics
		getEventName();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio264550");
	}

	/**
	 * Sets the shuffle mode on the activity's list and on the service's list, then stores its name
	 * under PLAYLIST_MODE so getPlaylistMode returns it from then on; a toast shows only when text
	 * is given, and the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service through setRepeatMode and on the activity's list
	 * directly, then saves its name under REPEAT_MODE; the toast follows the same rule as
	 * setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Plays the row at the given adapter position. The playlist's current index is set first, even
	 * when the service is absent, so the row becomes current either way. With a service and an
	 * item, the list is handed over with autoplay off and the PLAY action is started with
	 * TRACK_INDEX; the service is bound with the same intent if not yet bound, otherwise the
	 * now-playing area is refreshed at once.
	 */
	private void playTrack(int adapterPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(adapterPosition) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", adapterPosition);
				startService(intent);

				// Nulled so the next updateNowPlaying writes the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id carries
	 * the adapter position, which onContextItemSelected reads back through getItemId. Track info
	 * (group 6) needs an item; ringtone (1) needs its flag and a phone; notification (2), alarm
	 * (3) and share (4) need their flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, adapterPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, adapterPosition, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, adapterPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the control buttons. Play hands the list to the service and plays its current index,
	 * or 0 with no list; pause and stop just send the matching action. Previous and next go
	 * through the service when it plays this list, otherwise they move the list's own index and
	 * rebind the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.logEvent("Radio", "Play", "Radio264550");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null) {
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
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null) {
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
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as the row's adapter
	 * position; an item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = true;
		int itemId = item.getItemId();
		
		if (itemId != -1) {
			// Groups 1 to 3 each need write-settings access first: with it, saveWithPermission
			// checks storage permission next; without it, the settings screen is requested and
			// onActivityResult resumes from the pending fields.
			switch (item.getGroupId()) {
	    	case 1:
	    		if (ringtoneEnabled) {
					if (canWriteSettings()) {
		    			saveWithPermission(1, itemId);
					}
		    		else {
				    	requestWriteSettingsPermission(1, itemId);
		    		}
	    		}
	    		break;
	    	case 2:
	    		if (notificationEnabled) {
					if (canWriteSettings()) {
		    			saveWithPermission(2, itemId);
					}
		    		else {
				    	requestWriteSettingsPermission(2, itemId);
		    		}
	    		}
	    		break;
	    	case 3:
	    		if (alarmEnabled) {
					if (canWriteSettings()) {
		    			saveWithPermission(3, itemId);
					}
		    		else {
				    	requestWriteSettingsPermission(3, itemId);
		    		}
	    		}
	    		break;
	    	// Track info: the item is stored as pending and the progress dialog shown;
	    	// onPrepareDialog for that dialog starts the lookup.
	    	case 6:
	    		if (playlist != null) {
					AudioItem selItem = playlist.getItem(itemId);
					if (selItem != null) {
						selItem.type.isLiveStream();
				    	pendingTrackItem = selItem;
						this.showDialog(3);
					}
	    		}
	    		break;
	    	// Share: the row's describeItem text, or the station name when that is empty, goes out
	    	// as a plain-text ACTION_SEND; a missing list or item shows an error toast instead.
	    	case 4:
	    		if (shareEnabled) {
	    			Intent shareIntent = null;
					String text;
					
	    			if (playlist != null) {
		    			AudioItem selItem = playlist.getItem(itemId);
		    			if (selItem != null) {
		    				text = describeItem(selItem);
		    				if (text.length() == 0) {
		    					text = getString(R.string.listening_to,
		    							StationNames.getName(this, stationId));
		    				}
			    			
				    		shareIntent = new Intent(Intent.ACTION_SEND);
				    		shareIntent.setType("text/plain");
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					    }
		    			else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    						Toast.LENGTH_LONG).show();
		    			}
	    			}
	    			else {
	    				Toast.makeText(this, R.string.error_no_playlist,
	    						Toast.LENGTH_LONG).show();
	    			}
	    			
	    			if (shareIntent != null) {
	    				startActivity(shareIntent);
	    			}
	    		}
	    		break;
			// Download then play, for downloadable, non-live items: a PLAY PendingIntent for
			// AudioService carries the row index, player type 3, playlist id, manager action
			// prefix, title and a PendingIntent that reloads the saved playlist. It is handed to
			// the cache service's download, or to a started AudioCacheService with AUTOPLAY set
			// when the cache service is not connected.
			case 11:
	    		if (playlist != null) {
	    			AudioItem selItem = playlist.getItem(itemId);
	    			if (selItem != null && selItem.isDownloadable()
	    					&& !selItem.type.isLiveStream()) {
	    				// Each PendingIntent takes its own code from RequestCodes.next, so the
	    				// play and load intents stay distinct rather than one matching the other.
	    				int requestCode = RequestCodes.next();
	    				Playlist pl = playlist;
	    				String title = selItem.title;
	    				Intent playIntent = new Intent(
	    						"com.dalroren.radio.al.alam.audio.action.PLAY",
    							null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264550_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}
					    
						// The audio service may need to re-load the playlist before
					    // playing this selection, so pass it the load intent.
					    Intent loadIntent = Radio264550_PlaylistManager.createLoadIntent(
					    		this, "Radio264550_playlist.json");
					    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
					    		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					    
					    PendingIntent playPendingIntent = PendingIntent.getService(this,
					    		requestCode, playIntent, 0);
					    
					    // A null PendingIntent shows an error toast and starts nothing.
					    if (playPendingIntent != null) {
					    	if (audioCacheService != null) {
					    		audioCacheService.download(selItem.uri, false, true, playPendingIntent);
					    	}
					    	else {
					    		// The cache service isn't connected, so start it with the request
					    		Intent cacheIntent = new Intent(
					    				"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
					    				null, getApplicationContext(), AudioCacheService.class);
					    		cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selItem.uri);
					    		cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
						    	cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
						    			playPendingIntent);
						    	startService(cacheIntent);
					    	}

							getEventName();
							getActivityTitleForAnalytics();

							Analytics.logEvent("Radio", "Play", "Radio264550");
					    }
					    else {
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
				    				Toast.LENGTH_LONG).show();
					    }
	    			}
	    		}
    			break;
			// Delete: removes the row's cached copy through the cache service, or through a DELETE
			// intent when it is not connected.
			case 19:
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(itemId);

					if (selItem != null) {
						if (audioCacheService != null) {
		    				audioCacheService.deleteItem(selItem.uri);
						}
						else {
			    			Intent cacheIntent = new Intent(
			    					"com.dalroren.radio.al.alam.AudioCache.action.DELETE",
			    					null, getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selItem.uri);
					    	startService(cacheIntent);
						}
	    			}
				}
	    		break;
	    	// Queue download: same downloadable, non-live rule as group 11, but with AUTOPLAY
	    	// false and no play intent.
	    	case 12:
	    		if (playlist != null) {
	    			AudioItem selItem = playlist.getItem(itemId);
	    			if (selItem != null && selItem.isDownloadable()
	    					&& !selItem.type.isLiveStream()) {
	    				if (audioCacheService != null) {
	    					audioCacheService.queueDownload(selItem.uri);
	    				}
	    				else {
			    			Intent cacheIntent = new Intent(
			    					"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
			    					null, getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selItem.uri);
					    	cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					    	startService(cacheIntent);
	    				}
	    			}
	    		}
	    		break;
	    	// Cancel download acts only when the cache service is connected; there is no intent
	    	// fallback here.
	    	case 13:
	    		if (playlist != null && audioCacheService != null) {
	    			AudioItem selItem = playlist.getItem(itemId);
	    			if (selItem != null) {
				    	audioCacheService.cancelDownload(selItem.uri);
				    } 
	    		}
	    		break;
	    	// Groups 14 and 15 both play the row and log a play event.
	    	case 14:
	    	case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio264550");
	    		break;
	    	// Pause acts only when the row is the current index of the list the service plays;
	    	// other rows are ignored.
	    	case 16:
	    		if (audioService != null && playlist != null) {
	    			boolean isAdapterPositionPlaying = playlist.isSamePlaylist(
	    					audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

	    			if (isAdapterPositionPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
	    			}
				}
				break;
	    	// Stop follows the same current-row rule as pause.
	    	case 17:
	    		if (audioService != null && playlist != null) {
	    			boolean isAdapterPositionPlaying = playlist.isSamePlaylist(
	    					audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

	    			if (isAdapterPositionPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
	    			}
				}
	    		break;
	    	// Resets the row's stored progress to 0; if the row is the one playing, playback is
	    	// stopped first. Rows are rebound only when something changed, which needs the cache
	    	// service unless the row was playing.
	    	case 18:
	    		if (audioService != null && playlist != null) { 
	    			boolean isAdapterPositionPlaying = playlist.isSamePlaylist(
	    					audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
	    			boolean updated = false;
	    			
	    			if (isAdapterPositionPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
	    			}
	    			else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						updated = true;
	    			}
	    			
	    			if (updated) {
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			}
	    		} 
	    		break;
	    	default:
	    		isHandled = super.onContextItemSelected(item);
	    		break;
	    	}
		}
		else {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * Finishes a storage permission request started by saveWithPermission: the request code is the
	 * menu group, and pendingRingtoneType supplies the row. The pending fields are cleared
	 * whatever the answer, so a refusal drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Explains why write-settings access is needed; OK opens the system screen for this package
	 * with request code 50, and onActivityResult takes the request up from the pending fields,
	 * while Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int ritem) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ritem;
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public final void onClick(DialogInterface dialogInterface, int button) {
	    				switch (button) {
	    				case DialogInterface.BUTTON_NEGATIVE:
	    					pendingRequestCode = -1;
	        				pendingRingtoneType = -1;
	    					break;
	    				case DialogInterface.BUTTON_POSITIVE:
	    					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
	    			        startActivityForResult(intent, 50);
	    					break;
	    				default:
	    					pendingRequestCode = -1;
	    					pendingRingtoneType = -1;
	    					break;
	    				}
	    			}
	    		},
	    		new DialogInterface.OnCancelListener() {
	    			@Override
	    			public final void onCancel(DialogInterface dialogInterface) {
	    				pendingRequestCode = -1;
	    				pendingRingtoneType = -1;
	    			}
	    		});
	}
	
	/**
	 * Builds the UI, restores track-info and menu state from the bundle, decides on autoplay, and
	 * obtains the playlist: one needing expansion is loaded through the manager, otherwise it is
	 * built at once from the resource arrays. If the manager is already loading, nothing new is
	 * started and only the refresh state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set up our own toolbar
		setToolbarTitle(R.string.Radio264550_activity_title);

		// Show the Play/Pause/Stop controls
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id.
			controls.setInflatedId(View.NO_ID);

			View inflatedMarker = controls.inflate();
			
			if (inflatedMarker == null) {
				controls.setVisibility(View.GONE);
			}
		}
		
	    // Couple of buttons to handle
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// True when the previous instance was waiting on a track info lookup; together with
		// showingTrackInfo it forces a fresh playlist load below.
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null) {
        	// We use these to keep track of whether we are getting/showing
        	// track info, and reinflate the appropriate dialog if it went away
        	// with an orientation change
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = pendingTrackItem != null;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text shown before recreation.
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			// Need to allow the progress button to be enabled
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If waking up from a notification, don't start up again.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh creation; recreation, such as after
			// rotation, gives -1 so playback is not restarted.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch without the extra gives true; a fresh launch with
		// "fromNotification" true, or any recreation, gives false.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		
		if (!Radio264550_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264550_track_types,
					R.array.Radio264550_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Always refresh or expand if the activity were previously in
				// the process of getting track info.
				long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ?
						0L : 86400000L;

				// maxAgeMillis is 0 when track info was showing or being fetched, and 86400000 ms,
				// one day, otherwise.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// No expansion is needed, so the list is built synchronously from the four
				// resource arrays with this activity's shuffle mode, repeat OFF and its class name
				// as id, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264550/radio_playlist_1041433_437239_264550";
				
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264550_track_files,
						R.array.Radio264550_track_titles,
						R.array.Radio264550_track_descriptions,
						R.array.Radio264550_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			// The flags are read from resources only on a fresh start; after recreation they were
			// restored from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio264550_track_types, R.array.Radio264550_track_files);
			}
			
			// The playlist is expanding and we don't have to do it again
			if (Radio264550_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	AdManager.loadContentAd(this,
    			(LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
        WindowManager windowMgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display dpy = windowMgr.getDefaultDisplay();
		
		if (dpy != null) {
			displayRotation = dpy.getRotation();
		}
    	// Passes -1 so the text color comes from the toolbar theme until a swatch arrives.
    	applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}

	/**
	 * Uses a swatch color other than -1 for the controls bar background, then retints the controls
	 * with the body color, where -1 means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchBodyColor) {
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;
    		
    		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
    		if (controls != null) {
    			controls.setBackgroundColor(toolbarColor);
    		}
    	}
    	
		applyThemeColor(swatchBodyColor);
	}

	/**
	 * Resolves the text color, from the toolbar theme for -1 or the given color otherwise, derives
	 * accentColor from it, and tints the play, pause and stop images and the title and time text.
	 */
	private void applyThemeColor(int swatchBodyColor) {
		// -1 means: take the text color from the toolbar theme
    	if (swatchBodyColor == -1) {
    		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		// A theme id of 0 means no toolbar theme is set, and textColor keeps its previous
    		// value.
    		if (toolbarTheme != 0) {
    			textColor = ThemeUtils.getTextColor(
    					ThemeUtils.getThemedContext(this, toolbarTheme));
    		}
    	}
    	else {
    		textColor = swatchBodyColor;
    	}
    	accentColor = textColor;
    	
    	int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (accentTheme != 0) {
    		accentColor = ThemeUtils.getAccentColor(
    				ThemeUtils.getThemedContext(this, accentTheme), textColor);
    	}
    	
    	// The view found here is the play button; the blocks below tint pause, the title, the time
    	// and stop in turn.
    	ImageView prev = (ImageView)findViewById(R.id.play);
    	if (prev != null) {
    		prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView play = (ImageView)findViewById(R.id.pause);
    	if (play != null) {
    		play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView trackTitle = (TextView)findViewById(R.id.track_title);
    	if (trackTitle != null) {
    		trackTitle.setTextColor(textColor);
    	}
    	TextView time = (TextView)findViewById(R.id.time_current);
    	if (time != null) {
    		time.setTextColor(textColor);
    	}
    	ImageView next = (ImageView)findViewById(R.id.stop);
    	if (next != null) {
    		next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	}
	}

	/**
	 * Builds the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the running lookup and discards the dialog; dialog 2 shows the track info view with an
	 * OK button. Closing dialog 2 by OK or by cancel clears showingTrackInfo, so it is not brought
	 * back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case 3:
			ProgressDialog taskDialog = new ProgressDialog(this);
			taskDialog.setMessage(getString(R.string.getting_track_info));
			taskDialog.setIndeterminate(true);
			taskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (activeTask != null) {
						activeTask.cancel(true);
						activeTask = null;
						
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			
			dialog = taskDialog;
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
	        dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok,
	            	new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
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
		default:
			dialog = super.onCreateDialog(id);
		}
        return dialog;
	}

	/**
	 * Inflates the radio options menu, pins the share item to the action bar when showShareAction
	 * is set, keeps the refresh item only when needRefreshAction is set, and shows deferred
	 * refresh progress now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (showShareAction) {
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
    	
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady) {
    			showRefreshProgress();
    		}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Repeat items need a list and are otherwise passed on; shuffle
	 * items set the mode but still report unhandled, so the base class sees them too. Refresh
	 * saves the scroll state, expands the playlist again and logs the event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

    	switch (item.getItemId()) {
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		}
    		else {
    			isHandled = false;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		}
    		else {
    			isHandled = false;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		}
    		else {
    			isHandled = false;
    		}
    		break;
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		isHandled = false;
    		break;
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		isHandled = false;
    		break;
    	case R.id.refresh:
			savePlaylistState();
    		expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Radio", "Refresh", "Radio264550");
			break;
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    	// Share text comes from the service's now-playing text, unless it is empty or no_track,
    	// plus the current item's URI when remote; without a service track it is the current row's
    	// describeItem text; with nothing at all it falls back to the station name.
    	case R.id.share:
    	{
			String text = "";

    		if (audioService != null && audioService.hasTrack()) {
    			String playbackMessage = audioService.getNowPlayingText();
    			if (playbackMessage != null && playbackMessage.length() > 0
    					&& !playbackMessage.equals(getString(R.string.no_track))) {
    				text = getString(R.string.listening_to, playbackMessage);
    			}
    			AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null && currentItem.isRemote()) {
    				if (text.length() > 0) {
    					text += " ";
    				}
    				text += currentItem.uri;
    			}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			text = describeItem(playlist.getCurrentItem());
    		}
    		if (text.length() == 0) {
    			text = getString(R.string.listening_to,
    					StationNames.getName(this, stationId));
    		}
    		
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    		startActivity(shareIntent);
    	}
    		break;
    	case R.id.stop:
    		if (audioService != null) {
    			Intent intent = new Intent(
    					audioService.getStopAction(),
    					null, this, audioService.getClass());
    			startService(intent);
    		}
    		break;
    	default:
    		isHandled = false;
    	}

    	if (!isHandled) {
    		isHandled = super.onOptionsItemSelected(item);
    	}
    	return isHandled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264550_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request 50 returns from the write-settings screen: if access is now granted the pending
	 * ringtone request continues through saveWithPermission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
    	AdManager.loadContentAd(this,
    			(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Runs before each display of a managed dialog. For dialog 2 it fills the title and shows or
	 * hides each section by whether its text is empty. For dialog 3 it starts the lookup for
	 * pendingTrackItem: live streams go to StreamInfoTask unless isNewHtml rejects the URI, assets
	 * to AssetInfoTask, anything else to RemoteInfoTask; with no pending item the dialog is
	 * removed.
	 */
	@Override	
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView titleText = (TextView)trackInfoView
		        		.findViewById(R.id.title_text);
		        
		        if (titleText != null) {
		        	// An empty or null title shows the track_has_no_title string.
		        	titleText.setText(trackInfoTitle != null
		        			&& trackInfoTitle.length() > 0
		        			? trackInfoTitle : getString(R.string.track_has_no_title));
		        }
		        
		        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
		        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView)trackInfoView
		        		.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeader != null) {
		        		artistHeader.setVisibility(View.VISIBLE);
		        	}
		        	if (artistDivider != null) {
		        		artistDivider.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (artistHeader != null) {
		        		artistHeader.setVisibility(View.GONE);
		        	}
		        	if (artistDivider != null) {
		        		artistDivider.setVisibility(View.GONE);
		        	}
		        	if (artistHeader != null || artistText != null) {
		        		if (artistText != null) {
		        			artistText.setVisibility(View.GONE);
		        		}
		        	}
		        }
		        
		        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
		        View albumDivider = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView)trackInfoView
		        		.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeader != null) {
		        		albumHeader.setVisibility(View.VISIBLE);
		        	}
		        	if (albumDivider != null) {
		        		albumDivider.setVisibility(View.VISIBLE);
		        	}
		        	if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (albumHeader != null) {
		        		albumHeader.setVisibility(View.GONE);
		        	}
		        	if (albumDivider != null) {
		        		albumDivider.setVisibility(View.GONE);
		        	}
		        	if (albumText != null) {
		        		albumText.setVisibility(View.GONE);
		        	}
		        }
		        
		        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
		        View yearDivider = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView)trackInfoView
		        		.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeader != null) {
		        		yearHeader.setVisibility(View.VISIBLE);
		        	}
		        	if (yearDivider != null) {
		        		yearDivider.setVisibility(View.VISIBLE);
		        	}
		        	if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (yearHeader != null) {
		        		yearHeader.setVisibility(View.GONE);
		        	}
		        	if (yearDivider != null) {
		        		yearDivider.setVisibility(View.GONE);
		        	}
		        	if (yearText != null) {
		        		yearText.setVisibility(View.GONE);
		        	}
		        }
		        
		        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView)trackInfoView
		        		.findViewById(R.id.shoutcast_text);
		        
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeader != null) {
		        		shoutcastHeader.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastDivider != null) {
		        		shoutcastDivider.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (shoutcastHeader != null) {
		        		shoutcastHeader.setVisibility(View.GONE);
		        	}
		        	if (shoutcastDivider != null) {
		        		shoutcastDivider.setVisibility(View.GONE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
		        	}
		        }
		        
		        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView)trackInfoView
		        		.findViewById(R.id.description_text);
				
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeader != null) {
		        		descriptionHeader.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionDivider != null) {
		        		descriptionDivider.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
				
		        		final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll happens after the view has been laid out with
							// its new text.
							sv.post(new Runnable() {
			
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
		        }
		        else {
		        	if (descriptionHeader != null) {
		        		descriptionHeader.setVisibility(View.GONE);
		        	}
		        	if (descriptionDivider != null) {
		        		descriptionDivider.setVisibility(View.GONE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
		        	}
		        }
		    }
		}
		else if (dialogId == 3) {
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {				
				if (item.type.isLiveStream()) {
					// A URI equal to the last failed value gets empty info at once, which shows
					// the dialog with only the title and description.
					if (isNewHtml(item.uri)) {
						// Keep track for config changes
						pendingTrackItem = item;

						StreamInfoTask.TrackListener callbacks = new StreamInfoTask.TrackListener() {
							@Override
							public final void onError(String info, int code) {
								// Records the failed value so isNewHtml rejects the same stream
								// next time.
								lastBadHtml = info;
							}

							@Override
							public final void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(callbacks);
						activeTask = streamTask;
						streamTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());						
					}
				}
				else {
					// Keep track for config changes
					pendingTrackItem = item;

					// Results for non-stream items: null info means the item cannot be read and
					// the progress dialog is removed; otherwise artist, album and year fill the
					// dialog fields and dialog 2 replaces the progress dialog.
					TrackInfoListener callbacks = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							if (info == null) {
								onItemUnavailable(item);
							} else {
								onNewData(item, info);
							}
						}

						// Clears the pending item so recreation does not start the lookup again,
						// then removes the dialog on the handler's thread.
						public final void onItemUnavailable(AudioItem item) {
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio264550.this.removeDialog(3);
				    				}
								});
							}
						}

						public final void onNewData(final AudioItem item, final TrackInfo info) {
							activeTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Asset paths get the playlist folder prefixed: folder "music" and URI "a.mp3"
					// open "music/a.mp3"; a null or empty folder leaves the URI as is.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callbacks);
						activeTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// A file that cannot be opened ends the lookup and removes the
							// progress dialog.
							e.printStackTrace();
							activeTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
				            		}
								});
	    					}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
						activeTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
    			// No item to look up, so the progress dialog is removed.
    			if (handler != null) {
    				handler.post(new Runnable() {
    					@Override
    					public void run() {
    						removeDialog(3);
    					}
    				});
    			}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * On return to an expandable list, refreshes the ad and acts on the manager's recorded status:
	 * EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264550_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves track info state and menu flags for onCreate to restore. The scroll position is read
	 * from the dialog only while it is showing; otherwise no TrackInfoScrollY is written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// Grab the latest scroll position
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	 * Reads the player type preference, binds AudioService with a START intent unless bound or
	 * already requested, registers the three receivers that onStop removes, and refreshes the
	 * now-playing area from a service that may already be bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

	        Intent intent = new Intent(
	        		"com.dalroren.radio.al.alam.audio.action.START", null,
	        		this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			
			audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
    		}
		}
		
		if (setRingtoneReceiver == null) {
		    IntentFilter setRingtoneFilter = new IntentFilter(
		    		"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
		    
		    setRingtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
		    setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		 
			setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
    		}
		}
		
		if (playlistManagerReceiver == null) {
		    IntentFilter playlistLoadFilter = new IntentFilter(
		    		"com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistLoadFilter.addAction("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistLoadFilter.addAction("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistLoadFilter.addAction("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistLoadFilter.addAction("com.dalroren.radio.al.alam.Radio264550.PlaylistManager.broadcast.ERROR");
		    playlistLoadFilter.addCategory(Intent.CATEGORY_DEFAULT);
		 
			playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadFilter);
    		}
		}

		updateNowPlaying();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters all receivers, stops the blink and progress updates, and forgets some
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();		
		
		if (playlistExpandable) {
			if (!Radio264550_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTask.stop();
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// These two views are looked up again on next use; the time and button views stay cached.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Walks every row while not cancelled and returns whether any cache state changed. With
		 * the audio service, the cached flag is checked against files on disk, queued items are
		 * resubmitted, stale playing marks are cleared, and the current row takes its state from
		 * the service; without it only the cached flag is reconciled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// Cached files count as usable only when NetworkState.isWifi is true, and queued
				// downloads are resubmitted only when NetworkState.isDownloadAllowed is true.
				boolean storageReadable = NetworkState.isWifi();
				boolean storageWritable = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, rows are compared with the AudioItem.empty()
					// placeholder instead of the service's item.
					AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean isCurrent = listItem.isSameAs(current);

							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A cached item whose file is gone, or with isWifi false, loses
								// its cached mark; a DOWNLOADED item not yet marked cached is
								// marked if its file exists and reset to NONE if not.
								if (cacheItem.cached) {
									if (!(storageReadable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.markCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.markCached(uri, true);
									}
									else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED rows are resubmitted only if downloadable and not live;
								// otherwise a PLAYING or STREAMING mark on any row other than the
								// service's current one becomes STOPPED.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										audioCacheService.queueDownload(listItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent)) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING or PLAYING while the service plays,
							// PAUSED while paused, and is skipped when the service is neither.
							if (playingThis && isCurrent) {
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
								audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the cached flag is reconciled; rows already
					// consistent are skipped with continue and do not count as a change.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.markCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.markCached(uri, true);
									}
									else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes its result as Object.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rebinds every row only when something changed and the task was not cancelled, so a
		 * cancel from onStop suppresses the refresh.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
