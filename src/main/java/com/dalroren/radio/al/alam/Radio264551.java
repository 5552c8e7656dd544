/*
 * Shows a list of audio tracks with play, pause and stop controls, and drives playback through a
 * bound AudioService while keeping the list, its shuffle and repeat modes and its cache states in
 * step with that service. The playlist is either built from resource arrays inside onCreate or,
 * when Playlist.isExpandable says so, requested from Radio264551_PlaylistManager, whose results
 * arrive as local broadcasts at PlaylistManagerReceiver. Playback state, position, now-playing
 * text and errors arrive the same way at AudioServiceReceiver, which only acts while the service
 * is playing this activity's list. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the receivers only run between those
 * two calls. Row context menus lead to ringtone setting behind a write-settings and storage
 * permission flow, downloads through AudioCacheService, sharing, and a track-info dialog filled by
 * background lookups.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for AudioListAdapter, so taps on buttons and list rows all land in methods
 * of this class.
 */
public class Radio264551 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Only set by onToolbarSwatchReady when it receives a color other than -1, and then painted as
     * the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * as "StatusText" and restored in onCreate, and AudioServiceReceiver compares it with the
     * no_track string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. onStop clears serviceBound but leaves this
     * reference in place; only onDestroy sets it to null, so most callers check it for null rather
     * than checking serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true and false only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * Null whenever the cache service is not connected; the download, delete and rewind actions
     * fall back to starting AudioCacheService with an intent in that case.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync running in the background does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track-info dialog. They are saved in
     * onSaveInstanceState and read back in onCreate, so a recreated activity can fill the dialog
     * again without a new lookup; trackInfoScrollY restores the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and its presence on restore makes onCreate treat the activity as getting
     * track info.
     */
    AudioItem infoItem;
    /**
     * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by the lookup callbacks when they finish.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the StreamInfoTask error callback and read by isNewErrorHtml; volatile makes a
     * write from one thread visible to reads from another. It is saved and restored with the
     * instance state under "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports the resource arrays need expanding; then the list
     * comes from the playlist manager, is saved in onStop and is checked again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0, set only on a first creation that did not come from a
     * notification. Whichever of onServiceConnected or refreshList first has both a playlist and a
     * service consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only when needRefreshAction keeps it in the menu; its action
     * view is expanded and collapsed as the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * True when a progress indicator was asked for before refreshItem existed. onCreateOptionsMenu
     * sees it and starts the indicator then; it is saved as "StartProgressWhenActionReady" so the
     * request survives recreation.
     */
    private boolean progressStarted;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog 2 is meant to be open; cleared by its OK button and by
     * cancelling it, and saved so onCreate can tell a dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's instance of the
     * same list, and PlaylistManagerReceiver replaces it with each list the manager loads or
     * expands.
     */
    private Playlist playlist;
    private TrackInfoLoader serviceTask;
    /**
     * The view fields are looked up lazily with findViewById where they are used. onStop sets
     * trackTitleView and seekBar back to null so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int iconResId = -1;

    // Context menu stuff
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers a ringtone request (group 1, 2 or 3 and the
     * row) while a permission dialog or the write-settings screen is open; -1 in either means
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message updates the same toast
     * instead of creating another.
     */
    private Toast toast = null;

    // Default the color to white, so it will not be invisible (we'll set it from the theme if it's found there)
    private int textColor = 0xDFFFFFFF;
    /**
     * Starts equal to textColor and is replaced by the theme's accent color in applyToolbarColor
     * when a toolbar theme is found.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind a second time while a connection is
     * still on its way; onStop resets it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds to a row's menu, and
     * onContextItemSelected checks the same flags again before acting. With the values here only
     * the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;

    /**
     * The visibility the next blink tick gives the time view; each tick applies it and then flips
     * it.
     */
    private boolean progressVisible = false;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it is tied to
     * the main thread's looper and the runnables posted to it touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * A track index to start once the playlist and the service are both ready; taken from the
     * "AutoPlayTrack" intent extra only on a first creation, and -1 when there is none.
     */
    private int autoPlayTrack = -1;

    /**
     * The connection for AudioService. On connect it shows the playback state, then reconciles the
     * activity's playlist with the one the service holds, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read from the binder's serviceReference, so the service is
            // expected to hand out a ServiceBinder.
            ServiceBinder sb = (ServiceBinder) iBinder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Set the UI based on the current playback state
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // We're paused, so enable blinking
                startBlinking();
            }

            // Check whether the service is playing a different playlist than we have here
            if (playlist != null && audioService != null) {
                // Three outcomes: the service holds a non-empty copy of the same list, which the
                // activity adopts; it holds a different non-empty list, which is left alone so its
                // playback is not disturbed; or it holds nothing, in which case it is given the
                // activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the activity and the service share one
                    // Playlist object, so index and mode changes made on one side are seen by the
                    // other.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has items in it, so we'll replace ours with it
                        playlist = servicePlaylist;
                        // Each time the service is handed this activity's list, playerType is set
                        // to 3 and autoplay is switched off, the same pair of calls that playTrack
                        // and onClick make.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Get the audio adapter so we can set data into it
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // This playlist is empty (or null), so set the current playlist and we're good
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent wins over the plain
                // first-launch autoplay. Both are cleared here so a later rebind does not start
                // playback again. When the playlist is still null at this point, both stay pending
                // for refreshList. As there, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND different list).
                // For example a service paused on this same list gives false and keeps its paused
                // track, while a paused service on another list gives true.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !same;
                // The explicit index wins, and returning here skips the pendingAutoPlay check
                // below, which is cleared as well so track 0 is not started on top of it.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Reached only when no explicit index was pending; the flag is cleared whether or
                // not playback actually started.
                if (pendingAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connection for AudioCacheService. On connect it selects the "audio_cache.dat" file and
     * then asks for "Radio264551_cache.dat" to be loaded, in that order; on disconnect it clears
     * cacheBound and serviceTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder sb = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Drives the blinking time display used while playback is paused; startBlinking starts it and
     * stopBlinking stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Applying progressVisible and then flipping it makes successive ticks alternate: with
            // progressVisible false the view becomes INVISIBLE and the flag turns true, so the
            // next tick shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }});

    /**
     * Polls the service once a second while it is playing and writes the position to the seek bar
     * and the time text. It schedules itself again with postDelayed only while isPlaying() is
     * true, so the chain ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until a service is connected; onStop removes any pending run from both
            // views.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to give, and the time falls back
                    // to "0:00" instead of a formatted value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }};

	/**
	 * Builds the share text for one item as "title (album, artist, year)", leaving out empty
	 * parts, then appends the item's uri for remote items and wraps the result in the listening_to
	 * string. For example title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)"; with nothing but a title the parentheses are left out.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		// For a null item the text stays empty and only the listening_to wrapper is returned.
		if (item != null) {
			// If we have a track title, we include that also
			String title = item.title;
			// With a title the other fields are optional; without one only the uri can be used.
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album leads when present, then artist, then year, each joined by ", "; the
				// branches below are the three possible first parts.
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// If this track's address should be shared, we add that to the end
				if (item.isRemote()) {
					// The space only separates the uri from text already built; for a remote item
					// whose title-based text is empty the uri stands alone.
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// No title, so just the address
				String streamName = item.uri;
				// With neither title nor uri the text stays empty before wrapping.
				if (streamName != null && streamName.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Every path ends here, so callers always get the listening_to format applied, even to an
		// empty text.
		text = getString(R.string.listening_to, text);
		return text;
	}

    /**
     * Returns "radio_event", the lower-cased activity type with a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A private preferences file shared under a fixed name; it holds the "PLAYLIST_MODE" and
     * "REPEAT_MODE" keys. List position and current track go instead to the activity's own file
     * from getPreferences in saveListPosition.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in a fixed order: the saved preference, then the activity's
     * playlist, then the service, then SEQUENTIAL when none of them is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
        // constant, so the stored value must be written through name(), as setShuffleMode does.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Only a missing preference falls through to the playlist and service values; a saved mode
        // always wins over them.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Order matters here: views and the list are set up first, then saved state is restored, then
     * the playlist is built or requested, so refreshList and setTrackTitle find the views they
     * need.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; all three receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio264551_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; if inflation returns nothing the stub
        // is hidden so no empty space is left.
        if (viewStub != null) {
            // Set the layout resource before inflating
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Keep the inflated layout's own ID
            viewStub.setInflatedId(View.NO_ID);

            // Now we actually inflate them
            View view = viewStub.inflate();
            if (view == null) {
                // If we failed to inflate them, hide the viewstub
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if still null, and each one found routes its clicks to
        // onClick.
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

        // The layout must contain the recycler view; later calls such as recyclerView.getAdapter()
        // do not check it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // No adapter is set here; refreshList attaches one once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info dialog was showing or a lookup was in flight before recreation;
        // it changes the playlist reload below from a 24-hour limit to 0.
        boolean gettingTrackInfo = false;
        // These keys mirror onSaveInstanceState, which writes them all.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // A restored title is pushed into the view at once so the previous status text
            // reappears before the service reports anything.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Intent extras are read only on a first creation, so recreating after a rotation does not
        // start the same track again.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Example: an intent with AutoPlayTrack 2 on a first creation sets autoPlayTrack to 2;
            // on a recreation it is -1 whatever the intent holds.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification does not autoplay, because playback is presumably already
        // under the service's control in that case.
        pendingAutoPlay = (savedInstanceState == null) && (!fromNotification);

        // When the manager is already loading or expanding, no new request is sent; its result
        // will arrive at PlaylistManagerReceiver once onStart has registered it.
        if (!Radio264551_PlaylistManager.isLoadingOrExpanding(this)) {
            // There's no song list (yet)
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264551_track_types, R.array.Radio264551_track_files);
            // Expandable lists are fetched from the manager, so the list appears only when
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives.
            if (playlistExpandable) {
                // Reload the saved playlist if it's older than a day
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxDelay = 86400000L;    // 24 hours
                // A max age of 0 is passed when track info was showing or being fetched, instead
                // of the one-day limit.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxDelay = 0;
                }
                loadPlaylist(maxDelay);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable branch builds the whole list synchronously from the four
                // resource arrays, with the same path, source, modes and id that expandPlaylist
                // gives the list it seeds.
                expander.path = "Radio264551/radio_playlist_1041433_437239_264551";
                expander = expander.fromResources(this, R.array.Radio264551_track_files,
                        R.array.Radio264551_track_titles, R.array.Radio264551_track_descriptions,
                        R.array.Radio264551_track_types);
                // The shuffle mode comes from getPlaylistMode, so a saved preference applies to
                // the new list, while repeat always starts OFF here.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The playlist id is the class name, which is what the service sees when this list
                // is later handed to it.
                playlist = expander.build();
                // At this point the service is usually not bound yet, so refreshList only fills
                // the list and any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // Only a first creation resets both flags from the resources; after a recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                // This is the activity's first creation, so set the option for expandable or not back to default
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio264551_track_types, R.array.Radio264551_track_files);
            }
            // An expansion already running should show its progress; startProgressIndicator defers
            // the display until the menu exists.
            if (Radio264551_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // Allow media controls to work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check the rotation so we can better handle orientation changes
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may give null, in which case rotation keeps its -1 default.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to read the text color from the toolbar theme instead of
        // using a given color.
        applyToolbarColor(-1);
    }

    /**
     * Colors the transport icons, the track title and the time text. A newColor of -1 means read
     * the color from the toolbar theme, leaving textColor at its default when no theme is found;
     * -1 is also the int value of opaque white 0xFFFFFFFF, so passing opaque white takes the theme
     * branch.
     */
    private void applyToolbarColor(int newColor) {
        // Set the controls based on the theme colors
        if (newColor == -1) {
            // Find the theme and get the color from there
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is not set, and the color stays as it
            // was.
            if (resId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = newColor;
            }
        } else {
            textColor = newColor;
        }
        // Tint the icons and the track title if present
        accentColor = textColor;
        // The accent is derived from the themed context with textColor as its fallback argument.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        // Each view is looked up again here and skipped when absent, so this works before or after
        // the controls stub is inflated.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageButton = (ImageView)findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Called with the toolbar's swatch colors; a color of -1 leaves the controls background
     * unchanged, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // Set the toolbar color into the toolbar and other controls

        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Passes the title text color on, so a value of -1 again means read it from the theme.
        applyToolbarColor(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overrides the base hook with an empty body, so no behaviour runs here when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the title, time, progress polling and play/pause buttons from the service, but
     * only while the service is playing this activity's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is only re-read when trackTitleView is null, which is the case after
                // onStop or after playTrack clears it, so a title set by a broadcast is not
                // overwritten on every call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newTime = audioService.getPosition();
                setTimeText(newTime != -1 ? TimeFormatter.format(newTime) : "0:00");
                // Removing before posting keeps a single polling chain; without the remove, each
                // call while playing would add another chain and the time would update several
                // times a second.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when a service is connected and holds a playlist that isSamePlaylist calls the
     * same as the activity's. Most UI updates are gated on this, so a service playing another list
     * leaves this screen alone.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Blinking marks the paused state; it is started from onServiceConnected, from the
     * PLAYLIST_LOADED handler and for the Paused broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both the timer and the time view must exist; stopping also forces the time visible so it is
     * not left hidden on an off phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and time back to zero, looking up the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A file counts as cached only when the cache service is connected, the name is non-empty and
     * the file exists at the path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Row taps go straight to playTrack and log a Play event.
     */
    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes are ignored, so no playback or analytics happens for them.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264551");
    }

    /**
     * Play, pause and stop always act on the service if it is connected. Previous and next act
     * through the service only while it plays this list; otherwise they move the activity's own
     * playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            // Play first hands the service the activity's list, then sends an explicit play intent
            // carrying the current index, or 0 without a playlist.
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent names the service class, so it is delivered to that service
                    // through startService and not resolved by action.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",  playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264551");
                }
                return;
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send their action; the UI changes when the service
                    // broadcasts its new state.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (resId == R.id.prev) {
                // While the service plays this list, the service decides which track is previous.
                if (isPlaybackActive()) {
                    // Send a message to the service to skip to the previous track
                    Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    // Without active playback only the playlist cursor moves; notifyDataSetChanged
                    // redraws every row so the new current track is shown.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlaybackActive()) {
                    // Send a message to the service to skip to the next track
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between exactly two states.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF
                // when there is no playlist or no mode set.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then saves it under "PLAYLIST_MODE" so getPlaylistMode returns it on later starts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            // this.playlist is needed because the local variable declared below shadows the field.
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // commit writes the preference synchronously, so getPlaylistMode reads the new value right
        // after.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist and saves its name
     * under "REPEAT_MODE". The options menu passes a null message, so its changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Messages that are null or empty are dropped; the shared toast is created on first use.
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
     * Saves the first fully visible row, plus the player state and current index of the playlist,
     * to the activity's own preferences; refreshList scrolls back to the saved row.
     */
    private void saveListPosition() {
        // Save the current position
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is -1 when no row is fully visible, for example with an empty list, and is
        // saved as 0.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        // Save the current index into the preferences for this activity so we can restore it soon
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // refreshList reads "listIndex" with a default of 0, so a list that was never
                // saved opens at the top.
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The list position is saved on every pause, so it is current even if the activity is later
     * destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Make sure we know that we're paused
        retainingInstance = false;
    }

    /**
     * For expandable lists a restart checks where the manager left off: an EXPANDED status runs
     * the expansion again, a SAVED status reloads the saved file if it is at most a day old; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264551_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);    // 24 hours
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
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back, so track info, the error text, the status line and the
     * playlist and refresh flags survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is stored only while a lookup is running; onCreate treats its presence as a
        // lookup in progress.
        if (infoItem != null) {
            bundle.putParcelable("GettingTrackInfo", infoItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", progressStarted);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }


    /**
     * Binding, receiver registration and the UI refresh happen here and are undone in onStop, so
     * the activity only holds the service and its receivers while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when the user comes
        // back.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting) {
            // Flagged before bindService so a second onStart before the connection arrives does
            // not bind twice.
            serviceStarting = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // Binding only delivers the service later through playerConnection; nothing below can
            // rely on audioService having been set by this call.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register an audio service receiver to watch for state changes
        if (audioServiceReceiver == null) {
            // One receiver covers all five playback broadcasts; AudioServiceReceiver switches on
            // the action.
            IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Each receiver is registered only if its field is null, and onStop unregisters it
                // and sets the field back to null, so a start never registers the same receiver
                // twice.
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Now register a set ringtone receiver to update the UI when a ringer item changes
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Now register a playlist manager receiver to react to playlist expansions
        if (playlistManagerReceiver == null) {
            IntentFilter setPlaylistManagerFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setPlaylistManagerFilter.addAction("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setPlaylistManagerFilter.addAction("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setPlaylistManagerFilter.addAction("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setPlaylistManagerFilter.addAction("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.ERROR");
            setPlaylistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, setPlaylistManagerFilter);
            }
        }

        // Set the UI based on the current playlist and player state
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves the list, cancels background work, unbinds, unregisters,
     * then stops the timers and drops the view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the songlist if we can and if needed
        // Don't save the list while it's being saved or expanded
        if (playlistExpandable && !Radio264551_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so two writes of
            // the same playlist file do not overlap.
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread if the sync is already running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset together so the next onStart binds again.
        if (serviceBound) {
            // Now unbind the audio service connection
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        // The polling runnable may be queued on either view, so it is removed from both; otherwise
        // it would keep firing while the activity is stopped.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Prevent any stale references to old views
        trackTitleView = null;
        // The seek bar and title view are looked up again on next use, so no reference to a stale
        // view survives across a stop.
        seekBar = null;

        // Hide the refresh progress if it's visible
        stopProgressIndicator();
    }

    /**
     * The lookup is cancelled before super.onDestroy so its callbacks find infoTask already
     * cleared and no dialog is left to open on a finishing activity.
     */
    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a lookup that is still running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept and saved even
     * when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view lazily; without it the text is silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track: moves the playlist cursor, hands the list to the service and sends a play
     * intent with the index. Nothing is sent when the adapter has no item at that index or the
     * service is not connected, though the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        // The cursor is set first so the list handed to the service below already points at the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is used to check the index; an out-of-range index gives no item and so no
        // playback.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            // Clearing trackTitleView makes the next updatePlaybackUi read the new track's title
            // from the service instead of keeping the old one.
            startService(playIntent);
            // Changing tracks, so don't have a title
            trackTitleView = null;
            // If the service was unbound, binding with the play intent reconnects it and
            // onServiceConnected refreshes the UI, so the refresh below is skipped.
            if (!serviceBound) {
                // Bind the audio service
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The pause button shows only when showPause is true and the service is playing this
     * activity's list; in every other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Example: a service playing another list makes isPlaybackActive false, so even showPause
        // true leaves the play button visible here.
        boolean visible = showPause && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null or for a value equal to lastErrorHtml, and true for anything else.
     */
    private boolean isNewErrorHtml(String html) {
        if (html == null || html.equals(lastErrorHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Fills the track-info fields for a stream and opens dialog 2. The work is posted to the
     * handler so the views and dialogs are touched on the main thread even when the lookup calls
     * back from another one.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // Clearing these first marks the lookup as finished, so cancelling the progress dialog
        // afterwards no longer cancels anything.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses the progress dialog and discards it, so the next
                    // lookup gets a new one from onCreateDialog.
                    removeDialog(3);
                    String line = "";
                    StringBuilder sb = new StringBuilder();
                    // != compares references, not contents, so this is false only for the very
                    // object returned here by StreamInfo.empty().
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        line = System.getProperty("line.separator");
                        // The song title goes on its own paragraph under the item's title,
                        // separated by two line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stats become one line each: status (online when status is not 0),
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(line)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(line)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(line)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // For a stream the artist, album and year are cleared and the stats go into
                    // trackInfoShoutcast, so onPrepareDialog shows only the title, the stats and
                    // the description.
                    trackInfoShoutcast = sb.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }


    /**
     * This will require the WRITE_EXTERNAL_STORAGE permission
     *
     * @param trackIndex
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Without mounted external storage the request is refused at once with a message naming
        // the ringtone type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Actually set this and let the user know when it's set
        AudioItem item = null;
        // The checks run in order: playlist exists, index is valid, the item is not a live stream,
        // and for a phone ringtone the device has phone service; each failure shows its own
        // message and stops.
        Playlist activity = playlist;
        if (activity != null) {
            if (activity.isValidIndex(trackIndex)) {
                item = activity.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams have no file that could be set as a sound.
                if (item.type.isLiveStream()) {
                    // We can't set streams as the ringer
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds skip this check; only TYPE_RINGTONE needs a phone.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // We can't set a ringtone without a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work is handed to SetRingtoneService with the item, the playlist folder and
                // the type; its result is broadcast back to SetRingtoneReceiver.
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                svcIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", activity.folder);
                svcIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svcIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; if the manager is
     * unavailable the device is assumed to have phone service.
     */
    private boolean hasPhoneService() {
        boolean isPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager leaves isPhoneService at true.
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhoneService = false;
            }
        }
        return isPhoneService;
    }

    /**
     * Maps the three RingtoneManager types to their display names; every caller in this class
     * passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Any other value throws, so a new ringtone type needs its own case here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Broadcast Receiver that listens for the ringtone service results
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    // Broadcast Receiver for audio cache notifications
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Basic Broadcast Receiver that listens for service state notifications
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's list, so a
         * service playing another list does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            // For STATE_CHANGED the buttons, blinking, progress and title follow the new state,
            // and the whole list is redrawn afterwards.
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button and starts the
                    // time from zero before any position arrives.
                    case Preparing:
                        // Show the current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On Stopped the title is cleared unless it already shows the no_track
                    // message, so a track title or an error line does not linger after playback
                    // ends.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole UI, which also restarts the once-a-second
                    // polling, and stops any blinking left from a pause.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time, which stays frozen because
                    // polling stops when isPlaying is false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are rebound so each row's look matches the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // position and duration
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows as the start of the
                    // track.
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // title text
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track message; a non-empty text is checked
                // against the stopped state below.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Example: while stopped, if the title shows no_track the new text is shown;
                    // if it shows anything else, such as an error message from the ERROR
                    // broadcast, the title is set to an empty string.
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Show the no track message
                    } else {
                        // Show the error instead
                        text = "";
                    }
                }
                // The final text is always applied, so an update while playing replaces whatever
                // the title showed.
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list and
     * is handed to the service, a failed load starts an expansion, and an expansion error stops
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list; a service with no list counts as the same player.
                boolean samePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly loaded list keeps the current repeat mode and gets the shuffle mode
                // from getPlaylistMode, whatever modes it arrived with.
                Playlist.RepeatMode newRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode is computed before playlist is replaced, so when no preference
                // is saved it still comes from the old list.
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                // The manager hands the list over through a static field rather than the
                // broadcast; a null there leaves everything as it was.
                Playlist newPlaylist = Radio264551_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // The service is moved onto the new object before the list is drawn, keeping
                    // its place in the list where it can be found.
                    transferServicePlaylist(playlist);

                    // refreshList also runs any pending autoplay now that a list exists.
                    refreshList();
                    // A loaded list is saved straight back, so the file keeps the modes just
                    // applied.
                    savePlaylist();
                    // For a service that held no list or the same list, it is given the new object
                    // again, covering the case where transferServicePlaylist returned early.
                    if (samePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Set the UI based on the current playlist and player state
                    updatePlaybackUi();
                    // The list object changed, so the paused blink is started again against it.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the time so we can tell it's paused
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so expand the playlist from the resources
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded branch repeats the loaded one except for saving: expandPlaylist
                // asked the manager to save after expanding, so no second save is sent here.
                boolean samePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264551_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // See the PLAYLIST_LOADED branch: the service keeps its position in the new
                    // list where it can be found.
                    transferServicePlaylist(playlist);

                    refreshList();
                    // Same rule as for a loaded list: only a service with no list or the same list
                    // is given the expanded one.
                    if (samePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The list expanded, so hide the progress indicator
                stopProgressIndicator();
            } else if ("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once it's saved
            } else if ("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so an error status never touches the
                // track title.
                String statusText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error hides the progress indicator; saving and
                            // loading errors leave the UI as it is.
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carry the service's playback position and state over to a newly loaded version of the playlist
    private void transferServicePlaylist(Playlist newerList) {
        // Moves the service onto the newly loaded copy while keeping its place. The index is
        // carried over only when the old list does not match the activity's playlist but isSamePlaylist
        // says the new one is the same list. The playback state is copied whenever the service had
        // a list. The service always ends up holding newerList.
        if (audioService != null && newerList != null) {
            // A service with no list is simply given newerList below, with nothing to carry over.
            Playlist olderList = audioService.getPlaylist();
            if (olderList != null) {
                // Called before any comparison between the two lists.
                Playlist.prepare();
                // When the service's old list matches the activity's current list, no index is
                // searched for; only the player state is copied below.
                if (!olderList.matches(playlist)) {
                    // Only transfer the index when they are the same version of the list
                    if (!olderList.isSamePlaylist(newerList)) {
                        // Here the older list is neither matched to the activity's list nor the
                        // same list as newerList, so the method returns and the service keeps its
                        // older list.
                        return;
                    }
                    // The service's saved index is trusted only if that slot still holds the item
                    // the service is playing.
                    int trackIndex = olderList.getCurrentIndex();
                    // Example: index 4 on the old list but the service's current item is
                    // different, so the item is looked up in newerList by equality, then by its
                    // uri; if both fail the index stays -1.
                    if (trackIndex == -1 || !AudioItem.areSame(olderList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Use the track we're playing as a key to where in the newer list it could be
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newerList.indexOf(currentItem);
                            // If that fails, try finding the same URI as where we are playing
                            if (trackIndex == -1) {
                                // The uri lookup finds the track even when other fields of the
                                // item changed between the two loads.
                                trackIndex = newerList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so newerList keeps its own
                    // current index.
                    if (newerList.isValidIndex(trackIndex)) {
                        newerList.setCurrentIndex(trackIndex);
                    }
                }
                // The copied state lets the new list report the same player state as the service.
                newerList.playerState = audioService.getState();
            }
            // Reached whenever the service had no list, or had one that matched or was the same
            // list as newerList.
            audioService.setPlaylist(newerList);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.action.LOAD", null, this, Radio264551_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264551_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService returns at once; nothing here waits for the load.
        startService(intent);
    }

    /**
     * Asks the manager to write the activity's playlist to the playlist file.
     */
    private void savePlaylist() {
        // The service call will handle it
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.action.SAVE", null, this, Radio264551_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264551_playlist.json");
        // Save our list into the "current playlist" static vars, so it can actually do something
        Radio264551_PlaylistManager.setCurrentPlaylist(playlist);
        // The static current playlist is set before the service starts, so the save request finds
        // this activity's list.
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, then starts any pending autoplay
     * if the service is already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and reused afterwards, with each new playlist set into it.
        if (recyclerView.getAdapter() == null) {
            // Hook up a new adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264551));
        } else {
            // We already have an adapter, so set a new playlist in it
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Move to the track that we're saved on
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListPosition, 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Start any pending automatic playback
        if (playlist != null && audioService != null) {
            // An explicit autoplay index wins over the first-launch autoplay, with the same
            // stopped-or-paused-elsewhere rule as onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service playing, nothing starts but the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    // If the service is stopped, or paused on a different playlist, play it
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, and control falls through to clear
                // pendingAutoPlay as well.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    // If the service is stopped, or paused on a different playlist, play it
                    playTrack(0);
                }
            } else {
                // With neither autoplay pending there is nothing to clear.
                return;
            }
            // Reached only when one of the two branches ran, so a later rebind does not autoplay
            // again.
            pendingAutoPlay = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu: the share item is kept as an always-visible action with a share icon, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Enable or disable the share item
        if (showShareItem) {
            // When showShareItem is false the item is removed instead.
            MenuItem dropdownItem = menu.findItem(R.id.share);
            if (dropdownItem != null) {
                dropdownItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                dropdownItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                dropdownItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh button if it's needed
        if (needRefreshAction) {
            // Keeping a reference lets startProgressIndicator and stopProgressIndicator expand and
            // collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now that refreshItem
            // is set.
            if (progressStarted) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            // Without the refresh item, any later progress request is only recorded in
            // progressStarted.
            menu.removeItem(R.id.refresh);
        }

        // Ends with the superclass's three-argument onCreateOptionsMenu, which is handed the
        // inflater and the menu and returns the final result.
        return super.onCreateOptionsMenu(inflater,  menu, true);
    }

    /**
     * When the base class loads its ads late, the content ad in this layout is loaded again too.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items that set consume return true; anything else, including the shuffle items, which leave
     * consume false, is passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode orderMode;

        boolean consume = false;
        switch (item.getItemId()) {
            case (R.id.goto_current_track) : {
                // Show a toast that there is nothing
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // This item only shows a toast that there is no current track.
                consume = true;
                break;
            }
            case (R.id.refresh) : {
                // Save the list position, then expand the list from resources again
                saveListPosition();
                // Refresh re-expands the list from the resources; the saved row is written first
                // so the list can scroll back to it.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264551");
                consume = true;
                break;
            }
            case (R.id.share) : {
                // Share the currently playing track
                String msg = "";
                // The share text prefers the service's now-playing text wrapped in listening_to
                // plus the remote uri, then the playlist's current item, then the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track message is not shared as a title, so msg can stay empty and
                    // reach the fallback below.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    // Only remote items add their uri, after a space when a title was used.
                    if (playingItem != null && playingItem.isRemote()) {
                        // Add the track's address after the title
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing is playing, so if there's a current track within the playlist, use those details
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }
                // Example: a playing local track with no title leaves msg empty, so the text
                // becomes listening_to with the station name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, iconResId));
                }
                // ACTION_SEND with text/plain lets the user pick any app that takes shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                consume = true;
                break;
            }
            case (R.id.repeat_mode_off) : {
                // Turn off repeat mode
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consume = true;
                }
                break;
            }
            case (R.id.repeat_mode_single) : {
                // Repeat only the current track
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consume = true;
                }
                break;
            }
            case (R.id.repeat_mode_all) : {
                // Repeat all tracks
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consume = true;
                }
                break;
            }
            // The shuffle items change the mode without a toast and do not set consume.
            case (R.id.shuffle_mode_on) : {
                // Turn on shuffle mode
                orderMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(orderMode, null);
                break;
            }
            case (R.id.shuffle_mode_off) : {
                // Turn off shuffle mode
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(orderMode, null);
                break;
            }
            case (R.id.stop) : {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consume = true;
                break;
            }
        }
        // Unhandled items go to the superclass, which may handle the navigation and other base
        // items.
        if (!consume) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a row's context menu. Each entry uses its group id for the action and the row index
     * as its item id, which is how onContextItemSelected tells what was chosen and for which row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry handled further down by showing dialog 3.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A phone ringtone entry needs both the flag and phone service; notification and alarm
            // depend on their flags alone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index set in onCreateItemContextMenu.
        final int itemPosition = item.getItemId();
        // NOTE: it's possible for the ID to be -1, so we have to check that up top
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action; groups 1 to 3 are also used as request codes that
        // setRingtoneWithPermission maps back to ringtone types.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Set as a phone ringer
                if (ringtoneAllowed) {
                    // On API 23 and later, writing system settings needs its own grant; without it
                    // the user is first sent to the settings screen and the request waits in the
                    // pending fields.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                return true;
            }
            case 2: {
                // Set as a notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                return true;
            }
            case 3: {
                // Set as an alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                return true;
            }
            case 16: {
                // Pause the track if it's the one playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing; for any other row the entry does nothing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Send a Pause message to the service
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                // Stop the track if it's the one playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Send a Stop message to the service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Rewind stops the current track of the playing list and resets its saved progress to
            // 0; for any other row it only resets the saved progress, which needs the cache
            // service.
            case 18: {
                // Rewind function
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback is stopped directly on the service object instead of through an
                        // intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemPosition), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // A different track, so just reset the saved position
                        audioCacheService.updateProgress(playlist.getUri(itemPosition), 0);
                        // Rows are redrawn only when something was actually reset.
                        handled = true;
                    }
                    if (handled) {
                        // Let the list know it should update
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Downloadable, non-stream items are queued on the cache service, or through a
            // DOWNLOAD intent to AudioCacheService when it is not connected.
            case 12: {
                // Download this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    // Live streams are never downloaded, even when isDownloadable is true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // Since there's no cache SERVICE, start it up and download from there
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case 11: {
                // Download this track and play it once it's downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play builds a PendingIntent that, when fired, asks
                        // AudioService to play this row of this playlist after the download ends.
                        final int notificationId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent trackIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        trackIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemPosition);
                        trackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id, the manager's action prefix and the title travel in the
                        // intent because it is fired later, when this activity may be gone.
                        trackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264551_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent wrapping a load request for the playlist file is
                        // nested into the play intent.
                        Intent loadIntent = Radio264551_PlaylistManager.createLoadIntent(this, "Radio264551_playlist.json");
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // keeping it distinct from those made for other downloads.
                        trackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // PendingIntent.getService can return null, in which case the action stops
                        // with an error toast before any download starts.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, trackIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a connected cache service the PendingIntent goes to download
                        // directly; otherwise it travels in the DOWNLOAD intent extras with
                        // AUTOPLAY set to true.
                        if (audioCacheService != null) {
                            // Use this intent to play the item when it's completed
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            // Since there's no cache SERVICE, start it up and download from there
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264551");
                    }
                }
                return true;
            }
            // Deleting goes through the connected cache service, or through a DELETE intent to
            // AudioCacheService when it is not connected.
            case 19: {
                // Delete this item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Since we have a SERVICE, use that to delete it
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            // Since there's no cache SERVICE, start it up and delete from there
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling a download needs the connected cache service; without it the entry does
            // nothing.
            case 13: {
                // Cancel download of this item
                if (playlist != null && audioCacheService != null) {
                    // getItem is called with the row index directly, without the isValidIndex
                    // check used elsewhere.
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row, as a row tap does.
            case 14:
            case 15: {
                // Play this track
                playTrack(itemPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264551");
                return true;
            }
            // The track-info entry stores the item and opens the progress dialog; onPrepareDialog
            // for dialog 3 starts the lookup.
            case 6: {
                // Get info on this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        infoItem = audioItem;
                        // The legacy managed-dialog call creates dialog 3 the first time and runs
                        // onPrepareDialog on every show.
                        showDialog(3);
                    }
                }
                return true;
            }
            // Sharing one row uses getNowPlayingText for that item, with the station name as the
            // fallback text.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);
                            // getNowPlayingText always applies the listening_to format, so this
                            // fallback applies only when that formatted text comes out empty.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, iconResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Results of the storage permission request: codes 1 to 3 set the pending row as ringtone,
     * notification or alarm sound when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as for an interrupted request, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared for every result, granted or not, and for codes this
        // class does not own.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened from requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back from that screen, the write permission is checked again instead of relying
        // on the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The stored request resumes only if both pending values are still set; it then
                // still has to pass the storage permission check.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the grant the pending request is dropped, so a later permission result
                // cannot act on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no separate grant for writing settings, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user whether to open the system screen that grants this
     * app write access to settings; any answer but OK, or cancelling, drops the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which holds the button that was pressed; every button other than the
                        // positive one clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                // The result comes back to onActivityResult with code 50, which
                                // resumes the stored request.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted. Otherwise it asks for the
     * permission, after an explanation dialog when the system says one should be shown, and the
     * answer resumes the action in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackIndex) {
        // Capture these for use in case there is a permission dialog and we have to wait for it
        pendingRequestCode = requestCode;
        // Stored before any dialog opens, because both the explanation dialog and the system
        // prompt answer later, after this method has returned.
        pendingTrackIndex = trackIndex;

        // First check whether we have permission to access external storage or not
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, so see if we SHOULD show a dialog explaining why
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and then ask for it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed, so it matches the stored row.
                                        ActivityCompat.requestPermissions(Radio264551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // The permission request happens only from the dialog's OK button, so the method
                // returns here.
                return;
            }
            // No reason shown, so just ask for the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // The system prompt answers in onRequestPermissionsResult, which reads
            // pendingTrackIndex.
            return;
        }
        // Permission granted, so run the code that requires the permission
        switch (requestCode) {
            // The request codes map as 1 ringtone, 2 notification sound, 3 alarm sound; any other
            // code does nothing.
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been carried out, so nothing is left pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows progress by expanding the refresh item's action view; when the menu is not built yet
     * it records the request in progressStarted so onCreateOptionsMenu can start it.
     */
    private void startProgressIndicator() {
        boolean started;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = false;
        } else {
            started = true;
        }
        // progressStarted ends up true only in the deferred case.
        progressStarted = started;
    }

    /**
     * Collapses the action view when present and always clears the deferred flag, so a stop before
     * the menu exists cancels the pending start.
     */
    private void stopProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it; the outcome
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // The application context is used, so the request does not hold on to this activity.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264551_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264551/radio_playlist_1041433_437239_264551";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's current playlist is seeded before the service starts, with the path, modes
        // and id the expansion should carry; unlike onCreate, fromResources is not called on this
        // expander.
        Radio264551_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264551_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264551_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264551_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264551_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264551_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The progress indicator starts right after the request and is stopped by
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startService(intent);
        // Expanding a playlist, so make sure it shows the progress indicator now
        startProgressIndicator();
    }

    /**
     * Legacy managed dialogs: this runs once per id until removeDialog discards that dialog, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            // Dialog 2 is the track-info dialog; its view is kept in trackInfoView so
            // onPrepareDialog can fill it.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog, not a layout, hosts the view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancelling clears the flag, so a
                                // later recreation does not treat it as showing.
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
            }
            // Dialog 3 is the indeterminate progress dialog shown while track info is fetched.
            case 3: {
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling it cancels the running lookup and discards the dialog; a
                        // lookup that has already finished has cleared infoTask, so nothing is
                        // cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts a lookup
     * for infoItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only filled while showingTrackInfo is set, so a stale dialog shown without data
            // keeps what it had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;
                boolean goodInfo;
                // Now restore all of the values
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title string instead.
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                // Each section, artist here and then album, year, the stream stats and
                // description, has a heading, a line and a text view, all shown together only when
                // its field is non-empty and all hidden otherwise.
                goodInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
                view = trackInfoView.findViewById(R.id.artist_heading);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_line);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (goodInfo) {
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album, like artist and year, is filled only by the asset and remote lookups; a
                // stream lookup clears it, so this section stays hidden for streams.
                goodInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                view = trackInfoView.findViewById(R.id.album_heading);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_line);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (goodInfo) {
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year follows the same rule as artist and album.
                goodInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                view = trackInfoView.findViewById(R.id.year_heading);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_line);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (goodInfo) {
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // trackInfoShoutcast holds the stream stats built in showTrackInfo; the asset and
                // remote lookups set it to "", so it appears only for streams.
                goodInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (goodInfo) {
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The description comes from the playlist item for every kind of lookup.
                goodInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
                view = trackInfoView.findViewById(R.id.description_heading);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_line);
                if (goodInfo) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (goodInfo) {
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text. It restores the offset kept in trackInfoScrollY, which is
                        // set to 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Without the ScrollView the text is still shown, only the scroll offset
                        // is not restored.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is shown with infoItem set by the context menu, and preparing it starts the
            // lookup. Streams use StreamInfoTask, assets use AssetInfoTask and other files use
            // RemoteInfoTask. Each one ends by opening dialog 2.
            if (infoItem != null) {
                // The item is copied into a final local so the callbacks below use it even after
                // infoItem is cleared.
                final AudioItem selectedItem = infoItem;
                if (selectedItem.type.isLiveStream()) {
                    // A stream is queried only if its uri differs from lastErrorHtml; otherwise
                    // the dialog opens at once with empty info.
                    if (isNewErrorHtml(selectedItem.uri)) {
                        // Get track info for this stream in the background
                        infoItem = selectedItem;
                        // StreamInfoTask reports through this listener; a successful result goes
                        // to showTrackInfo, which dismisses this dialog.
                        infoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                // Finished loading asynchronously, so use the new data
                                showTrackInfo(selectedItem, info);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // A stream whose server has no info is not asked again.
                                if (code == -3 || code == -1) {
                                    // Only error codes -3 and -1 record the html; onError leaves
                                    // the progress dialog as it is.
                                    lastErrorHtml = html;
                                }
                            }
                        });
                        // The lookup runs on an AsyncTask, with the stream uri as its only
                        // parameter.
                        infoTask.execute(new String[]{selectedItem.uri});
                    } else {
                        // No info, so we have nothing to show
                        showTrackInfo(selectedItem, StreamInfo.empty());
                    }
                } else {
                    // Get track info in the background and tell us when it's done
                    infoItem = selectedItem;

                    // Asset files are read through an AssetFileDescriptor; other non-stream items
                    // go to RemoteInfoTask with their uri.
                    if (selectedItem.isAsset()) {
                        // The asset and remote listeners do the same work: clear the task, then on
                        // the main thread fill the file tags, clear the stream stats and open
                        // dialog 2.
                        infoTask = new AssetInfoTask(new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // Finished loading asynchronously, so use the new data
                                infoTask = null;
                                // Clearing these before posting means a cancel of the progress
                                // dialog in the meantime finds no task to cancel.
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Removed before showDialog(2) so the progress dialog
                                            // does not stay behind the info dialog.
                                            removeDialog(3);
                                            trackInfoTitle = selectedItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = selectedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        });
                        try {
                            // Asset paths are relative to the playlist folder when it has one.
                            String fileName = selectedItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a
                            // null or empty folder the uri is used alone.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the lookup is abandoned: the state is cleared and, on the
                            // main thread, the progress dialog is removed and an error naming the
                            // track is shown.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio264551.this, getString(R.string.error_getting_track_info, selectedItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files use RemoteInfoTask with the uri; the callback mirrors
                        // the asset one.
                        infoTask = new RemoteInfoTask(new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // Finished loading asynchronously, so use the new data
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = selectedItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = selectedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        });
                        // The remote lookup takes only the uri string.
                        infoTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // Dialog 3 shown without an item is removed at once, with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            // Nothing to do
                            Toast.makeText(Radio264551.this, R.string.error_no_playlist_item_selected_for_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    // Brings the cache states of the playlist's items up to date with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads this field without a null check, so it has to be assigned before
         * the task is executed.
         */
        Radio264551 activity;

        /**
         * Walks every playlist item and corrects its cache state: marks and files are reconciled,
         * queued downloads are queued again when allowed, and stale playing states are stopped. It
         * returns whether anything changed so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The cache service must be connected; without it nothing is checked and the result is
            // false.
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The flag named isStorageAvailable holds NetworkState.isWifi(), and every file
                // check below requires it, so with it false every cached mark is treated as
                // missing.
                boolean isStorageAvailable = NetworkState.isWifi();
                // Queued items are only queued again when NetworkState allows downloads.
                boolean isDownloadingAllowed = NetworkState.isDownloadAllowed();
                // With a connected player the current track's state also comes from the service;
                // the else branch only reconciles files.
                if (activity.audioService != null) {
                    // Get the current track to make sure there are no false reports
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem comes from the service only when it plays this list; otherwise
                    // AudioItem.empty() is what each item is compared with.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel stops the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // See if the cache service has this URI
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                // getItem is used only after containsItem confirms the uri is
                                // known to the cache.
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A cached mark whose file is gone, or cannot be checked, is
                                // cleared.
                                if (cacheItem.cached) {
                                    // Marked as cached, so make sure the file is still there
                                    if (!(isStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Any changed mark sets result, which makes onPostExecute
                                        // redraw the rows.
                                        activity.audioCacheService.markCached(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked cached is marked when its
                                    // file exists; otherwise its state goes back to NONE.
                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the same cacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a QUEUED, downloadable, non-stream item is queued again
                                // when downloads are allowed; a QUEUED item with downloads not
                                // allowed is left as it is.
                                if (isDownloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                    // It's not the current track of a playing playlist, so stop the item
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    // A row still marked as playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    result = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isCurrentTrack) {
                                // Use the audio service's state for the current track
                                AudioCacheService service;
                                CacheItem.CacheState status;
                                // isStreaming tells apart a stream being played from a local or
                                // cached file.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state it had.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                // The current track's state is set on every pass while playing or
                                // paused, whether or not it changed, so result is true in both
                                // cases.
                                service.setItemStatus(audioUri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the cached marks and finished downloads are checked
                    // against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A cached item whose file is present needs no change and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(audioUri, false);
                                } else {
                                    // Uncached items are only touched when their state is
                                    // DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a mark or state was changed.
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result is read back in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work, so the adapter can be touched here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Update the adapter if any cache states changed
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                // All rows are redrawn only when at least one cache state changed and the task was
                // not cancelled.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
