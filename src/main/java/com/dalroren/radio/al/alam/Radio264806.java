/*
 * Shows one radio station's track list in a RecyclerView and drives playback by sending play,
 * pause, stop, previous and next intents to a bound AudioService. The Playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * through Radio264806_PlaylistManager service intents, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Playback state flows back through AudioServiceReceiver broadcasts into
 * the title text, time text, seek bar, blinking time view and play/pause buttons. onStart binds
 * the service and registers the receivers, and onStop undoes both; the track-info dialog's
 * contents survive recreation through the instance-state Bundle. Context-menu entries set a track
 * as a ringtone, notification or alarm sound after permission prompts, share now-playing text,
 * show track info, and pass download, cancel and delete requests to AudioCacheService.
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control-button clicks plus the list's item clicks and context-menu creation;
 * refreshAdapter passes this activity to AudioListAdapter in all three listener roles.
 */
public class Radio264806 extends AndromoActivity
						implements View.OnClickListener,
								   AudioListAdapter.ItemClickListener,
                            	   AudioListAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * sound assignment that was waiting on that grant.
	 */
	private static final int RESULT_CODE_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about reachability using the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * and the Stopped and NOW_PLAYING handlers compare it with R.string.no_track.
	 */
	private String statusText;
	/**
	 * Dominant color from onToolbarSwatchReady, applied as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
	 * so nearly every use checks it for null first, and button presses before the connection do
	 * nothing.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart only while null and unregistered and nulled in onStop, so there is one
	 * registration per start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. While it is null, downloads and deletes fall back
     * to startService intents, and cancelling a download is not possible.
     */
    private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean cacheBound;
	private TrackInfoLoader cacheHelper;

    /**
     * Text sources for the track-info dialog (id 2). showTrackInfo or the metadata listener fills
     * them, onPrepareDialog reads them, and each is saved and restored under its own key so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState,
	 * reapplied by a posted runnable, and reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo";
     * finding it on restore makes onCreate rebuild the playlist with freshness 0, and
     * onPrepareDialog restarts the lookup.
     */
    AudioItem pendingItem;

    /**
     * Task fetching info for pendingItem. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared when results arrive.
     */
    TrackInfoTask pendingLoader;
    /**
     * URL of the last live stream whose info lookup reported code -1 or -3. isNewBadHtml compares
     * against it so that URL gets empty info with no new lookup. Saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show its info. Its OK button and cancel clear it, and
     * onPrepareDialog fills the fields only while it is true.
     */
    boolean showingTrackInfo;

	/**
	 * The list this screen shows. onServiceConnected can swap in the service's own instance, and
	 * PlaylistManagerReceiver swaps in loaded lists; each swap is pushed to the adapter.
	 */
	private Playlist playlist;

	/**
	 * Decided from the resource arrays by Playlist.isExpandable. When true, the list comes through
	 * the PlaylistManager, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch that did not come from the notification. refreshAdapter or
	 * onServiceConnected consumes it once.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item. It is held only while needRefresh is set and is null before
	 * the menu is created.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a request to expand the refresh item made before the menu existed.
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; it is set for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * Passed to StationNames.getName for the fallback share text; -1 is its initial value.
	 */
	int stationIconRes = -1;

	/**
	 * A sound assignment waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm)
	 * and the track index. -1 means none. Every decline, cancel or completion resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast; each call replaces its text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * Root of dialog 2's layout, inflated in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState find the dialog's child views through it.
	 */
	private View trackInfoView;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Setup order matters: the controls and list are created before saved state is restored,
		// because setTrackTitle looks up R.id.track_title inside the inflated controls.
		super.onCreate( savedInstanceState );

		// Must exist before onStart registers the broadcast receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio264806_activity_title );

		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );

		if ( stub != null )
		{
			// Set the layout resource to the radio controls layout
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID, the inflated view keeps whatever id the radio_controls root declares
			// instead of taking one from the stub.
			stub.setInflatedId( ViewStub.NO_ID );
			View v = stub.inflate();

			if ( v == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// Each button is found once and cached. updatePlayButtons repeats the same lookup if a
		// field is still null.
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		if ( stopButton == null )
		{
			stopButton = ( ImageButton ) findViewById( R.id.stop );
		}

		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}

		// audio_main is expected to contain this RecyclerView; there is no null check here or in
		// later uses.
		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// The key is built as "LastBad" + 7 + "Html", the same expression used in
			// onSaveInstanceState, so the two must change together.
			lastBadHtml = savedInstanceState.getString( "LastBad" + 7 + "Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

			if ( pendingItem != null )
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString( "StatusText" );

			// A restored status is shown at once, so the title is not blank while the service
			// reconnects.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Playlist loading state

			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if ( intent != null )
		{
			// The AutoPlayTrack extra is honoured only on first creation. On recreation, for
			// example after a rotation, it becomes -1 so the track is not started again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true; a fresh launch from the
		// notification, or any recreation, gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is not mid-load, the list is decided now. Otherwise the activity keeps
		// its restored flags and waits for the manager's broadcast.
		if ( !Radio264806_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable(
			        this,
                    R.array.Radio264806_track_types,
                    R.array.Radio264806_track_files
            );

			if ( playlistExpandable )
			{
				// Use a saved playlist if available

				needRefresh = true;

				// 24 * 3600 * 1000 = 86,400,000 ms, one day. loadPlaylist sends it as the
				// MAX_AGE_MILLISECS extra.
				long freshness = 24 * 3600 * 1000;

				if ( showingTrackInfo || gettingTrackInfo )
				{
					freshness = 0; // Always rebuild playlist when looking at track info
				}

				loadPlaylist( freshness );
			}
			else
			{
				// Non-expandable case: the list is built directly from the four resource arrays
				// and shown at once through refreshAdapter, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio264806/radio_playlist_1041433_437239_264806";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
								this,
                                R.array.Radio264806_track_files,
								R.array.Radio264806_track_titles,
								R.array.Radio264806_track_descriptions,
								R.array.Radio264806_track_types
							);

				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				// The class name becomes the playlist id, the same id expandPlaylist sets, so
				// lists built either way carry one id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// After a restart, the flags restored from the Bundle stand. A fresh create during a
			// load asks isExpandable again and uses its answer for both flags.
			if ( savedInstanceState == null )
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio264806_track_types,
						R.array.Radio264806_track_files
				);
			}

			// While an expansion is running, the refresh indicator is requested. With no menu yet,
			// updateRefreshItem only sets progressPending.
			if ( Radio264806_PlaylistManager.isExpanding( this ) )
			{
				updateRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// ad setup
		LinearLayout layout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, layout );

		// Remember the current display rotation

		Display display = (( WindowManager ) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// Stored in rotation; it stays -1 when there is no display.
			rotation = display.getRotation();
		}

		// -1 means no accent color yet, so applyTheme takes the text color from the toolbar theme.
		applyTheme( -1 );
	}


	@Override
	protected void onToolbarSwatchReady( int dominantColor, int accentColor )
	{
		// -1 means the swatch gave no dominant color, and the controls keep their background.
		if ( dominantColor != -1 )
		{
			toolbarColor = dominantColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if ( controls != null )
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// The accent is passed on as is; if it is -1, applyTheme falls back to the toolbar theme.
		applyTheme( accentColor );
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Both theme colors start at this value. applyTheme replaces them; with accentColor -1 and no
	 * toolbar theme attribute, themeColor keeps it.
	 */
	private int themeColor = -536870913;

	private int themeAccentColor = -536870913;

	/**
	 * serviceBinding is set before bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onServiceConnected sets serviceBound, and onStop
	 * clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * These flags decide which context-menu entries appear and which selections
	 * onContextItemSelected acts on. As initialized, only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Decides whether the share action is shown in the options menu or removed from it.
	 */
	private boolean shareVisible = true;

	private TextView trackTitleView;

	/**
	 * Track index to start once the list and service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private int rotation = -1;

	@Override
	protected void setContentView()	{ setContentView( R.layout.audio_main ); }

	@Override
	protected boolean isToolbarEnabled()	{ return true; }

	@Override
	protected boolean getHandleCustomWindowColor()	{ return false; }

	@Override
	protected boolean isDetailActivity()	{ return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable( this, "material" );
	}


	/**
	 * Finds themeColor and themeAccentColor, then tints the control icons and colors the title and
	 * time text. accentColor -1 means take the text color of the toolbar theme; any other value is
	 * used directly. themeAccentColor is derived from themeColor through the toolbar theme when
	 * one is set.
	 */
	private void applyTheme( int accentColor )
	{
		if ( accentColor == -1 )
		{
			int toolbarThemeAttr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

			if ( toolbarThemeAttr != 0 )
			{
				themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarThemeAttr ) );
			}
		}
		else
		{
			themeColor = accentColor;
		}

		themeAccentColor = themeColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

		if ( toolbarThemeAttr != 0 )
		{
			themeAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarThemeAttr ), themeColor );
		}

		ImageView animationView = ( ImageView ) findViewById( R.id.play );

		if (animationView != null )
		{
			// SRC_IN keeps each icon's shape and alpha and replaces its colors with themeColor.
			animationView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
		}

		animationView = ( ImageView ) findViewById( R.id.pause );

		if (animationView != null )
		{
			animationView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = ( TextView ) findViewById( R.id.track_title );

		if ( titleView != null )
		{
			titleView.setTextColor( themeColor );
		}

		TextView timeView = ( TextView ) findViewById( R.id.time_current );

		if ( timeView != null )
		{
			timeView.setTextColor( themeColor );
		}

		animationView = ( ImageView ) findViewById( R.id.stop );

		if (animationView != null )
		{
			animationView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	public void onClick( View v )
	{
		// Every branch needs a bound service or a playlist, and each does nothing or shows a toast
		// when that is missing.
		if ( v != null )
		{
			int id = v.getId();

			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The service is given this list before the play intent, so the intent's track
					// index refers to this list.
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);

					// Example: with the current index at 2, playback starts at track 2; with no
					// playlist, the index sent is 0.
					intent.putExtra(
							"com.dalroren.radio.al.alam.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);

					intent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio264806" );
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);

					startService(intent);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);

					startService(intent);
				}
			}

			else if (id == R.id.prev)
			{
				// If the service is playing this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list redraws.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );

					startService(intent);
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}

			else if ( id == R.id.next )
			{
				// Same split as prev: the service advances its own list, or the local cursor
				// advances with AdvanceReason.MANUAL.
				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance( AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}

			else if ( id == R.id.indicator_shuffle )
			{
				// A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL. Both the toast text and the stored preference follow the new mode.
				if ( getShuffleMode() == ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}

			else if ( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or null
				// mode counts as OFF, so the first tap picks ONE_TRACK, and setRepeatMode still
				// updates the service and the preference.
				RepeatMode newRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

				switch ( newRepeatMode )
				{
					case OFF:

						// Change to repeat current track

						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:

						// Change to repeat playlist

						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:

						// Change to repeat off

						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick( int index )
	{
		// Negative positions are dropped before they reach playTrack.
		if ( index < 0 )
		{
			return;
		}

		playTrack( index );

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Radio", "Play", "Radio264806" );
	}


	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int itemIndex )
	{
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share), and its item id carries the track index that onContextItemSelected reads back.
		if ( playlist != null && playlist.isValidIndex( itemIndex ) )
		{
			AudioItem item = playlist.getItem( itemIndex );

			if ( item != null )
			{
				menu.setHeaderTitle(item.title);

				menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				// For a null item there is a generic header and no track-info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry also needs telephony, checked with hasTelephony.
			if ( ringtoneAllowed && hasTelephony() )
			{
				menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
			}

			if ( notificationAllowed )
			{
				menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( alarmAllowed)
			{
				menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareAllowed )
			{
				menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}


	/**
	 * Builds "title (album, year, artist)", leaving out empty parts and appending the URI for
	 * remote items, then wraps the result in R.string.listening_to. Example: title "Song", album
	 * "A", no year, artist "B" gives "Song (A, B)".
	 */
	private String formatNowPlaying( AudioItem item )
	{
		String text = "";

		if ( item != null )
		{
			String title = item.title;
			String album = item.album;
			String year = item.year;
			String artist = item.artist;

			// An item without a title falls back to its URI alone. A null item, or one with
			// neither title nor URI, passes an empty string to listening_to.
			if ( title != null && title.length() > 0 )
			{
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;

				if ( hasAlbum || hasYear || hasArtist )
				{
					String parentheticalText = "";

					// The parenthetical always runs album, year, artist in that order, joined by
					// ", ". Example: only year "1999" and artist "B" give "1999, B".
					if ( hasAlbum )
					{
						parentheticalText += album;

						if ( hasYear )
						{
							parentheticalText += ", " + year;
						}

						if ( hasArtist )
						{
							parentheticalText += ", " + artist;
						}
					}
					else if ( hasYear )
					{
						parentheticalText += year;

						if ( hasArtist )
						{
							parentheticalText += ", " + artist;
						}
					}
					else if ( hasArtist )
					{
						parentheticalText += artist;
					}

					text = title + " (" + parentheticalText + ")";
				}
				else
				{
					text = title;
				}

				// Append URL for streams

				if ( item.isRemote() )
				{
					if ( text.length() > 0 )
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// No title. Use URL instead.

				String url = item.uri;

				if ( url != null && url.length() > 0 )
				{
					text = item.uri;
				}
			}
		}

		return getString( R.string.listening_to, text );
	}

	private void startSetSound( final int fileType, final int itemIndex )
	{
		// The pair is stored first because the rationale dialog and the permission callbacks read
		// it later.
		pendingPermissionType = fileType;
		pendingPermissionTrack = itemIndex;

		// Without WRITE_EXTERNAL_STORAGE the method asks for it and returns early.
		// onRequestPermissionsResult finishes the job, using fileType as the request code.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// If Android asks for a rationale, it is shown first. Only its OK button goes on to
			// the permission request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type (1, 2 or 3), which
										// is how onRequestPermissionsResult picks the sound type.
										ActivityCompat.requestPermissions(
												Radio264806.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType
										);
										break;

									// Cancel, and any button other than OK, drop the pending
									// assignment.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);

				return;
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						fileType
				);

				return;
			}
		}

		// With the permission held, types 1–3 map to the RingtoneManager types. Any other value
		// does nothing but still clears the pending pair.
		switch ( fileType )
		{
			case 1:
				setAsSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				setAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				setAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:

				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override

	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id is the track index set in onCreateItemContextMenu, and -1 marks the cancel
		// item.
		int itemIndex = menuItem.getItemId(); // Controlled by code that adds context items to menu

		// Skip handling for context menu cancel item

		if ( itemIndex != -1 )
		{
			// The group id picks the action. Any group listed below returns true even when its
			// checks fail and nothing is done; unlisted groups go to the base class.
			int groupId = menuItem.getGroupId();

			switch ( groupId )
			{
				case 1:
					// Sound groups 1–3 need their allowed flag and the WRITE_SETTINGS grant
					// (automatic before API 23). Without the grant, the system settings screen is
					// offered first and the flow resumes in onActivityResult.
					if ( ringtoneAllowed )
					{
						if ( canWriteSettings() )
						{
							startSetSound( 1, itemIndex );
						}
						else
						{
							requestWriteSettingsPermission( 1, itemIndex );
						}

						return true;
					}

					break;

				case 2:
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
						{
							startSetSound( 2, itemIndex );
						}
						else
						{
							requestWriteSettingsPermission( 2, itemIndex );
						}

						return true;
					}

					break;

				case 3:
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
						{
							startSetSound( 3, itemIndex );
						}
						else
						{
							requestWriteSettingsPermission( 3, itemIndex );
						}

						return true;
					}

					break;

				case 4:
					if ( shareAllowed )
					{
						// intent stays null when there is no playlist or item. A toast explains
						// why, and the case falls through to return true.
						Intent intent = null;

						if ( playlist != null )
						{
							AudioItem item = playlist.getItem( itemIndex );

							if ( item != null )
							{
								String infoText = formatNowPlaying( item );

								// If the formatted text is empty, the station name fills the share
								// text.
								if ( infoText.length() == 0 )
								{
									infoText = getString( R.string.listening_to, StationNames.getName( this, stationIconRes ) );
								}

								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, infoText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( intent != null )
						{
							startActivity( intent );
							return true;
						}
					}

					break;

				case 6:
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( itemIndex );

						if ( item != null )
						{
							// The stored item becomes pendingItem, and showDialog(3) brings up the
							// progress dialog, whose onPrepareDialog starts the actual lookup.
							item.type.isLiveStream();
							pendingItem = item;
							showDialog( 3 );
						}
					}

					break;

				case 11:
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( itemIndex );

						// Download-then-play applies only to downloadable items that are not live
						// streams.
						if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
						{
							// Each PendingIntent gets a fresh request code from RequestCodes.next.
							// Android treats PendingIntents as equal when the intent and request
							// code match while ignoring extras, so reusing a code would hand back
							// an earlier one with stale extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							// The play intent carries the track index, player type, playlist id,
							// manager prefix, optional title and a second PendingIntent that
							// reloads "Radio264806_playlist.json".
							Intent playIntent = new Intent(
									"com.dalroren.radio.al.alam.audio.action.PLAY",
									null,
									this,
									AudioService.class
							);

							playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex );
							playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );

							if ( currentPlaylist != null )
							{
								playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id );
							}

							playIntent.putExtra(
									"com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
									Radio264806_PlaylistManager.getActionPrefix()
							);

							if ( title != null && !title.isEmpty() )
							{
								playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TITLE", title );
							}

							Intent loadIntent = Radio264806_PlaylistManager.buildLoadIntent( this, "Radio264806_playlist.json" );

							playIntent.putExtra(
									"com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 )
							);

							PendingIntent pendingPlay = PendingIntent.getService( this, requestCode, playIntent, 0 );

							// getService with flags 0 can return null; the user then gets a toast
							// and nothing is downloaded.
							if ( pendingPlay == null )
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								return true;
							}

							// The bound cache service is called directly. Unbound, the same
							// request goes as a DOWNLOAD intent with AUTOPLAY true and the play
							// PendingIntent attached.
							if ( audioCacheService != null )
							{
								audioCacheService.download( item.uri, false, true, pendingPlay );
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);

								downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", item.uri );
								downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingPlay );
								startService( downloadIntent );
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent( "Radio", "Play", "Radio264806" );
							return true;
						}
					}

					break;

				case 12:
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( itemIndex );

						// Group 12 queues a download only, with no play afterwards. Unbound, it
						// sends a DOWNLOAD intent with AUTOPLAY false.
						if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.queueDownload( item.uri );
								return true;
							}

							Intent downloadIntent = new Intent(
									"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", item.uri );
							downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY", false );
							startService( downloadIntent );
							return true;
						}
					}

					break;

				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback for
					// this case.
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem item = playlist.getItem( itemIndex );

						if ( item != null )
						{
							audioCacheService.cancelDownload( item.uri );
							return true;
						}
					}

					break;

				case 14:
				case 15:
					playTrack( itemIndex );

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio264806" );
					return true;

				case 16:
					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track. Autoplay is switched off first.
					if ( audioService != null && playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
						return true;
					}

					break;

				case 17:
					if ( audioService != null && playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
						return true;
					}

					break;

				case 18:
					if ( audioService != null && playlist != null )
					{
						boolean changed = false;

						// For the current track, playback stops and the stored progress resets to
						// 0. For any other track, only the progress resets, which needs the cache
						// service.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.stopPlayback();

							if ( audioCacheService != null )
							{
								audioCacheService.updateProgress( playlist.getUri( itemIndex ), 0 );
							}

							changed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.updateProgress( playlist.getUri( itemIndex ), 0 );
							changed = true;
						}

						if ( changed )
						{
							// The list redraws to show the reset. With no adapter, the case breaks
							// and still returns true.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

					break;

				case 19:
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( itemIndex );

						if ( item != null )
						{
							if ( audioCacheService != null )
							{
								// The bound cache service deletes directly; otherwise a DELETE
								// intent goes to the service with the item's URI.
								audioCacheService.deleteItem( item.uri );
								return true;
							}

							Intent deleteIntent = new Intent(
									"com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);

							deleteIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", item.uri );
							startService( deleteIntent );
							return true;
						}
					}

					break;

				default:
					return super.onContextItemSelected( menuItem );
			}

			return true;
		}

		// Reached for the cancel item, whose id is -1.
		return super.onContextItemSelected( menuItem );
	}


	private void requestWriteSettingsPermission( int fileType, int itemIndex )
	{
		// The pending pair is set before the prompt, so onActivityResult knows what to resume.
		pendingPermissionType = fileType;
		pendingPermissionTrack = itemIndex;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package URI opens the write-settings screen on this app's
								// own entry.
								intent.setData( Uri.parse( "package:com.dalroren.radio.al.alam" ) );
								startActivityForResult( intent, RESULT_CODE_WRITE_SETTINGS_PERMISSION );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	private void showConfirmDialog(
			String message,
	        DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    )
	{
		// One listener serves both buttons and tells them apart by the which value. Back or an
		// outside tap go to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create();

		dialog.show();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case RESULT_CODE_WRITE_SETTINGS_PERMISSION:
				// The grant is checked again rather than trusting resultCode. If granted,
				// startSetSound resumes and may then ask for storage permission. If not, the
				// pending pair is dropped.
				if ( canWriteSettings() )
				{
					if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
					{
						startSetSound( pendingPermissionType, pendingPermissionTrack );
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onDestroy()
	{
        if ( pendingLoader != null )
        {
            // Cancels an info lookup that is still running and drops the item and service
            // references.
            pendingLoader.cancel( true );
            pendingLoader = null;
        }

		pendingItem = null;

		audioService = null;

		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinker.stop();

		super.onDestroy();
	}


	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;

		switch ( id )
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.track_info_dialog_title );
				builder.setView( trackInfoView );
				builder.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int buttonId )
							{
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState records the dialog as closed.
								showingTrackInfo = false;
							}
						}
				);
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						}
				);
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								// Cancelling stops the lookup and removes the managed dialog, so
								// the next showDialog(3) builds a new one. Nothing happens if no
								// loader is running.
								if ( pendingLoader != null )
								{
									pendingLoader.cancel( true );
									pendingLoader = null;
									pendingItem = null;
									removeDialog( 3 );
								}
							}
						}
				);

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// For id 2, each section (artist, album, year, stream info, description) shows its
		// heading, rule and text only when its value is non-empty, and hides all three otherwise.
		// For id 3, the info lookup for pendingItem starts here, so a dialog re-shown after
		// recreation restarts the lookup for the restored item.
		super.onPrepareDialog( id, dialog );

		if ( id == 2 )
		{
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if ( !showingTrackInfo || trackInfoView == null )
			{
				return;
			}

			TextView titleView = ( TextView ) trackInfoView.findViewById( R.id.title_text );

			if ( titleView != null )
			{
				// An empty or null title shows R.string.track_has_no_title.
				titleView.setText(
						( trackInfoTitle != null && trackInfoTitle.length() > 0 )
								?	trackInfoTitle
								:	getString( R.string.track_has_no_title )
				);
			}

			View heading = trackInfoView.findViewById( R.id.artist_heading );
			View line = trackInfoView.findViewById( R.id.artist_line );
			TextView detailView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				if ( heading != null )	{ heading.setVisibility( View.VISIBLE ); }
				if ( line != null )	{ line.setVisibility( View.VISIBLE ); }
				if ( detailView != null )	{ detailView.setText( trackInfoArtist ); detailView.setVisibility( View.VISIBLE ); }
			}
			else
			{
				if ( heading != null )	{ heading.setVisibility( View.GONE ); }
				if ( line != null )	{ line.setVisibility( View.GONE ); }
				if ( detailView != null )	{ detailView.setVisibility( View.GONE ); }
			}

			heading = trackInfoView.findViewById( R.id.album_heading );
			line = trackInfoView.findViewById( R.id.album_line );
			detailView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				if ( heading != null )	{ heading.setVisibility( View.VISIBLE ); }
				if ( line != null )	{ line.setVisibility( View.VISIBLE ); }
				if ( detailView != null )	{ detailView.setText( trackInfoAlbum ); detailView.setVisibility( View.VISIBLE ); }
			}
			else
			{
				if ( heading != null )	{ heading.setVisibility( View.GONE ); }
				if ( line != null )	{ line.setVisibility( View.GONE ); }
				if ( detailView != null )	{ detailView.setVisibility( View.GONE ); }
			}

			heading = trackInfoView.findViewById( R.id.year_heading );
			line = trackInfoView.findViewById( R.id.year_line );
			detailView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				if ( heading != null )	{ heading.setVisibility( View.VISIBLE ); }
				if ( line != null )	{ line.setVisibility( View.VISIBLE ); }
				if ( detailView != null )	{ detailView.setText( trackInfoYear ); detailView.setVisibility( View.VISIBLE ); }
			}
			else
			{
				if ( heading != null )	{ heading.setVisibility( View.GONE ); }
				if ( line != null )	{ line.setVisibility( View.GONE ); }
				if ( detailView != null )	{ detailView.setVisibility( View.GONE ); }
			}

			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			line = trackInfoView.findViewById( R.id.shoutcast_line );
			detailView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				if ( heading != null )	{ heading.setVisibility( View.VISIBLE ); }
				if ( line != null )	{ line.setVisibility( View.VISIBLE ); }
				if ( detailView != null )	{ detailView.setText( trackInfoShoutcast ); detailView.setVisibility( View.VISIBLE ); }
			}
			else
			{
				if ( heading != null )	{ heading.setVisibility( View.GONE ); }
				if ( line != null )	{ line.setVisibility( View.GONE ); }
				if ( detailView != null )	{ detailView.setVisibility( View.GONE ); }
			}

			heading = trackInfoView.findViewById( R.id.description_heading );
			line = trackInfoView.findViewById( R.id.description_line );
			detailView = ( TextView ) trackInfoView.findViewById( R.id.description_text );

			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				if ( heading != null )	{ heading.setVisibility( View.VISIBLE ); }
				if ( line != null )	{ line.setVisibility( View.VISIBLE ); }

				if ( detailView != null )
				{
					detailView.setText( trackInfoDescription );
					detailView.setVisibility( View.VISIBLE );

					// Scroll the scroll view back to where it was, from a deferred runnable.

					final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );

					if ( scrollView != null )
					{
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling before layout would have no content height to scroll into.
						scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								}
						);
					}
				}
			}
			else
			{
				if ( heading != null )	{ heading.setVisibility( View.GONE ); }
				if ( line != null )	{ line.setVisibility( View.GONE ); }
				if ( detailView != null )	{ detailView.setVisibility( View.GONE ); }
			}
		}
		else if ( id == 3 && pendingItem != null )
		{
			// Kept in a final local so the listeners below can use it after pendingItem is
			// cleared.
			final AudioItem item = pendingItem;

			if ( item.type.isLiveStream() )
			{
				// A lookup is made only when the URL differs from lastBadHtml. A known failing URL
				// goes straight to empty info.
				if ( isNewBadHtml( item.uri ) )
				{
					pendingItem = item;

					StreamInfoTask.TrackListener infoListener = new StreamInfoTask.TrackListener()
					{
						@Override
						public void onStreamInfo( StreamInfo result )
						{
							// A null result is replaced with StreamInfo.empty(), so showTrackInfo
							// takes its no-info branch.
							showTrackInfo( item, result instanceof StreamInfo ? result : StreamInfo.empty() );
						}

						@Override
						public void onError( String url, int code )
						{
							// Codes -3 and -1 mean the server has no info for this URL, so it
							// becomes lastBadHtml. onStreamInfo follows with the empty info.
							if ( code == -3 || code == -1 )
							{
								lastBadHtml = url;
							}
						}
					};

					StreamInfoTask infoLoader = new StreamInfoTask( infoListener );
					pendingLoader = infoLoader;
					// The task runs with the stream URI, and pendingLoader lets cancel and
					// onDestroy stop it.
					infoLoader.execute( item.uri );
				}
				else
				{
					showTrackInfo( item, StreamInfo.empty() );
				}
			}
			else
			{
				pendingItem = item;

				// Clears the pending state, then posts the dialog swap through handler: progress
				// dialog out, info dialog in. A null result leaves artist, album and year empty.
				TrackInfoListener metaInfoListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo( final TrackInfo result )
					{
						pendingLoader = null;
						pendingItem = null;

						if ( handler != null )
						{
							handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											// The progress dialog is removed before dialog 2 is
											// shown.
											removeDialog( 3 );
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = result != null ? result.artist : "";
											trackInfoAlbum = result != null ? result.album : "";
											trackInfoYear = result != null ? result.year : "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog( 2 );
										}
									}
							);
						}
					}
				};

				// Assets are read from the APK through a file descriptor; other non-live items go
				// to RemoteInfoTask with their URI.
				if ( item.isAsset() )
				{
					AssetInfoTask assetLoader = new AssetInfoTask( metaInfoListener );
					pendingLoader = assetLoader;

					try
					{
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or
						// empty folder opens "a.mp3".
						String filesDir = folder != null && !"".equals( folder ) ? folder + "/" : "";
						assetPath = filesDir + assetPath;
						assetLoader.execute( getAssets().openFd( assetPath ) );
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						pendingLoader = null;
						pendingItem = null;

						if ( handler != null )
						{
							handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( 3 );
										}
									}
							);
						}
					}
				}
				else
				{
					RemoteInfoTask remoteLoader = new RemoteInfoTask( metaInfoListener );
					pendingLoader = remoteLoader;
					remoteLoader.execute( item.uri );
				}
			}
		}
		else if ( id == 3 )
		{
			// Dialog 3 shown with no pendingItem has nothing to fetch, so a posted removeDialog
			// takes it away.
			if ( handler != null )
			{
				handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( 3 );
							}
						}
				);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio264806_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Returns "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// Order: bind the service, register the three receivers, then refresh the UI. The refresh
		// does nothing until audioService is set, and onServiceConnected runs it again.
		playerMode = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service.

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;

			// The bind intent carries the START action and player type 3, the same type the play
			// paths send.
			Intent serviceIntent = new Intent(
					"com.dalroren.radio.al.alam.audio.action.START",
					null,
					this,
					AudioService.class
			);

			// Indicate the type of player to start or continue playback with.

			serviceIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );

			bindService(
					serviceIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		// Set up broadcast receiver for audio playback state changes.

		if ( audioServiceReceiver == null )
		{
			// The audio service's five broadcast actions all go to AudioServiceReceiver through
			// the local broadcast manager.
			IntentFilter filter = new IntentFilter( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED" );
			filter.addAction( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.dalroren.radio.al.alam.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();

			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			// Results of SetRingtoneService, started by setAsSound, come back on these two
			// actions.
			IntentFilter filter = new IntentFilter( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();

			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			// The playlist manager reports loaded, not loaded, saved, expanded and error on these
			// actions.
			IntentFilter filter = new IntentFilter( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are reloaded. EXPANDED status re-runs the expansion, SAVED reloads
		// with a one-day age limit, and any other status leaves the list as it is.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Radio264806_PlaylistManager.readStatus( this );

			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24 * 3600 * 1000 );
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list position and player state in the activity's preferences before the
		// screen can go away.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless a save is already in progress.
		if ( playlistExpandable && !Radio264806_PlaylistManager.isSaving( this ) )
		{
			savePlaylist();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if ( serviceBound )
		{
			// Unbinds only after a completed connection, and resets both binding flags so the next
			// onStart binds again.
			unbindService( audioServiceConnection );

			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// progressRunnable can be queued on either view, so both queues are cleared.
		if ( seekBar != null )
		{
			seekBar.removeCallbacks( progressRunnable );
		}

		if ( timeCurrentView != null )
		{
			timeCurrentView.removeCallbacks( progressRunnable );
		}

		// With trackTitleView null, the next updatePlaybackUi reloads the title from the service,
		// and the seek bar is looked up again when needed.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

        // pendingItem is saved only when set; onCreate treats a missing key as no pending lookup.
        if ( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        outState.putString( "LastBad" + 7 + "Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset can only be read from the live view while the dialog shows; otherwise
		// the last stored value is saved.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );

			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// When sharing is visible, the share item is moved into the action bar with the share
		// icon; otherwise it is removed.
		if ( shareVisible )
		{
			final MenuItem shareItem = menu.findItem( R.id.share );

			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only when needRefresh is set, and a progress request that came
		// in before the menu existed is applied now.
		if ( needRefresh )
		{
			refreshItem = menu.findItem( R.id.refresh );

			if ( progressPending )
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		// The base class's three-argument overload gets the inflater and true.
		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean wasHandled = false;

		int itemId = item.getItemId();

		ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode newRepeatMode = RepeatMode.OFF;

		switch ( itemId )
		{
			case R.id.shuffle_mode_on:

				// Shuffle on

				newShuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode( newShuffleMode, null );
				break;

			case R.id.shuffle_mode_off:

				// Shuffle off

				newShuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode( newShuffleMode, null );
				break;

			// The three repeat items need a playlist; without one they fall through to the base
			// class.
			case R.id.repeat_mode_off:

				// Repeat off

				if ( playlist != null )
				{
					newRepeatMode = RepeatMode.OFF;
					setRepeatMode( newRepeatMode, null );
					wasHandled = true;
				}

				break;

			case R.id.repeat_mode_all:

				// Repeat all

				if ( playlist != null )
				{
					newRepeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode( newRepeatMode, null );
					wasHandled = true;
				}

				break;

			case R.id.repeat_mode_single:

				// Repeat single

				if ( playlist != null )
				{
					newRepeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode( newRepeatMode, null );
					wasHandled = true;
				}

				break;

			case R.id.share:

				String infoText = "";

				// Share text comes from the service's now-playing text when it is non-empty and
				// not R.string.no_track, plus the URI of a remote item. Without a service track,
				// it comes from the list's current item, and otherwise from the station name.
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();

					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
					{
						infoText = getString( R.string.listening_to, trackTitle );
					}

					AudioItem playingItem = audioService.getCurrentItem();

					if ( playingItem != null && playingItem.isRemote() )
					{
						if ( infoText.length() > 0 )
						{
							infoText += " ";
						}

						// Example: now-playing "Artist - Song" on a remote stream at U gives
						// listening_to("Artist - Song") + " " + U.
						infoText += playingItem.uri;
					}
				}
				else if ( playlist != null )
				{
					int trackIndex = playlist.getCurrentIndex();

					if ( trackIndex != -1 )
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						infoText = formatNowPlaying( playlistItem );
					}
				}

				if ( infoText.length() == 0 )
				{
					infoText = getString( R.string.listening_to, StationNames.getName( this, stationIconRes ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, infoText );
				startActivity( intent );
				wasHandled = true;
				break;

			case R.id.refresh:

				// The scroll position is saved before the list is rebuilt, so refreshAdapter can
				// scroll back to it.
				savePlaylistState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Refresh", "Radio264806" );
				wasHandled = true;
				break;

			case R.id.stop:

				if ( audioService != null )
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);

					startService(stopIntent);
				}

				wasHandled = true;
				break;

			case R.id.goto_current_track:

				// This item shows a toast and does nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;

			default:

				break;
		}

		boolean superResult = false;

		if ( !wasHandled )
		{
			// Let the base activity handle menu events this activity did not handle

			if ( super.onOptionsItemSelected( item ) )
			{
				superResult = true;
			}
		}

		// Items handled here return true; anything else returns the base class's answer.
		return wasHandled ? true : superResult;
	}


    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// The request code is the sound type from startSetSound. A granted result assigns the
		// pending track; a denial or an empty result (request interrupted) does nothing.
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
				}

				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
				}

				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
				}

				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// The pending pair is cleared for every request code, including those passed to the base
		// class.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}


	private void showToast( String text )
	{
        if ( text != null && text.length() > 0 )
		{
            // The Toast is created lazily once, then reused with new text each time.
            if ( toast == null )
			{
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and stops. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound( int itemIndex, int type )
	{
		String state = Environment.getExternalStorageState();

		if ( !Environment.MEDIA_MOUNTED.equals( state ) )
		{
			Toast.makeText(
					this,
					getString( R.string.unable_to_set_no_external_storage, soundTypeName( type ) ),
					Toast.LENGTH_LONG
			).show();

			return;
		}

		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = ( playlist != null && playlist.isValidIndex( itemIndex ) ) ? playlist.getItem( itemIndex ) : null;

		if ( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( item.type.isLiveStream() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, soundTypeName( type ) ), Toast.LENGTH_LONG )
				.show();

			return;
		}

		// Notification and alarm sounds skip the telephony check; ringtones need a phone radio.
		if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
        {
            Intent intent = new Intent( this, SetRingtoneService.class );

            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item );
            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type );

            startService( intent );
        }
        else
        {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
        }
	}

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other. setAsSound's callers pass only those three.
     */
    private String soundTypeName( int type )
	{
        int resId;

        switch ( type )
		{
            case RingtoneManager.TYPE_RINGTONE:	            resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:	        resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:	            resId = R.string.alarm_sound; break;
            default:				throw new IllegalArgumentException( "Invalid type: " + type );
		}

        return getString( resId );
	}

	/**
	 * Each tick flips the time view's visibility, so two ticks make one on/off cycle. It is
	 * started on Preparing, Playing and Stopped and stopped on Paused and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if ( timeCurrentView != null )
				{
					timeCurrentView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		}
	);

	/**
	 * Looked up lazily by setTimeText and cached.
	 */
	private TextView timeCurrentView;

	/**
	 * Looked up in the Stopped handler and nulled in onStop.
	 */
	private SeekBar seekBar;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;

	private boolean titleBlinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views safely from loader callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Copies the service position into the seek bar and time text, then queues itself again after
	 * 1000 ms while the service is playing. It is queued on the seek bar if there is one,
	 * otherwise on the time view. Position -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
    	public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
						int seek = audioService.getPosition();

						if ( seek != -1 )
						{
							seekBar.setProgress( seek );
							setTimeText( TimeFormatter.format( seek ) );
						}
						else
						{
							seekBar.setProgress( seek );
							setTimeText( "0:00" );
						}

						// Update again in 1 second while playing.

						if ( audioService.isPlaying() )
						{
							seekBar.postDelayed( progressRunnable, 1000 );
						}
				}
				else
				{
					int seek = audioService.getPosition();

					if ( seek != -1 )
					{
						setTimeText( TimeFormatter.format( seek ) );
					}
					else
					{
						setTimeText( "0:00" );
					}

					// Update again in 1 second while playing.

					if ( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		}
	};


	private void setTimeText( String timeText )
	{
		// The view is looked up lazily so calls made before the controls exist just skip the
		// update.
		if ( timeCurrentView == null )
		{
			timeCurrentView = ( TextView ) findViewById( R.id.time_current );
		}

		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( timeText );
		}
	}


	/**
	 * Writes the mode to the local list, the service's list and the "PLAYLIST_MODE" preference,
	 * stored by enum name for getShuffleMode to read back. commit writes synchronously. A null
	 * message, as from the options menu, shows no toast.
	 */
	private void setShuffleMode( ShuffleMode newShuffleMode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = newShuffleMode;
		}

		if ( audioService != null )
		{
			Playlist serviceList = audioService.getPlaylist();

			if ( serviceList != null )
			{
				serviceList.shuffleMode = newShuffleMode;
			}
		}

		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if ( prefsEditor != null )
			{
				prefsEditor.putString( "PLAYLIST_MODE", newShuffleMode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Writes the mode to the service, the local list and the "REPEAT_MODE" preference by enum
	 * name, then shows the message if there is one.
	 */
	private void setRepeatMode( RepeatMode newRepeatMode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( newRepeatMode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if ( prefsEditor != null )
			{
				prefsEditor.putString( "REPEAT_MODE", newRepeatMode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updatePlayButtons( boolean isPlaying )
	{
		// Playing counts only when it is this list. Example: the service playing another station's
		// list leaves the play button visible and the pause button hidden here.
		boolean playingThisList = isPlaying && isPlayingThisPlaylist();

		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( playingThisList )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( playingThisList )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}


	/**
	 * Creates the adapter on first use, with this activity as all three listeners, and afterwards
	 * only swaps the playlist in. Then it restores the scroll from "listIndex" and runs any
	 * pending autoplay once.
	 */
	private void refreshAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if ( adapter == null )
		{
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
                            R.layout.audio_list_row_radio264806
					)
			);
		}
		else
		{
			adapter = recyclerView.getAdapter();

			if ( adapter != null )
			{
				( ( AudioListAdapter ) adapter ).setPlaylist( playlist );
			}
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );

		if ( prefs != null )
		{
			// "listIndex" is written by savePlaylistState; 0 is used until it has been saved.
			int listIndex = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		// Autoplay needs both a list and a bound service; otherwise the flags wait for
		// onServiceConnected.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean matchFound = playlist.isSamePlaylist( audioService.getPlaylist() );

				// Plays only when the service is stopped, or paused on another list. Example:
				// paused on this same list gives !isStopped true and !(true && false) true, so
				// nothing plays and the user's paused track is kept.
				if ( !audioService.isStopped() && !( audioService.isPaused() && !matchFound ) )
				{
					// Do nothing
				}
				else
				{
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;
			}
			else if ( autoPlayOnStart )
			{
                boolean matchFound = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( !audioService.isStopped() && !( audioService.isPaused() && !matchFound ) )
				{
					// Do nothing
				}
				else
				{
					playTrack( 0 );
				}
			}
			else
			{
				// With no autoplay pending there is nothing to clear.
				return;
			}

			// Cleared after either autoplay path, so a later refresh does not start playback
			// again.
			autoPlayOnStart = false;
		}
	}

	private void playTrack( int listIndex )
	{
		if ( playlist != null )
		{
			// The cursor moves before the service is told to play, so the service gets the list
			// with the right current index.
			playlist.setCurrentIndex( listIndex );
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		// The track comes from the adapter, so nothing plays before refreshAdapter has set it up.
		AudioItem item = adapter != null ? ( ( AudioListAdapter ) adapter ).getItem( listIndex ) : null;

		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );

				Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				serviceIntent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", listIndex );

				startService( serviceIntent );

				// Clearing the cached title view makes updatePlaybackUi reload the title from the
				// service.
				trackTitleView = null;

				// If not yet bound, the activity binds using the play intent; onServiceConnected
				// then refreshes the UI. When bound, the UI is refreshed right away.
				if ( !serviceBound )
				{
	                serviceBinding = true;

					bindService(
							serviceIntent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE
					);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle( String title )
	{
		// The text is also recorded in statusText for save and restore, even if the view is
		// missing.
		statusText = title;

		if ( trackTitleView == null )
		{
			trackTitleView = ( TextView ) findViewById( R.id.track_title );
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText(title);
		}
	}


	private void updatePlaybackUi()
	{
		// Update buttons

		if ( audioService != null )
		{
			// Only runs while the service holds this list. The title is refreshed only when
			// trackTitleView is null, that is, on the first call after playTrack or onStop.
			if ( isPlayingThisPlaylist() )
			{
				if ( audioService.hasTrack() )
				{
					if ( trackTitleView == null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int seek = audioService.getPosition();

					if ( seek != -1 )
					{
						setTimeText( TimeFormatter.format( seek ) );
					}
					else
					{
						setTimeText( "0:00" );
					}

					// Update again in 1 second while playing.

					if ( audioService.isPlaying() )
					{
						if ( timeCurrentView != null )
						{
							// Removing the callback first keeps a single progress chain running
							// even when this is called repeatedly.
							timeCurrentView.removeCallbacks( progressRunnable );
							timeCurrentView.postDelayed( progressRunnable, 1000 );
						}
					}
				}
				else
				{
					// A bound service with no track shows "0:00".
					setTimeText( "0:00" );
				}

				updatePlayButtons( audioService.isPlaying() );
			}
		}
	}

	private boolean cacheFileExists( String fileName )
	{
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks for the file on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * If the service has no list, the new one is handed over directly.
	 */
	private void syncPlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				Playlist.prepare();

				// When the service list doesn't match the current one and isn't the same list as
				// the new one, the method returns without handing anything to the service.
				if ( !servicePlaylist.matches( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list by item, then by URI. Example: index 4 holds a different item and the
					// current item's URI sits at 7, so the new list's index becomes 7.
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );

							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}

					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}

				// The player state is copied whether or not the index was changed.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this list; that also covers an
			// unbound service.
			if ( !isPlayingThisPlaylist() )
			{
				// Ignore the action if it is not for this track list

				return;
			}

			if ( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.STATE" );
				intent.getIntExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0 );
				// The STATE extra must be a PlaybackState name, since valueOf throws on null or
				// unknown text.
				PlaybackState state = PlaybackState.valueOf( stateName );

				switch ( state )
				{
					// Preparing shows the pause button, starts the blink and resets the time to
					// 0:00 before the position is known.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayButtons( true );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.start();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}

						setTimeText( "0:00" );

						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons( true );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.start();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						break;

					case Paused:
						updatePlayButtons( false );

						if ( blinker != null )
						{
							blinker.stop();
						}

						break;

					case Stopped:
						// Stopped resets the seek bar and time, shows the play button, blinks the
						// time view and clears the title unless it already shows
						// R.string.no_track.
						if ( seekBar == null )
						{
							seekBar = ( SeekBar ) findViewById( R.id.seekbar );
						}

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}

						setTimeText( "0:00" );

						updatePlayButtons( false );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.start();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						if ( statusText != null )
						{
							if ( !statusText.equals( getString( R.string.no_track ) ) )
							{
								setTrackTitle( "" );
							}
						}

						break;

					default:

						break;
				}

				// Rows redraw after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int seekPos = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );

					seekBar.setProgress( seekPos );
					setTimeText( TimeFormatter.format(seekPos) );
				}
				else
				{
					int seekPos = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );

					setTimeText( TimeFormatter.format(seekPos) );
				}
			}
			else if ( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT" );

				// An empty text shows R.string.no_track. After a stop, new text is blanked unless
				// the title already shows no_track.
				if ( text == null || text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else if
				(
					audioService != null &&
					audioService.getState() == PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals( getString( R.string.no_track ) )
				)
				{
					text = "";
				}

				setTrackTitle( text );
			}
            else if ( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
			else if ( "com.dalroren.radio.al.alam.broadcast.ERROR".equals( action ) )
			{
				// A service error message replaces the title; a null message leaves the title
				// unchanged.
				String text = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE" );

				if ( text != null )
				{
					setTrackTitle( text );
				}
			}
		}
	}

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive( Context context, Intent intent )
		{
            String action = intent.getAction();

            if ( action == null )
			{
                return;
            }

            if ( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{

			}
			else if ( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals( action ) )
			{

			}
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( action == null )
			{
				return;
			}

			if ( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// restartPlayback is decided before the list is replaced, because isSamePlaylist
				// has to compare against the old list.
				boolean restartPlayback = false;

				if ( audioService != null )
				{
					Playlist loadedList = audioService.getPlaylist();

					if ( loadedList == null || loadedList.isSamePlaylist( playlist ) )
					{
						restartPlayback = true;
					}
				}

				// Repeat is carried over from the current list (OFF without one), and shuffle
				// comes from getShuffleMode.
				RepeatMode serviceRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode serviceShuffleMode = getShuffleMode();

				// The manager hands over the result through a static slot; a null there leaves
				// everything unchanged.
				Playlist newPlaylist = Radio264806_PlaylistManager.getLoadedPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					// A loaded list does not keep its stored modes: repeat is carried over from the
					// current list (OFF without one) and shuffle is taken from getShuffleMode.
					playlist.repeatMode = serviceRepeatMode;
					playlist.shuffleMode = serviceShuffleMode;

					syncPlaylist( playlist );

					refreshAdapter();

					// Saves the loaded list back through the manager after it has been synced.
					savePlaylist();

					// restartPlayback is true only when audioService was non-null, so the service
					// call here is reached only with a bound service.
					if ( restartPlayback )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ( audioService != null )
					{
						if ( isPlayingThisPlaylist() )
						{
							if ( audioService.getState() == PlaybackState.Paused )
							{
								if ( blinker != null )
								{
									blinker.stop();
								}
							}
						}
					}
				}
			}
			else if ( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// A failed load falls back to expanding from resources, which also saves the
				// result.
				expandPlaylist();
			}
			else if ( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean restartPlayback = false;

				if ( audioService != null )
				{
					Playlist loadedList = audioService.getPlaylist();

					if ( loadedList == null || loadedList.isSamePlaylist( playlist ) )
					{
						restartPlayback = true;
					}
				}

				RepeatMode serviceRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode serviceShuffleMode = getShuffleMode();

				// Same handling as LOADED, except for saving: expandPlaylist already asked for
				// SAVE_AFTER_EXPANDING. The refresh indicator is hidden at the end.
				Playlist newPlaylist = Radio264806_PlaylistManager.getLoadedPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = serviceRepeatMode;
					playlist.shuffleMode = serviceShuffleMode;

					syncPlaylist( playlist );

					refreshAdapter();

					if ( restartPlayback )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}
			else if ( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String errorStatus = intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS" );

				if ( errorStatus != null )
				{
					// STATUS must hold a PlaylistStatus name, since valueOf throws otherwise. Only
					// expansion errors change the UI, by hiding the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( errorStatus );

					switch ( playlistStatus )
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}


	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder is cast to ServiceBinder, and the service is read from its
			// serviceReference. A null result leaves audioService null, and the later steps skip.
			ServiceBinder serviceBinder = ( ServiceBinder ) binder;
			audioService = ( AudioService ) serviceBinder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if ( audioService != null )
			{
				if ( isPlayingThisPlaylist() )
				{
					if ( audioService.getState() == PlaybackState.Paused )
					{
						if ( blinker != null )
						{
							blinker.stop();
						}
					}
				}
			}

			if ( playlist != null && audioService != null )
			{
				// Sync playlist

				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no list, or an empty one, gets this list with autoplay off.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else if ( playlist.isSamePlaylist( servicePlaylist ) )
				{
					// For the same list, the activity adopts the service's instance, so the screen
					// and the service share one object and its current index, and the adapter is
					// pointed at it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay( false );

					AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();

					if ( adapter != null )
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// A pending autoplay runs once the service is available. As in refreshAdapter, it
				// plays only when the service is stopped, or paused on a different playlist. Both
				// flags are cleared so it fires at most once.
				boolean matchFound = playlist.isSamePlaylist( audioService.getPlaylist() );
				boolean mayAutoPlay = audioService.isStopped() || ( audioService.isPaused() && !matchFound );

				if ( autoPlayTrack >= 0 )
				{
					if ( mayAutoPlay )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if ( autoPlayOnStart )
				{
					if ( mayAutoPlay )
					{
						playTrack( 0 );
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			ServiceBinder serviceBinder = ( ServiceBinder ) binder;
			// The cache service is reached the same way as the audio service, through
			// ServiceBinder.serviceReference.
			audioCacheService = ( AudioCacheService ) serviceBinder.serviceReference.get();

			cacheBound = true;

			// The cache file "audio_cache.dat" is selected before loading "Radio264806_cache.dat"
			// is requested.
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.requestLoad( "Radio264806_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

    private void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		// Pending state is cleared at once; the dialog swap is posted to the handler.
		pendingLoader = null;
		pendingItem = null;

		if ( handler != null )
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );

							// With real info, the song title goes two line breaks below the item
							// title, and the stream text lists status, listeners, peak, max and
							// bitrate, one per line. Example: "Station" and song "Tune" give
							// "Station", a blank line, then "Tune".
							if ( info != null && info != StreamInfo.empty() )
							{
								String newline = System.getProperty( "line.separator" );

								trackInfoTitle = info.getSongTitle().length() > 0
										? item.title + newline + newline + info.getSongTitle()
										: item.title;

								trackInfoShoutcast = "";
								// A status of 0 reads as offline; any other value reads as online.
								trackInfoShoutcast += getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
								trackInfoShoutcast += newline + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
								trackInfoShoutcast += newline + getString( R.string.metadata_peak_listeners, info.peakListeners );
								trackInfoShoutcast += newline + getString( R.string.metadata_max_listeners, info.maxListeners );
								trackInfoShoutcast += newline + getString( R.string.metadata_bitrate, info.bitrate );
							}
							else
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}

							// Stream info never fills artist, album or year; the description comes
							// from the item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog( 2 );

							isNewBadHtml( item.uri );
						}
					}
			);
		}
	}

    private boolean isNewBadHtml( String html )
    {
        // True for a non-null URL that differs from lastBadHtml. A null URL returns false, so it
        // gets empty info with no lookup.
        if ( html != null && !html.equals( lastBadHtml ) )
        {
            return true;
        }

        return false;
    }

    private void loadPlaylist( long freshnessThreshold )
	{
		// Asks the manager to load the JSON file if it is no older than the threshold. The answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent(
				"com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.LOAD",
				null,
				this,
				Radio264806_PlaylistManager.class
		);

		loadIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264806_playlist.json" );
		loadIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessThreshold );
		startService( loadIntent );
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.SAVE",
				null,
				this,
				Radio264806_PlaylistManager.class
		);

        saveIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264806_playlist.json" );
        // The manager reads the list from its static slot, so the slot is filled before the SAVE
        // intent is sent.
        Radio264806_PlaylistManager.setLoadedPlaylist( playlist );
		startService( saveIntent );
	}

	private void savePlaylistState()
	{
		if ( layoutManager != null )
		{
			// The first fully visible row is stored, or 0 when none is. refreshAdapter scrolls
			// back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if ( listIndex == RecyclerView.NO_POSITION )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );

			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );

					if ( playlist != null )
					{
						// The player state name and current index are saved only when a list
						// exists.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Order of precedence: the stored "PLAYLIST_MODE" name, then the local list's mode, then the
	 * service's, then SEQUENTIAL. A stored name that isn't a ShuffleMode makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null;

		if ( savedMode != null )
		{
			result = ShuffleMode.valueOf( savedMode );
		}

		if ( result == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}

			if ( audioService != null )
			{
				return audioService.getShuffleMode();
			}

			result = ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private SharedPreferences getPrefs()
	{
		// This named file holds the shuffle and repeat modes; the list position goes to the
		// separate per-activity file from getPreferences.
		return getSharedPreferences( "com.dalroren.radio.al.alam.AudioActivity",  MODE_PRIVATE );
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Radio264806_PlaylistManager.class
		);

		// The manager is seeded with a list carrying the same path, source, modes and id that
		// onCreate uses, and the four resource ids go in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

		expander.path = "Radio264806/radio_playlist_1041433_437239_264806";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio264806_PlaylistManager.setLoadedPlaylist( expander.build() );

		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264806_track_files );
		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264806_track_titles );
		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264806_track_descriptions );
		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264806_track_types );

		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264806_playlist.json" );
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
		expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );

		// The refresh indicator is shown until EXPANDED or an expansion error hides it.
		updateRefreshItem();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean isPlayingThisPlaylist()
	{
        // Checks only that the service holds this list, not that audio is playing. It is false
        // when unbound or when there is no list.
        return
        (
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist( audioService.getPlaylist() )
        );
    }


    private boolean canWriteSettings()
	{
        // From API 23 on, writing system settings needs an explicit user grant; earlier versions
        // need none.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
            return Settings.System.canWrite( this );
        }

        return true;
    }

    private boolean hasTelephony()
	{
        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device with no phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem()
	{
		if ( refreshItem != null )
		{
			// Expands the refresh item's action view. With no item yet, progressPending carries
			// the request to onCreateOptionsMenu.
			MenuItemCompat.expandActionView( refreshItem );
			progressPending = false;
		}
		else
		{
			// The menu item isn't set up yet; do this once it is.

			progressPending = true;
		}
	}


	private void hideRefreshItem()
	{
		if ( refreshItem != null )
		{
			// Collapses the action view and drops any pending request.
			MenuItemCompat.collapseActionView( refreshItem );
		}

		progressPending = false;
	}


	/**
	 * Brings the cache service's records into line with the files on disk and with playback in the
	 * background, returning whether anything changed. onPostExecute redraws the list in that case.
	 * All state is reached through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask< Void, Void, Boolean >
	{
		Radio264806 activity;

        @Override
        protected final Boolean doInBackground( Void... args )
		{
            boolean somethingChanged = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
	            boolean isWifi = NetworkState.isWifi();
	            boolean isMobile = NetworkState.isDownloadAllowed();

                if ( activity.audioService != null )
                {
                    boolean isCurrentList = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service holds another list, AudioItem.empty() is the comparison
                    // item, and isCurrentList is false anyway.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null )	{ continue; }

                        String url = item.uri;
                        final boolean isCurrentItem = item.isSameAs( currentItem );

                        if ( activity.audioCacheService.isAvailable( url ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( url );

                            if ( cacheItem.cached )
                            {
                                // fileExists is true only on Wi-Fi with the file present. In any
                                // other case the item is unmarked as cached.
                                boolean fileExists = isWifi && activity.cacheFileExists( cacheItem.fileName );

                                if ( !fileExists )
                                {
                                    // Undo caching on this item.

                                    activity.audioCacheService.markCached( url, false );

                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                // A finished download becomes cached when its file is found;
                                // otherwise its state goes back to NONE.
                                boolean fileExists = isWifi && activity.cacheFileExists( cacheItem.fileName );

                                if ( fileExists )
                                {
                                    activity.audioCacheService.markCached( url, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( url, CacheState.NONE );
                                }

                                somethingChanged = true;
                            }

                            // Resume incomplete downloads

                            CacheState state = cacheItem.state;

                            // Queued downloads are re-queued when NetworkState.isDownloadAllowed
                            // allows it. Items marked playing or streaming that are not the
                            // current track become STOPPED.
                            if ( isMobile && state == CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
                                {
                                    activity.audioCacheService.queueDownload( item.uri );
								}
                            }
                            else if ( ( state == CacheState.PLAYING || state == CacheState.STREAMING ) && ( !isCurrentList || !isCurrentItem ) )
                            {
                                activity.audioCacheService.setItemStatus( url, CacheState.STOPPED );
                                somethingChanged = true;
                            }
                        }

                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if ( isCurrentList && isCurrentItem )
                        {
                            if ( activity.audioService.isPlaying() )
                            {
                                activity.audioCacheService.setItemStatus
                                (
                                        url,
                                        activity.audioService.isStreaming()
                                                ? CacheState.STREAMING
                                                : CacheState.PLAYING
                                );

                                somethingChanged = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                activity.audioCacheService.setItemStatus( url, CacheState.PAUSED );
                                somethingChanged = true;
                            }
                        }
					}
                }
                else
                {
                    // Without a service, only the cache-to-file reconciliation runs, with no
                    // playback states.
                    int trackCount = activity.playlist.size();

                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null )	{ continue; }

                        String url = item.uri;

                        if ( activity.audioCacheService.isAvailable( url ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( url );

                            if ( cacheItem.cached )
                            {
                                boolean fileExists = isWifi && activity.cacheFileExists( cacheItem.fileName );

                                if ( fileExists )
                                {
                                    continue;
                                }

                                activity.audioCacheService.markCached( url, false );
                            }
                            else
                            {
                                if ( cacheItem.state != CacheState.DOWNLOADED )
                                {
                                    continue;
                                }

                                boolean fileExists = isWifi && activity.cacheFileExists( cacheItem.fileName );

                                if ( fileExists )
                                {
                                    activity.audioCacheService.markCached( url, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( url, CacheState.NONE );
                                }
                            }

                            somethingChanged = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return somethingChanged;
        }

        @Override
		protected final void onPostExecute( Boolean somethingChanged )
        {
            // Redraws only if the task was not cancelled and something changed.
            if ( !isCancelled() && somethingChanged && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
        }

        @Override
		protected final void onCancelled()
		{

		}
	}
}
