/*
 * Runs a radio station screen: a RecyclerView playlist with play, pause and stop controls that
 * drive a bound AudioService through action intents. Three local broadcast receivers feed service
 * state, ringtone results and playlist manager events back into the views. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio264116_PlaylistManager; its broadcasts make PlaylistManagerReceiver install the new
 * playlist, sync it with the service and redraw the list. onStart binds the service and registers
 * the receivers, and onStop saves the playlist and then reverses both, so the receivers are live
 * only while the activity is started. Track details go through managed dialog 3, whose preparation
 * starts a fetch, and then through dialog 2, which shows the fields, while ringtone requests pass
 * through write settings and storage permission steps carried by pendingRingtoneType and
 * pendingTrackIndex.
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

import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and its own item click and context menu listener;
 * refreshPlaylistView passes it to AudioListAdapter for all three roles.
 */
public class Radio264116 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean enabled	 = true;

	/**
	 * One static checker shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker	parentChecker		 = new ParentChecker();

	// Instance variables
	private int									toolbarSwatch;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state and shown again in onCreate. The Stopped and now-playing handlers compare
	 * it with the no_track string to decide whether the title may be cleared.
	 */
	private String								statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
	 * hold the last service after onStop unbinds; callers check it for null before use.
	 */
	private AudioService						audioService;
	private boolean								cacheBound;
	/**
	 * Null until cacheConnection connects. The context menu download and delete actions fall back
	 * to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService					cacheService;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver				audioReceiver;
	private SetRingtoneReceiver					ringtoneReceiver;
	private PlaylistManagerReceiver				playlistReceiver;
	private LocalBroadcastManager				localBroadcast;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask						cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View								infoView;
	/*package*/ int								infoScrollY;
	/*package*/ String							trackInfoTitle;
	/*package*/ String							trackInfoAlbum;
	/*package*/ String							trackInfoArtist;
	/*package*/ String							trackInfoYear;
	/*package*/ String							trackInfoShoutcast;
	/*package*/ String							trackInfoDescription;
	/*package*/ AudioItem						pendingTrack;
	/*package*/ TrackInfoTask					trackInfoTask;
	/*package*/ volatile String					lastBadHtml;
	/**
	 * True when the playlist must come from the playlist manager, by loading or expanding, rather
	 * than from the resource arrays. It decides the refresh action, the reload in onRestart and
	 * the save in onStop.
	 */
	private boolean								playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed by
	 * refreshPlaylistView or by onServiceConnected, whichever first sees both a playlist and a
	 * bound service.
	 */
	private boolean								autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean								retainingInstance;	
	protected RecyclerView						recyclerView;
	protected LinearLayoutManager				layoutManager;
	/**
	 * Refresh menu item, or null when the menu has not been built or has no refresh entry;
	 * expanding its action view shows the progress state.
	 */
	private MenuItem							refreshItem;
	/**
	 * Remembers a progress request made before the menu existed. updateRefreshState sets it when
	 * refreshItem is null, and onCreateOptionsMenu then replays it.
	 */
	private boolean								startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the saved
	 * state and set again whenever the playlist is found to be expandable.
	 */
	private boolean								needRefresh;
	/*package*/ boolean							showingTrackInfo;
	/**
	 * Playlist shown by the list. It is replaced by the service's own instance in
	 * onServiceConnected when the two are the same by content, and by the manager's playlist on
	 * load or expand broadcasts.
	 */
	private Playlist							playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader						trackInfoLoader;
	/**
	 * Looked up lazily in the Stopped handler and set to null in onStop, so the progress code
	 * falls back to the time view while it is missing.
	 */
	private SeekBar								seekBar;
	private TextView							currentTimeView;
	private TextView							titleView;
	private ImageButton							playButton, pauseButton,
													stopButton;
	/**
	 * -1 is passed to StationNames.getName when building the share text fallback.
	 */
	int stationId = -1;
	/**
	 * -1 in this field and in pendingTrackIndex means no ringtone request is waiting. Both survive
	 * the trip to the write settings screen and the permission prompt, and every exit path resets
	 * them to -1.
	 */
	private int									pendingRingtoneType	 = -1;
	private int									pendingTrackIndex	 = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType							playerType			 = PlayerType.STREAM;
	/**
	 * A single toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast								toast				 = null;
	/**
	 * Both colours start at this fixed value until applyThemeColor replaces them.
	 */
	private int									iconColor			 = -536870913;
	private int									dimmedColor			 = -536870913;
	/**
	 * serviceBound is true after onServiceConnected. serviceBinding marks a bind request in
	 * flight, so onStart does not bind again before the connection arrives. onStop resets both
	 * after unbinding.
	 */
	private boolean								serviceBound		 = false;
	private boolean								serviceBinding		 = false;
	/**
	 * These flags choose which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; only the share entries are on.
	 */
	private boolean								ringtoneMenu		 = false;
	private boolean								notificationMenu	 = false;
	private boolean								alarmMenu			 = false;
	/**
	 * Share is on for both the item context menu and the options menu.
	 */
	private boolean								shareMenu			 = true;
	private boolean								shareOptionMenu		 = true;
	/**
	 * Phase of the blink that flashes the current time view while playback is paused; blinkTimer
	 * flips it on each tick.
	 */
	private boolean								blinkOn				 = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the thread
	 * that owns the views and dialogs.
	 */
	private final Handler						handler				 = new Handler();

	/**
	 * Display rotation captured in onCreate, or -1 if no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, -1 for none. When both are set
	 * it takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	//========================================================================================
	// Overridden superclass methods
	//========================================================================================

	/**
	 * Called when the activity is first created. Sets up the views, restores the saved state and
	 * loads or builds the playlist.
	 *
	 * @param savedInstanceState Bundle of saved instance state or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcast manager used by onStart and onStop to register and unregister the three
		// receivers.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio264116_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio_controls layout. Setting the inflated id to NO_ID
			// lets the inflated root keep the id from that layout.
			stub.setLayoutResource(R.layout.radio_controls);

			stub.setInflatedId(ViewStub.NO_ID);

			// If nothing was inflated, the stub stays in the tree and is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already known, and each gets a listener only if the
		// layout contains it.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Becomes true when the state was saved while dialog 2 was open or while a fetch was
		// running. In that case the playlist load below asks for a maximum age of 0 instead of one
		// day.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = this.showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending track means a fetch was interrupted; dialog 3 will start it again
			// from onPrepareDialog when the managed dialog is restored.
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text straight into the title view.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The extra is read only on a fresh creation, so a recreation after rotation does not
			// start the requested track again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent
					.getBooleanExtra("fromNotification", false);
		}
		// Launches from the notification or from a saved state do not auto-play track 0.
		this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is not already loading, the playlist either comes from the manager or
		// is built here from the resource arrays.
		if (!Radio264116_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264116_track_types,
					R.array.Radio264116_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;

				// 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted. When
				// track info was showing or being fetched, 0 is passed instead.
				startPlaylistLoad((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else {
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays with automatic source, the saved shuffle mode, repeat off and the class
				// name as id, then shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio264116/radio_playlist_1041433_437239_264116";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
						R.array.Radio264116_track_files,
						R.array.Radio264116_track_titles,
						R.array.Radio264116_track_descriptions,
						R.array.Radio264116_track_types);
				loadedExpander.source = PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = currentShuffleMode();
				loadedExpander.repeatMode = RepeatMode.OFF;
				loadedExpander.id = this.getClass().getName();
				this.playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A load is already in progress, so only the expandable flag is worked out here, and
			// only on a fresh start, because a recreation restores it from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264116_track_types,
						R.array.Radio264116_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Shows refresh progress now, or defers it until the menu exists.
			if (Radio264116_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up advertising
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			this.initialRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// 50 is the request code that requestWriteSettings uses for the system write settings
			// screen. On return, the stored ringtone request resumes with the storage permission
			// step only if writing is now allowed; otherwise it is dropped.
			if (canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					requestMediaPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track information and dialog 3 is the progress spinner shown while it
		// is fetched. Any other id is left to the superclass.
		switch (id) {
			case 2:
				this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.infoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										// OK and cancel both clear the flag, so a later recreation
										// does not reopen the dialog.
										Radio264116.this.showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(final DialogInterface dialog) {
								Radio264116.this.showingTrackInfo = false;
							}
						});
				dialog = infoBuilder.create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and forgets the track.
						// removeDialog discards the managed dialog, so the next showDialog(3)
						// builds a new one and onPrepareDialog starts a new fetch.
						if (Radio264116.this.trackInfoTask != null) {
							Radio264116.this.trackInfoTask.cancel(true);
							Radio264116.this.trackInfoTask = null;
							Radio264116.this.pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its own icon, or removed when the
		// option is off.
		if (this.shareOptionMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh makes sense. A progress request that
		// arrived before the menu existed is applied now.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				updateRefreshState();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad again after the superclass handles the delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch and drops the pending track and the service reference.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean done = false;
		final Intent intent;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// Saves the list position before the playlist is replaced by the expansion.
				savePosition();
				requestPlaylistExpand();
				eventName();
				getActivityTitleForAnalytics();
				final String label = "Radio264116";
				Analytics.logEvent("Radio", "Refresh", label);
				done = true;
			}
				break;

			case R.id.goto_current_track:
				// This entry only ever shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			case R.id.share:
				String url = "";
				// Share text is built in priority order. It is the service's now-playing text plus
				// the URI of a remote current item; otherwise the described current playlist item;
				// otherwise the listening_to text with the station name. For example, with
				// now-playing text Song and a remote item whose URI is u, the text is listening_to
				// formatted with Song, a space, then u.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, title);
					}
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (url.length() > 0) {
							url += " ";
						}
						url += current.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					url = describeItem(this.playlist.getCurrentItem());
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(intent);
				done = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					// Stop goes to the service as an intent carrying its stop action.
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				done = true;
				break;

			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists. The shuffle
				// entries leave done false, so they are also passed on to the superclass.
				if (this.playlist != null) {
					setRepeat(RepeatMode.OFF, null);
					done = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffle(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffle(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeat(RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeat(RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;

			default:
				break;
		}

		// False is returned only when this method did not handle the item and the superclass did
		// not either.
		if (!done) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and playlist state whenever the activity leaves the
		// foreground.
		savePosition();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Fields are filled only while the dialog is meant to be showing. Each section,
				// with its heading, line and text, is shown only for a non-empty value and hidden
				// otherwise.
				if (this.showingTrackInfo && this.infoView != null) {
					// Populate the dialog with the track information
					TextView titleTextView = (TextView) this.infoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title shows the track_has_no_title text.
						titleTextView
								.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View artistHeadingView = this.infoView.findViewById(R.id.artist_heading);
					View artistlineView = this.infoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.infoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistlineView != null) {
							artistlineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistlineView != null) {
							artistlineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = this.infoView.findViewById(R.id.album_heading);
					View albumlineView = this.infoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.infoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumlineView != null) {
							albumlineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumlineView != null) {
							albumlineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = this.infoView.findViewById(R.id.year_heading);
					View yearlineView = this.infoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.infoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearlineView != null) {
							yearlineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearlineView != null) {
							yearlineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View ShoutcastHeadingView = this.infoView.findViewById(R.id.shoutcast_heading);
					View ShoutcastlineView = this.infoView.findViewById(R.id.shoutcast_line);
					TextView ShoutcastTextView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null)
							&& (this.trackInfoShoutcast.length() > 0)) {
						if (ShoutcastHeadingView != null) {
							ShoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (ShoutcastlineView != null) {
							ShoutcastlineView.setVisibility(View.VISIBLE);
						}
						if (ShoutcastTextView != null) {
							ShoutcastTextView.setText(this.trackInfoShoutcast);
							ShoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (ShoutcastHeadingView != null) {
							ShoutcastHeadingView.setVisibility(View.GONE);
						}
						if (ShoutcastlineView != null) {
							ShoutcastlineView.setVisibility(View.GONE);
						}
						if (ShoutcastTextView != null) {
							ShoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = this.infoView.findViewById(R.id.description_heading);
					View descriptionlineView = this.infoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.infoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null)
							&& (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionlineView != null) {
							descriptionlineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) this.infoView
									.findViewById(R.id.scrollview);
							// post a runnable so the scroll position is restored after the
							// text change has been laid out
							if (scroll != null) {
								scroll.post(new Runnable() {

									@Override
									public void run() {
										scroll.scrollTo(0, Radio264116.this.infoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionlineView != null) {
							descriptionlineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Dialog 3 starts the fetch for pendingTrack. Each branch ends by closing this dialog and
			// opening dialog 2.
			case 3: {
				final AudioItem current = this.pendingTrack;
				if (current != null) {
					// Live streams are queried with StreamInfoTask, unless this URI is the one
					// recorded in lastBadHtml, in which case empty info is shown without a
					// request.
					if (current.type.isLiveStream()) {
						if (isNewHtml(current.uri)) {
							this.pendingTrack = current;
							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {

								@Override
								public final void onStreamInfo(final StreamInfo info) {
									Radio264116.this.showTrackInfo(current, info);
								}

								@Override
								public final void onError(final String url, final int code) {
									// Codes -1 and -3 mean the server has no info for this URI.
									// onStreamInfo follows with the empty info.
									if (code == -1 || code == -3) {
										// Recording the URL makes isNewHtml false for it, so
										// opening the dialog again for the same stream skips the
										// request.
										Radio264116.this.lastBadHtml = url;
									}
								}
							};
							this.trackInfoTask = new StreamInfoTask(listener);
							((StreamInfoTask) this.trackInfoTask).execute(current.uri);
						}
						else {
							showTrackInfo(current, StreamInfo.empty());
						}
					}
					else {
						this.pendingTrack = current;
						// For non-stream tracks the listener clears the task, then posts to the
						// handler so that the dialog swap and the field updates happen on the
						// handler's thread. Artist, album and year become empty when no info
						// arrives, and the stream section is always empty.
						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public final void onTrackInfo(final TrackInfo info) {
								Radio264116.this.trackInfoTask = null;
								Radio264116.this.pendingTrack = null;
								if (Radio264116.this.handler != null) {
									Radio264116.this.handler.post(new Runnable() {

										@Override
										public final void run() {
											Radio264116.this.removeDialog(3);
											Radio264116.this.trackInfoTitle = current.title;
											Radio264116.this.trackInfoArtist = info != null ? info.artist : "";
											Radio264116.this.trackInfoAlbum = info != null ? info.album : "";
											Radio264116.this.trackInfoYear = info != null ? info.year : "";
											Radio264116.this.trackInfoShoutcast = "";
											Radio264116.this.trackInfoDescription = current.description;
											Radio264116.this.infoScrollY = 0;
											Radio264116.this.showingTrackInfo = true;
											Radio264116.this.showDialog(2);
										}
									});
								}
							}
						};
						// Asset tracks are opened from the app assets, with the playlist folder
						// prefixed when set. For example, folder f and URI a.mp3 open f/a.mp3.
						if (current.isAsset()) {
							this.trackInfoTask = new AssetInfoTask(listener);
							try {
								String path = current.uri;
								if (this.playlist != null && this.playlist.folder != null
										&& !"".equals(this.playlist.folder)) {
									path = this.playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								((AssetInfoTask) this.trackInfoTask).execute(afd);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// only the item's own title and description.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrack = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {

										@Override
										public final void run() {
											Radio264116.this.showTrackInfo(current, null);
										}
									});
								}
							}
						}
						else {
							// Other tracks are fetched from their URI by RemoteInfoTask.
							this.trackInfoTask = new RemoteInfoTask(listener);
							((RemoteInfoTask) this.trackInfoTask).execute(current.uri);
						}
					}
				}
				else {
					// Close the progress dialog
					if (this.handler != null) {
						// With nothing to fetch, the spinner is closed through a posted runnable
						// instead of from inside its own preparation.
						this.handler.post(new Runnable() {

							@Override
							public final void run() {
								Radio264116.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1, 2 and 3 are the types that requestMediaPermission passes, and
				// they map to ringtone, notification and alarm. The pending request is cleared
				// afterwards whether or not permission was granted, and also for codes handled by
				// the superclass.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to a restart. EXPANDED triggers a new expansion, SAVED
		// reloads a file up to one day old, and other statuses change nothing.
		boolean refresh = this.playlistExpandable;
		if (refresh) {
			AdManager.refresh();

			PlaylistStatus status = Radio264116_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending fetch is saved so that onCreate can restart it after recreation.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (this.showingTrackInfo && this.infoView != null) {
			View scroll = this.infoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.infoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState
				.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start, so a preference change applies after
		// returning to this screen.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!this.serviceBound && !this.serviceBinding) {
			// Binding carries the START action and player type 3. BIND_AUTO_CREATE creates the
			// service if it is not running, and the result arrives in playerConnection.
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		// Set up the broadcast receivers if necessary
		if (this.audioReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track change and
			// error broadcasts.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			// The ringtone receiver listens for the set and error results of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			// The playlist receiver takes the manager's loaded, not loaded, saved, expanded and
			// error broadcasts.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// On the first start this does nothing, because the service is not bound yet. After a
		// restart it uses the service reference kept from the last binding.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager to be saved unless the manager already
		// reports it as SAVED.
		if (this.playlistExpandable && Radio264116_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			// Both flags are reset, so the next onStart binds again.
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Remove the receivers
		if (this.audioReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		this.blinkTimer.stop();

		if (this.seekBar != null) {
			// progressUpdater can be posted on either view, so it is removed from both.
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}

		// The title and seek bar are looked up again the next time they are needed.
		this.titleView = null;
		this.seekBar = null;

		// Hides any refresh progress and drops a deferred progress request.
		clearRefreshState();
	}

	/**
	 * Called when the theme colour is determined.
	 */

	@Override
	protected void onToolbarSwatchReady(final int swatch,
			final int textColor) {
		// -1 means no swatch was found; the text colour is still applied either way.
		if (swatch != -1) {
			this.toolbarSwatch = swatch;

			// The controls bar takes the toolbar swatch as its background.
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the content view.
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Clear the pending refresh progress state.
	 */
	private void clearRefreshState() {
		// Collapsing the refresh item's action view ends its progress display.
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	public void onClick(final View view) {
		final Intent intent;
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (this.audioService != null) {
						// Play hands the playlist to the service first, then sends the play action
						// with the current index, or 0 when there is no playlist.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 3;
						intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
								.getClass());
						intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist
								.getCurrentIndex() : 0);
						intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
						final String label = "Radio264116";
						Analytics.logEvent("Radio", "Play", label);
					}
					break;

				case R.id.pause:
					if (this.audioService != null) {
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
								.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (this.audioService != null) {
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
								.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// While the service plays this playlist, previous and next go to the service.
					// Otherwise only the local selection moves and the list is redrawn.
					if (isPlaylistPlaying()) {
						// Notify playlist via the player intent
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService
								.getClass());
						startService(intent);
					}
					else {
						if (this.playlist != null) {
							this.playlist.previous();

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
					break;

				case R.id.next:
					if (isPlaylistPlaying()) {
						// Notify playlist via the player intent
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService
								.getClass());
						startService(intent);
					}
					else {
						if (this.playlist != null) {
							this.playlist.advance(AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// Toggle shuffle
					if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffle(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffle(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Toggle repeat
					RepeatMode current = this.playlist != null && this.playlist.repeatMode != null
							? this.playlist.repeatMode : RepeatMode.OFF;
					switch (current) {
						case ALL_TRACKS:
							setRepeat(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						case OFF:
							setRepeat(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeat(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu,
			final int position) {
		// The group id of each entry names the action and the item id carries the list position,
		// which onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the sound
		// types and 4 is share.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio; hasCellular is false on devices whose
			// phone type is NONE.
			if (this.ringtoneMenu && hasCellular()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenu) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenu) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenu) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		final String label = "Radio264116";
		Analytics.logEvent("Radio", "Play", label);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AudioItem audioItem;
		final int position;
		Intent intent = null;

		position = item.getItemId();
		// An item id of -1 carries no list position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		if (item.getGroupId() != 6) {

			boolean played = false;
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (this.ringtoneMenu) {
						if (canWriteSettings()) {
							requestMediaPermission(1, position);
						}
						else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;

				case 2:
					// Notification sound
					if (this.notificationMenu) {
						if (canWriteSettings()) {
							requestMediaPermission(2, position);
						}
						else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;

				case 3:
					// Alarm sound
					if (this.alarmMenu) {
						if (canWriteSettings()) {
							requestMediaPermission(3, position);
						}
						else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;

				case 4:
					if (this.shareMenu) {
						// Share this audio item
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								// An empty description falls back to the listening_to text with
								// the station name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationNames.getName(this, this.stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				case 11:
					// Download and play
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download and play. The cache service gets a PendingIntent that later
							// plays this position through AudioService. Along with it go the
							// playlist id, the manager's action prefix, the title and a second
							// PendingIntent that loads Radio264116_playlist.json. Each
							// PendingIntent gets its own RequestCodes.next() value.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							PendingIntent pendingIntent = null;

							Intent playerIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
									AudioService.class);
							playerIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							playerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Radio264116_PlaylistManager.getActionPrefix();
							playerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty()) {
								playerIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							Intent loadIntent = Radio264116_PlaylistManager.createLoadIntent(this,
									"Radio264116_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							playerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

							if (pendingIntent != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise AudioCacheService is started with a DOWNLOAD
								// intent carrying the same autoplay PendingIntent.
								if (this.cacheService != null) {
									this.cacheService.download(audioItem.uri, false, true,
											pendingIntent);
								}
								else {
									intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
								played = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Download
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Plain download: queued on the bound cache service, or sent as a
							// DOWNLOAD intent with autoplay off.
							if (this.cacheService != null) {
								this.cacheService.queueDownload(audioItem.uri);
							}
							else {
								// Start the service in case it is not running
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (this.playlist != null
							&& this.cacheService != null
							&& (audioItem = this.playlist.getItem(position)) != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
					break;

				case 14:
				case 15:
					// Play item
					playTrack(position);
					played = true;
					break;

				case 16:
					// Pause item
					if (this.audioService != null && this.playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing. Auto-play is turned off before the
						// intent is sent.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this,
									this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop item
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18: {
					// Resets the stored progress of the item to 0, stopping playback first when it
					// is the service's current track. The list is redrawn only if something was
					// reset.
					boolean refresh = false;
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							refresh = true;
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if (this.cacheService != null) {
								this.cacheService.updateProgress(this.playlist.getUri(position), 0);
							}
						}
						else if (this.cacheService != null) {
							refresh = true;
							this.cacheService.updateProgress(this.playlist.getUri(position), 0);
						}

						if (refresh) {
							// Refresh the list
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
					break;

				case 19:
					// Delete cached file
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(audioItem.uri);
						}
						else {
							// Start the service in case it is not running
							intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Only the play and download-and-play actions log a play event.
			if (played) {
				eventName();
				getActivityTitleForAnalytics();
				final String label = "Radio264116";
				Analytics.logEvent("Radio", "Play", label);
			}
		}
		else {
			// Show audio item information
			if (this.playlist != null) {
				// Track info is shown by opening dialog 3, whose preparation starts the fetch for
				// pendingTrack.
				audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrack = audioItem;
					showDialog(3);
				}
			}
		}

		return true;
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private static String eventName() {
		final String activityName = "Radio";
		// Always returns radio_event.
		return activityName.toLowerCase() + "_event";
	}

	private boolean hasCellular() {
		boolean hasCellular = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio.
		if (telephonyManager != null
				&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// Tablet
			hasCellular = false;
		}
		return hasCellular;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264116_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private void applyThemeColor(int textColor) {
		// With -1, the text colour of the toolbar theme is used when that theme attribute
		// resolves; otherwise iconColor keeps its previous value.
		if (textColor == -1) {
			int light_theme_color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (light_theme_color != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils
							.getThemedContext(this, light_theme_color));
				this.iconColor = textColor;
			}
		}
		else {
			this.iconColor = textColor;
		}
		this.dimmedColor = this.iconColor;

		// dimmedColor is the toolbar theme's accent colour, or iconColor when no toolbar theme
		// resolves.
		int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			this.dimmedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme),
					this.iconColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same colour.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pausetIcon = (ImageView) findViewById(R.id.pause);
		if (pausetIcon != null) {
			pausetIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.iconColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private void setShuffle(final ShuffleMode mode,
			final String message) {
		// The mode is set on the activity's playlist and on the service's playlist, which may be a
		// different object, and is saved under PLAYLIST_MODE for currentShuffleMode.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private ShuffleMode currentShuffleMode() {
		SharedPreferences prefs = preferences();
		// Lookup order is the saved preference, then the activity's playlist, then the service,
		// then SEQUENTIAL. The stored text must be a ShuffleMode constant name, as setShuffle
		// writes it.
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences preferences() {
		Context context = this;
		// Shuffle and repeat modes live in this named private file, separate from the activity
		// preferences that savePosition uses.
		return context.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service is bound and its playlist isSamePlaylist this one. The two need not be
	 * the same object.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.SAVE", null, this,
				Radio264116_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264116_playlist.json");
		// The playlist is handed to the manager through its static holder before the SAVE intent
		// is sent, so the service finds it when the intent runs.
		Radio264116_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Update the UI with the current playback status.
	 */
	private void refreshPlaybackUi() {
		// Updates the views only while the service is playing this playlist.
		if (this.audioService != null && isPlaylistPlaying()) {
			if (this.audioService.hasTrack()) {
				// The title is filled only when the title view has not been found yet, which is
				// the case after onStop or playTrack.
				if (this.titleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				// A position of -1 shows as 0:00.
				String currentTime = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTime(currentTime);
				if (this.audioService.isPlaying()) {
					// Update progress
					if (this.currentTimeView != null) {
						// Removing first keeps only one progress update pending; the updater then
						// reschedules itself every second while playing.
						this.currentTimeView.removeCallbacks(this.progressUpdater);
						this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
					}
				}
			}
			else {
				// Not loaded
				setCurrentTime("0:00");
			}
			updateControls(this.audioService.isPlaying());
		}
	}

	private void startPlaylistLoad(final long maxMillisecsOld) {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.LOAD", null, this,
				Radio264116_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264116_playlist.json");
		// The age limit is passed on to the manager, which decides whether a saved file is recent
		// enough.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsOld);
		startService(intent);
	}

	/**
	 * Returns true if the given value differs from the last bad HTML.
	 */
	private boolean isNewHtml(String html) {
		// A null value is never new, so live streams without a URI are not queried.
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	private boolean cachedFileExists(final String fileName) {
		// True only with a bound cache service, a non-empty name, and a file at the path the
		// service gives.
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	private void requestWriteSettings(final int type,
			final int position) {

		// The request is stored before the dialog opens, because the answer arrives later in
		// onActivityResult.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The system write settings screen for this package opens with
								// request code 50, which onActivityResult handles.
								intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than OK, and cancelling the dialog, drops the
								// pending request.
								Radio264116.this.pendingRingtoneType = -1;
								Radio264116.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						Radio264116.this.pendingRingtoneType = -1;
						Radio264116.this.pendingTrackIndex = -1;
					}
				});
	}

	private String describeItem(final AudioItem item) {
		String trackDescription = "";
		// Builds the title with the non-empty details in parentheses, then appends the URI for
		// remote items. For example, title Song, album LP and year 1999 with no artist give Song
		// (LP, 1999). An item without a title uses its URI. The result is always wrapped in the
		// listening_to format.
		if (item != null) {

			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Show the detail
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				trackDescription = title;
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}

		}
		return getString(R.string.listening_to, trackDescription);
	}

	private void requestPlaylistExpand() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264116_PlaylistManager.class);
		// The manager receives a playlist built with path, source, modes and id but without
		// resource arrays. The intent names the arrays it should expand it from, then asks it to
		// save the result to Radio264116_playlist.json.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio264116/radio_playlist_1041433_437239_264116";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio264116_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264116_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264116_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264116_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264116_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264116_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows refresh progress until the expanded or error broadcast clears it.
		updateRefreshState();
	}

	private void setTrackAsSound(final int position,
			final int type) {
		// Setting a sound needs external storage to be mounted.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become sounds, and a ringtone is refused on devices
					// without a phone radio.
					if (item.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// SetRingtoneService receives the item, the playlist folder and the
							// type, and reports back through SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Update the UI controls.
	 */

	private void updateControls(final boolean isPlaying) {
		// The pause button shows only while playing this playlist; the play button shows in every
		// other case.
		boolean isPlayState = isPlaying && isPlaylistPlaying();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayState) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayState) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(final String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void savePosition() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is. refreshPlaylistView scrolls
			// back to it.
			int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				// Nothing on screen so use the first item
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

					// Need to save the player state
					if (this.playlist != null) {
						// The player state name and current track index are saved along with the
						// row.
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel,
				onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void playTrack(final int position) {
		if (this.playlist != null) {
			// Selects the row in the playlist, then reads the item from the adapter. Without an
			// adapter or item, or without a service, nothing is played.
			this.playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? adapter.getItem(position) : null;

		if (trackItem != null) {
			if (this.audioService != null) {
				// Tell service to play this item
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);

				startService(intent);

				// Clearing the view makes the next refreshPlaybackUi set the new track title.
				this.titleView = null;

				if (!this.serviceBound) {
					// Cause service to start and bind
					this.serviceBinding = true;
					// When not bound, the same play intent is used to bind; onServiceConnected
					// then refreshes the UI.
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Set the title text.
	 */

	private void setTrackTitle(final String title) {
		// The text is stored even when there is no title view, so it can be saved and restored.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Set the repeat mode of the service and the playlist and remember it in the preferences.
	 */
	private void setRepeat(final RepeatMode mode,
			final String message) {
		if (this.audioService != null) {
			// The mode goes to the service, the activity's playlist and REPEAT_MODE in the
			// preferences.
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show the progress indicator if needed.
	 */
	private void updateRefreshState() {
		// Expands the refresh item now when the menu exists; otherwise the request waits in
		// startProgressWhenReady for onCreateOptionsMenu.
		boolean startWhenReady = true;

		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			startWhenReady = false;
		}

		this.startProgressWhenReady = startWhenReady;
	}

	private void requestMediaPermission(final int type,
			final int position) {

		// The type doubles as the permission request code (1, 2 or 3), which
		// onRequestPermissionsResult maps back to a sound type.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the dialog explains first and OK asks for the
			// permission; otherwise the request goes out directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio264116.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
												Radio264116.this.pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Radio264116.this.pendingRingtoneType = -1;
										Radio264116.this.pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Radio264116.this.pendingRingtoneType = -1;
								Radio264116.this.pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else {
			// With storage permission already granted, the sound is set at once and the pending
			// request cleared.
			switch (type) {
				case 1:
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Fill in the track information fields and show them in the track info dialog.
	 *
	 * @param item Audio item to display information for.
	 * @param info Stream metadata, or null if there is none.
	 */
	private void showTrackInfo(final AudioItem item,
			final StreamInfo info) {
		// Clears the fetch state at once, then posts the dialog swap to the handler.
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String metadataStatusLabels = "";
					// Stream metadata extends the title with the current song after two line
					// breaks. It also fills the stream section with online status, current and
					// unique listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != StreamInfo.empty()) {
						StringBuilder buf = new StringBuilder();
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							Radio264116.this.trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + info.getSongTitle();
						}
						else {
							Radio264116.this.trackInfoTitle = item.title;
						}

						buf.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						buf.append(lineSeparator);
						buf.append(getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners));
						buf.append(lineSeparator);
						buf.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						buf.append(lineSeparator);
						buf.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						buf.append(lineSeparator);
						buf.append(getString(R.string.metadata_bitrate, info.bitrate));
						metadataStatusLabels = buf.toString();
					}
					else {
						Radio264116.this.trackInfoTitle = item.title;
					}
					Radio264116.this.trackInfoShoutcast = metadataStatusLabels;
					// Artist, album and year stay empty for streams; the description comes from
					// the item.
					Radio264116.this.trackInfoArtist = "";
					Radio264116.this.trackInfoAlbum = "";
					Radio264116.this.trackInfoYear = "";
					Radio264116.this.trackInfoDescription = item.description;
					Radio264116.this.infoScrollY = 0;
					Radio264116.this.showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private String typeName(final int radioType) {
		int typeNameId;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (radioType) {
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + radioType);
		}

		return getString(typeNameId);
	}

	private void syncPlaylistWithService(final Playlist playlist) {
		// Hands the playlist to the service, first copying the service's selection and state when
		// the service holds a different object.
		if (this.audioService != null && playlist != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist is another object, it must match by content (isSamePlaylist)
				// before its selection is copied. Otherwise the method returns without handing
				// over the playlist.
				if (!audioServicePlaylist.matches(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Need to update track selection from service
					int currentTrack = audioServicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.areSame(
									audioServicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							currentTrack = playlist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = playlist.indexOfUri(item.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An invalid index leaves the selection unchanged; the player state is copied
					// either way.
					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as every listener; later calls only swap
		// its playlist.
		if (this.recyclerView.getAdapter() == null) {
			// First time with adapter so create it and set it
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_radio264116));
		}
		else {
			// Change the data in the adapter
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs;

		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePosition, or 0 when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			// Auto-play needs both the playlist and the service; if either is missing,
			// onServiceConnected handles it later. playlistChanged holds the isSamePlaylist
			// result, so a paused service allows play only when it is paused on another playlist.
			if (this.autoPlayTrack >= 0) {
				boolean playlistChanged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistChanged)) {
					playTrack(this.autoPlayTrack);
				}
				// The explicit track is consumed even when playback was not allowed.
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending) {
				boolean playlistChanged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistChanged)) {
					playTrack(0);
				}
			}
			else {
				// No auto-play was requested, so there is nothing to clear.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Receives results from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receive broadcast intents.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */

		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			String action = intent.getAction();

			// Both results are matched and no further action is taken on either.
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Responds to playlist update events (loading and saving) to update the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Receive broadcast intents.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */

		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Service has finished loading the playlist
				boolean playlistChanged = this.isServicePlayingRingtonePickerPlaylist();

				RepeatMode repeatMode = Radio264116.this.playlist != null && Radio264116.this.playlist.repeatMode != null
						? Radio264116.this.playlist.repeatMode : RepeatMode.OFF;
				// A loaded playlist keeps the repeat mode of the previous one and takes the current
				// shuffle mode.
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio264116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist keeps the old repeat mode and the current shuffle mode,
					// is synced with the service and shown, then written back through
					// savePlaylist.
					Radio264116.this.playlist = newPlaylist;
					Radio264116.this.playlist.repeatMode = repeatMode;
					Radio264116.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Radio264116.this.playlist);

					refreshPlaylistView();

					savePlaylist();

					// If the service was on the old playlist or had none, it is given the new one.
					if (playlistChanged) {
						Radio264116.this.audioService.setPlaylist(Radio264116.this.playlist);
						Radio264116.this.audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Blinking restarts when the service is paused on this playlist.
					if (Radio264116.this.audioService != null
							&& isPlaylistPlaying()
							&& Radio264116.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio264116.this.blinkTimer != null) {
							Radio264116.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded so expand it again
				requestPlaylistExpand();
			}
			else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Service has finished expanding the playlist
				boolean playlistChanged = this.isServicePlayingRingtonePickerPlaylist();

				RepeatMode repeatMode = Radio264116.this.playlist != null && Radio264116.this.playlist.repeatMode != null
						? Radio264116.this.playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio264116_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio264116.this.playlist = newPlaylist;
					Radio264116.this.playlist.repeatMode = repeatMode;
					Radio264116.this.playlist.shuffleMode = shuffleMode;

					// Unlike a load, no savePlaylist follows here, because requestPlaylistExpand
					// asked the manager to save after expanding.
					syncPlaylistWithService(Radio264116.this.playlist);

					refreshPlaylistView();

					if (playlistChanged) {
						Radio264116.this.audioService.setPlaylist(Radio264116.this.playlist);
						Radio264116.this.audioService.playerType = 3;
					}
				}

				// Ends the progress started by requestPlaylistExpand.
				clearRefreshState();
			}
			else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Service has finished saving the playlist
			}
			else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Service encountered an error
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name. Only an expansion
					// error clears the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							clearRefreshState();
							break;

						default:
							break;
					}
				}
			}
		}

		private boolean isServicePlayingRingtonePickerPlaylist() {
			// True when a service is bound and either has no playlist or holds one that
			// isSamePlaylist matches with the activity's playlist.
			return Radio264116.this.audioService != null
					&& (Radio264116.this.audioService.getPlaylist() == null || Radio264116.this.audioService
							.getPlaylist().isSamePlaylist(Radio264116.this.playlist));
		}
	}

	/**
	 * Responds to broadcasts from the audio service and updates the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive broadcast intents.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */

		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			String errorMessage;
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isPlaylistPlaying()) {
				// Only interested in events for this playlist
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (Radio264116.this.audioService != null) {
							// Preparing shows the new title and the pause button, stops the blink
							// and resets the time to 0:00.
							setTrackTitle(Radio264116.this.audioService.getNowPlayingText());
						}

						updateControls(true);

						if (Radio264116.this.blinkTimer != null && Radio264116.this.currentTimeView != null) {
							Radio264116.this.blinkTimer.stop();
							Radio264116.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio264116.this.seekBar != null) {
							Radio264116.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Playing refreshes the UI, which also schedules the progress updates.
						refreshPlaybackUi();
						updateControls(true);
						if (Radio264116.this.blinkTimer != null && Radio264116.this.currentTimeView != null) {
							Radio264116.this.blinkTimer.stop();
							Radio264116.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts blinking the time.
						updateControls(false);
						if (Radio264116.this.blinkTimer != null) {
							Radio264116.this.blinkTimer.start();
						}
						break;

					case Stopped:
						// Stopped resets the seek bar and time, stops the blink, and clears the
						// title unless it is null or the no_track text.
						if (Radio264116.this.seekBar == null) {
							Radio264116.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio264116.this.seekBar != null) {
							Radio264116.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updateControls(false);

						if (Radio264116.this.blinkTimer != null && Radio264116.this.currentTimeView != null) {
							Radio264116.this.blinkTimer.stop();
							Radio264116.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Radio264116.this.statusText == null
								|| Radio264116.this.statusText.equals(getString(R.string.no_track))) {
							// Other text present that should not be cleared
						}
						else {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so that rows show the new state.
				RecyclerView.Adapter adapter = Radio264116.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// The time is updated from the broadcast position even when there is no seek bar.
				if (Radio264116.this.seekBar != null) {
					int currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					Radio264116.this.seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					int currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String roText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, other text is replaced by an empty
				// title unless the current status is null or no_track.
				if (roText == null || roText.length() == 0) {
					roText = getString(R.string.no_track);
				}
				else if (Radio264116.this.audioService != null
						&& Radio264116.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Radio264116.this.statusText == null || Radio264116.this.statusText.equals(getString(R.string.no_track))) {
						// Other text present that should not be cleared
					}
					else {
						roText = "";
					}
				}
				setTrackTitle(roText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a missing message leaves it unchanged.
				errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive broadcast intents.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */

		@Override
		public void onReceive(final Context context,
				final Intent intent) {
		}
	}

	/**
	 * Background check that brings cache entries for the playlist in line with the files on disk
	 * and the player state. host must be set before execute, and a true result makes onPostExecute
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio264116						host;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean updated = (Boolean) result;
			// Nothing is redrawn after cancellation or when no entry changed.
			if (!isCancelled() && updated && this.host.recyclerView != null) {
				RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean result = false;
			// Runs only with a playlist and a bound cache service; the loops stop early once the
			// task is cancelled.
			if (this.host.playlist != null && this.host.cacheService != null) {
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				boolean wifiAvailable = NetworkState.isWifi();
				if (this.host.audioService != null) {
					AudioItem currentItem = null;
					// The current item is the service's only when it plays this playlist;
					// otherwise AudioItem.empty() stands in for comparison.
					boolean playlistChanged = this.host.playlist.isSamePlaylist(this.host
							.audioService.getPlaylist());
					if (playlistChanged) {
						currentItem = this.host.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int length = this.host.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = this.host.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean samePosition = item.isSameAs(currentItem);
							if (this.host.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = this.host.cacheService.getItem(fromUri);
								// Check that cached files still exist and are available
								if (cacheItem.cached) {
									// A file counts as available only when downloads are allowed
									// and the file exists, so with downloads disallowed every
									// cached entry is unmarked.
									boolean cacheFileAvailable = networkAvailable
											&& this.host.cachedFileExists(cacheItem.fileName);
									if (!cacheFileAvailable) {
										// Reset state because cached file does not exist anymore
										this.host.cacheService.markCached(fromUri, false);
										result = true;
									}

								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A DOWNLOADED entry becomes cached if its file is available
									// and falls back to NONE otherwise; both cases count as a
									// change.
									boolean cacheFileAvailable = networkAvailable
											&& this.host.cachedFileExists(cacheItem.fileName);
									if (cacheFileAvailable) {
										// Cached file still exists
										this.host.cacheService.markCached(fromUri, true);
									}
									else {
										// Reset state because cached file does not exist anymore
										this.host.cacheService
												.setItemStatus(fromUri, CacheState.NONE);
									}
									result = true;
								}

								CacheState cacheState = cacheItem.state;
								// On Wi-Fi, QUEUED downloadable items are queued again so the
								// download starts.
								if (wifiAvailable && cacheState == CacheState.QUEUED) {
									// Force download to start
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.host.cacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									// PLAYING or STREAMING entries that are not the service's
									// current item of this playlist are set to STOPPED.
									if (!playlistChanged || !samePosition) {
										this.host.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves it unchanged.
							if (playlistChanged && samePosition) {
								// Change the cache state of the current item
								if (this.host.audioService.isPlaying()) {
									if (this.host.audioService.isStreaming()) {
										this.host.cacheService.setItemStatus(fromUri, CacheState.STREAMING);
									}
									else {
										this.host.cacheService.setItemStatus(fromUri, CacheState.PLAYING);
									}
									result = true;
								}
								else if (this.host.audioService.isPaused()) {
									this.host.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run.
					int length = this.host.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = this.host.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (this.host.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = this.host.cacheService.getItem(fromUri);
								// Check that cached files still exist and are available
								if (cacheItem.cached) {
									boolean cacheFileAvailable = networkAvailable
											&& this.host.cachedFileExists(cacheItem.fileName);
									if (!cacheFileAvailable) {
										// Reset state because cached file does not exist anymore
										this.host.cacheService.markCached(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean cacheFileAvailable = networkAvailable
											&& this.host.cachedFileExists(cacheItem.fileName);
									if (cacheFileAvailable) {
										// Cached file still exists
										this.host.cacheService.markCached(fromUri, true);
									}
									else {
										// Reset state because cached file does not exist anymore
										this.host.cacheService
												.setItemStatus(fromUri, CacheState.NONE);
									}
									result = true;
								}
							}

						}
					}
				}
			}
			else if (this.host.playlist != null) {
				AudioCacheService service = this.host.cacheService;
			}
			// The Boolean result tells onPostExecute whether any entry changed.
			return new Boolean(result);
		}
	}

	private ServiceConnection				playerConnection	 = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			// The binder is a ServiceBinder whose reference holds the AudioService instance.
			Radio264116.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio264116.this.serviceBound = true;

			// Update the UI if necessary
			refreshPlaybackUi();

			// Blinking starts when the service is already paused on this playlist.
			if (Radio264116.this.audioService != null
					&& isPlaylistPlaying()
					&& Radio264116.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio264116.this.blinkTimer != null) {
					Radio264116.this.blinkTimer.start();
				}
			}

			if (Radio264116.this.playlist != null && Radio264116.this.audioService != null) {
				Playlist audioPlaylist = Radio264116.this.audioService.getPlaylist();
				// A service with no playlist or an empty one receives the activity's playlist. One
				// holding the same playlist by content is adopted instead, so the activity and the
				// service share one object and the adapter shows it.
				if (audioPlaylist == null
						|| audioPlaylist.size() == 0) {
					Radio264116.this.audioService.setPlaylist(Radio264116.this.playlist);
					Radio264116.this.audioService.playerType = 3;
					Radio264116.this.audioService.setAutoPlay(false);
				}
				else if (Radio264116.this.playlist.isSamePlaylist(audioPlaylist)) {
					Radio264116.this.playlist = audioPlaylist;
					Radio264116.this.audioService.playerType = 3;
					Radio264116.this.audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = Radio264116.this.recyclerView.getAdapter();
					if (adapter != null) {
						((AudioListAdapter) adapter).setPlaylist(audioPlaylist);
					}
				}

				// A pending auto-play runs here with the same stopped or paused check that
				// refreshPlaylistView makes. The explicit track wins over the default track 0.
				boolean playlistChanged = Radio264116.this.playlist.isSamePlaylist(Radio264116.this.audioService.getPlaylist());
				boolean mayPlay = Radio264116.this.audioService.isStopped()
						|| (Radio264116.this.audioService.isPaused() && !playlistChanged);
				if (Radio264116.this.autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(Radio264116.this.autoPlayTrack);
					}
					Radio264116.this.autoPlayTrack = -1;
					Radio264116.this.autoPlayPending = false;
				}
				else if (Radio264116.this.autoPlayPending) {
					if (mayPlay) {
						playTrack(0);
					}
					Radio264116.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last value.
			Radio264116.this.serviceBound = false;
		}
	};

	private ServiceConnection				cacheConnection		 = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder binder) {

			Radio264116.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
					.get();
			Radio264116.this.cacheBound = true;

			// The cache file is selected before the load is requested.
			Radio264116.this.cacheService.selectFile("audio_cache.dat");
			Radio264116.this.cacheService
					.requestLoad("Radio264116_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Radio264116.this.cacheBound = false;
			// Dropping the loader is the only other effect of a lost cache connection.
			Radio264116.this.trackInfoLoader = null;
		}
	};

	private BlinkTimer						blinkTimer			= new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each tick flips the time view. Starting from blinkOn false, the first tick hides it
			// and the next shows it again.
			if (Radio264116.this.currentTimeView != null) {
				Radio264116.this.currentTimeView
						.setVisibility(Radio264116.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
				Radio264116.this.blinkOn = !Radio264116.this.blinkOn;
			}
		}
	});

	private Runnable						progressUpdater		= new Runnable() {

		@Override
		public final void run() {
			// Runs once per second while playing. It reschedules itself on the seek bar, or on the
			// time view when no seek bar is known, and onStop removes it from both.
			if (Radio264116.this.audioService != null) {
				// Get the current position and update the seek bar
				if (Radio264116.this.seekBar != null) {
					int currentPosition = Radio264116.this.audioService.getPosition();
					String currentTime;
					// A position of -1 shows 0:00 and is still passed to the seek bar.
					if (currentPosition != -1) {
						Radio264116.this.seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						Radio264116.this.seekBar.setProgress(currentPosition);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);
					if (Radio264116.this.audioService.isPlaying()) {
						// Schedule next update
						Radio264116.this.seekBar.postDelayed(Radio264116.this.progressUpdater, 1000);
					}
				}
				else {
					int currentPosition = Radio264116.this.audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);
					if (Radio264116.this.audioService.isPlaying()) {
						// Schedule next update
						Radio264116.this.currentTimeView.postDelayed(Radio264116.this.progressUpdater, 1000);
					}
				}
			}
		}
	};
}
