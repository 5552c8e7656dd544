/*
 * Shows a radio playlist and drives playback through a bound audio service. onStart binds the
 * service and registers local broadcast receivers, and onStop undoes both. The receivers'
 * broadcasts (playback state, position, now-playing text, playlist loaded or expanded) update the
 * title, time text, seek bar, play/pause buttons and list rows. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by the playlist
 * manager service, which hands results back through a static slot that syncServicePlaylist then
 * passes to the audio service. Buttons, menus and row context menus become service intents,
 * preference writes, share intents, ringtone requests behind two permission steps, or a track-info
 * dialog filled by background tasks.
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
 * An activity that plays tracks using AudioService.
 */

public class Radio264107 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Service for playing back audio.
     */
    private AudioService audioService;
    /**
     * Record that the audio service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Record that the audio service is binding.
     */
    private boolean serviceBinding = false;
    /**
     * The playlist shown by this activity.
     */
    private Playlist playlist;
    // Track to play once the service is connected, or -1 if none.
    private int autoPlayTrack = -1;
    /**
     * Play the first track once the service is connected. Set only on a fresh start that did not
     * come from a notification.
     */
    private boolean autoPlayOnStart;
    /**
     * True if the playlist is expanded and saved by the playlist manager service.
     */
    private boolean playlistExpandable;
    /**
     * Receiver object for getting status from the audio service.
     */
    private AudioServiceReceiver audioReceiver;
    // Receiver object for getting status from the ringtone service.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receiver object for getting status from the playlist manager service.
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcast manager for local service messages.
    private LocalBroadcastManager localBroadcastManager;
    // Background color of the music controls.
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and reapplied in
     * onCreate. The Stopped and now-playing handlers compare it with the no_track string to decide
     * whether the title should be blanked.
     */
    private String statusText;
    // Views for the track title, progress and time.
    private TextView trackTitleView;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. While it is null, position
     * broadcasts and progress ticks only change the time text, and the ticks repost themselves on
     * the time view instead.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blink timer and stopBlinking act only once it is known,
     * and progressUpdater reposts itself on it when the seek bar is absent.
     */
    private TextView timeCurrentView;
    /**
     * True while the track info dialog (id 2) is meant to be open. onPrepareDialog fills the
     * dialog only when it is set, its OK and cancel handlers clear it, and it survives recreation
     * through the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for
     * every newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated for dialog 2 in onCreateDialog. It is kept so onPrepareDialog can
     * refill its rows on each showing and so onSaveInstanceState can read the scroll position.
     */
    View trackInfoView;
    /**
     * Texts shown in the info dialog, written by setTrackInfo and carried through the instance
     * state. setTrackInfo always sets artist, album and year to empty strings, which makes
     * onPrepareDialog hide those three rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status block built from stream info: online state, listener counts and bitrate.
     * It is empty when no stream info was read, which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background task currently fetching track info. It is stored so the progress dialog's cancel
     * handler and onDestroy can cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being requested. It is set from the context menu or onPrepareDialog,
     * cleared when a result, error or cancel arrives, and saved as a parcelable so that onCreate
     * treats its presence as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Index passed to StationNames.getName when building fallback share text. Nothing in this
     * class changes it from -1.
     */
    int shareFallbackIndex = -1;
    /**
     * Stream URL checked by isNewBadHtml: a live stream whose URL equals it skips the status-page
     * fetch and shows the dialog with empty stream info. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set when the activity hands back a non-configuration instance and cleared on every onPause.
     */
    private boolean retainingConfig;
    // Play, pause and stop buttons of the music controls.
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Current blink phase. Each blinker tick applies it to the time view and then flips it, so the
     * view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Shows the playlist through the AudioListAdapter created in refreshPlaylistView. Several
     * handlers call notifyDataSetChanged on its adapter so the current row redraws with the new
     * state.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both for scrolling to the saved row in refreshPlaylistView and for reading the first
     * fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Indicates when the refresh action is available in the action bar. This is saved as an
     * instance state since the action is created only during onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    // Pending permission request and track index.
    private int pendingPermRequest = -1;
    /**
     * Works together with pendingPermRequest (1 ringtone, 2 notification, 3 alarm) to remember
     * which row to set as a sound across the permission and settings screens. A value of -1 in
     * both means nothing is pending.
     */
    private int pendingPermTrack = -1;

    /**
     * True if ringtone setting is enabled.
     */
    private boolean ringtoneAllowed = false;
    /**
     * True if notification sound setting is enabled.
     */
    private boolean notificationAllowed = false;
    /**
     * True if alarm sound setting is enabled.
     */
    private boolean alarmAllowed = false;
    /**
     * Share current track if true.
     */
    private boolean shareAllowed = true;
    /*
     * Show the share action in the options menu.
     */
    private boolean shareMenuShown = true;

    // AsyncTask that synchronizes the cached state of cacheable items in the list.
    private CacheSyncTask cacheTask;
    // AudioCacheService that keeps track of downloaded files.
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheSession;
    // True if the cache service is bound.
    private boolean cacheBound;
    /*
     * Show the refresh progress once the refresh action is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Indicates the type of the player in use.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // The color of the music control icons and text.
    private int toolbarThemeColor = 0xDFFFFFFF;
    // The accent color derived from the toolbar theme.
    private int toolbarAccentColor = 0xDFFFFFFF;
    // Toast for showing messages to user.
    private Toast toast = null;
    /**
     * Display rotation for the activity, as given by Display.getRotation().
     */
    private int displayRotation = -1;

    // The user has clicked one of the control buttons.
    @Override
    public void onClick(View view) {
        // A null view does nothing; otherwise the view id selects the action.
        if (view != null) {
            int id = view.getId();

            // Play hands the current playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist. Nothing is sent until the
            // service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent names the service's own class and its play action, so the command
                    // is delivered through startService and onStartCommand rather than through the
                    // binder.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264107");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only the local playlist cursor moves and the list redraws, without
                // starting playback; with no playlist an error toast is shown.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Force the adapter to update the current row.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Force the adapter to update the current row.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Any mode other than SEQUENTIAL counts as on,
                // so a tap from such a mode turns shuffle off. The chosen mode is also written to
                // the app preferences.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The value cycles from OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // A missing playlist or a null repeat mode counts as OFF, so the first tap in
                    // that case always selects ONE_TRACK.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through setContentView(), so the stub and recycler
        // looked up below come from the audio_main layout.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264107_activity_title);

        // Inflate the music controls into their placeholder.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The radio controls layout replaces the placeholder stub before any control is looked up.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            // If inflation returns nothing, the placeholder is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and, when found, routes its taps to
        // onClick.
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

        // The list must exist before refreshPlaylistView runs, since that method returns early
        // without it. Fixed size means adapter changes do not change the list's own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Restores the dialog, title and refresh state written by onSaveInstanceState.
        // restoringTrackInfo becomes true when the info dialog was open or an info request was
        // pending, and it later changes the max age given to the playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplying the title also finds and caches trackTitleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // requested track. The value -1 means no track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a launch from the launcher gives true; a launch from the notification, or any
        // recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, choose the source. An expandable playlist is
        // requested from the manager's saved file. Otherwise the playlist is built at once from
        // the resource arrays.
        if (!Radio264107_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264107_track_types,
                    R.array.Radio264107_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms (24 hours) allows a saved copy younger than a day to be
                // reused. When the info dialog is open or being restored, 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable case: the list is built synchronously from the files, titles,
                // descriptions and types arrays, with repeat off and the stored shuffle mode, and
                // shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264107/radio_playlist_1041433_437239_264107";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264107_track_files,
                        R.array.Radio264107_track_titles,
                        R.array.Radio264107_track_descriptions,
                        R.array.Radio264107_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id that expandPlaylist gives its list.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, a fresh start recomputes the expandable flag. A
            // recreation keeps the flag restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264107_track_types, R.array.Radio264107_track_files);
            }

            // If an expansion is running, show the refresh progress now or defer it until the
            // options menu exists.
            if (Radio264107_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation, when a default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to derive the text and icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout audio_main supplies the controls stub, the recycler and the ad container used in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return The parent class names of this activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the activity title for analytics.
     *
     * @return The activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264107_activity_title);
    }

    /**
     * Get the activity type for analytics.
     *
     * @return The activity type string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static String getAnalyticsEvent() {
        // Lowercases the activity type, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Build the "listening to" text for the given audio item: the title followed by any artist,
     * album and year in parentheses, then the URL if the item has one. Without a title, the URL is
     * used.
     *
     * @param item AudioItem for the track.
     * @return The "listening to" text.
     */
    private String buildListeningText(AudioItem item) {
        String description = "";

        // With a null item the description stays empty, so the result is the listening_to string
        // with an empty argument.
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only present fields go into the parentheses, joined by commas. Example: title
                // Song, artist A, no album, year 1999 gives Song (A, 1999). Title Song with only
                // an album B gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    // At least one 'extra' metadata item exists.
                    String metadata = " (";

                    if (hasArtist) {    // Artist
                        metadata += artist;

                        if (hasAlbum) { // Artist and album
                            metadata += ", " + album;

                            if (hasYear) {  // Artist and album and year
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {   // Artist and year
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {  // Album
                        metadata += album;

                        if (hasYear) {  // Album and year
                            metadata += ", " + year;
                        }
                    } else { // Only a year.
                        if (hasYear) {
                            metadata += year;
                        }
                    }

                    metadata += ")";
                    title += metadata;
                }

                // The title, with any metadata, is used as the description.
                description = title;

                // For a remote item the URI is appended after a space. Example: Song (A) followed
                // by a space and the item's URI.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // Without a title, only the URI is used. A null or empty URI leaves the
                // description empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description is formatted into the listening_to resource string, so the returned text
        // includes that string even when the description is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Set the current track as a media sound, requesting permission first if needed.
     *
     * @param requestCode Permission request.
     * @param trackIndex Track index in the playlist.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can finish it later.
        pendingPermRequest = requestCode;
        pendingPermTrack = trackIndex;

        // Without the storage write permission, either explain first (when the platform asks for a
        // rationale) or request it directly. The result arrives in onRequestPermissionsResult with
        // the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK requests the permission with the stored request code. Cancel
                                // or any other button clears the pending pair, so nothing
                                // continues later.
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions (Radio264107.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions (this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted: codes 1, 2 and 3 map to the ringtone, notification and
            // alarm types and set the sound now. Other codes do nothing, and the pending pair is
            // cleared in every case.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * Show a dialog asking for permission.
     *
     * @param message Dialog message.
     * @param okHandler Click listener for both buttons.
     * @param cancelHandler Cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share okHandler, which tells them apart by the button constant. A
        // back-press cancel goes to cancelHandler instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Show a toast with the given message, reusing a single Toast instance.
     *
     * @param message Toast message.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped.
        if (message != null && message.length() > 0) {
            // One Toast object is created on first use and reused, and each message replaces its
            // text before it is shown.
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
     * Update the user interface with the correct play control state.
     *
     * @param isPlaying True if playing, false if not.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Only show 'playing' if the service is playing this playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible: pause while playing this playlist, play
        // otherwise. Missing buttons are looked up again on each call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file used by getPlaylistMode, setPlaylistMode and setRepeatMode for
        // the PLAYLIST_MODE and REPEAT_MODE keys. It is separate from getPreferences, which holds
        // the scroll position and player state.
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareMenuShown) {
            MenuItem tempItem = menu.findItem(R.id.share);

            if (tempItem != null) {
                tempItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (tempItem != null) {
                tempItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tempItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The "Refresh" action is only kept if the playlist can be refreshed.
        if (needRefreshAction) {
            // A reference is kept so showRefreshAction and hideRefreshAction can expand or
            // collapse the item later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is applied now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Null makes showRefreshAction only remember later requests until the menu exists with
            // the item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. The shuffle items leave it
        // false, so after changing the mode they are still passed on to the base class.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act and count as handled only when a playlist exists. Without one they
            // fall through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // The share text comes from the service when it has a track: its now-playing text plus
            // the URI of a remote item. Otherwise it comes from the playlist's current item, and
            // as a last resort from the station-name fallback.
            String description = "";

            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();

                // The no_track placeholder is never shared as if it were a title.
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, text);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildListeningText(playlist.getCurrentItem());
            }

            // Example: the service has a track, its text equals the no_track string and the item
            // is not remote. The description stays empty, so the fallback station name is used.
            if (description.length() == 0) {
                description = getString(R.string.listening_to, StationNames.getName(this, shareFallbackIndex));
            }

            // A plain-text ACTION_SEND lets the user pick any app that accepts text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
        } else if (id == R.id.refresh) {
            // Save the current playlist state.
            savePlaylistState();

            // Expand the playlist again.
            expandPlaylist();
            handled = true;
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264107");
        } else if (id == R.id.goto_current_track) {
            // The go-to item only shows a no-current-track message; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // Unhandled ids go to the base class, and its true is returned. Otherwise the local flag
        // is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 2 is the track info dialog and id 3 the progress dialog shown while info is
        // fetched; other ids go to the base class. A managed dialog is created once per id and
        // reused until removeDialog is called.
        switch (id) {
            case 2: {
                // Handle a track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept in trackInfoView so
                // onPrepareDialog can refill it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing with OK or by cancelling clears the flag that onPrepareDialog
                        // and onSaveInstanceState check.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }

            case 3: {
                // Handle a dialog to show while waiting for the track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait stops the fetch, clears the pending item so it is not
                    // saved, and removes dialog 3 so the next request creates it again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
                });

                return progress;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Posted to the main handler when an asset cannot be opened. It closes the progress dialog and
     * names the failing file in quotes.
     */
    class AssetErrorRunnable implements Runnable {
        private final AudioItem item;
        private final Radio264107 activity;

        AssetErrorRunnable(Radio264107 activity, AudioItem item) {
            this.item = item;
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            // Example: a URI track.mp3 is shown as "track.mp3" inside the error message.
            String url = "\"" + item.uri + "\"";
            String message = getString(R.string.error_getting_file_for_info, url);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item. It closes the progress dialog and
     * tells the user that no track was chosen.
     */
    class NoTrackRunnable implements Runnable {
        private final Radio264107 activity;

        NoTrackRunnable(Radio264107 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            String message = getString(R.string.no_track_selected_for_info);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show the track info dialog for the given item.
     *
     * @param item The track.
     * @param info Stream info, or null.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item first means a later save no longer records a pending request.
        trackInfoTask = null;
        trackInfoItem = null;

        // The work is posted to the handler created with the activity, so the dialog swap runs on
        // the main thread's queue after the current callback returns.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the fields are filled before showDialog(2) so that
                    // onPrepareDialog reads them, and the scroll offset starts at the top for a
                    // new item.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Fill the track info fields from the item and, if present, the stream info.
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // Stream info counts only when it is non-null and not the shared empty instance, compared
        // by identity.
        String shoutcast;

        // Example: item title Station with song title Song gives Station, two line separators,
        // then Song. An empty song title leaves just Station.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status block has five lines: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak, maximum and bitrate, joined by the
            // platform line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, which hides their rows in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the running fetch means its result is not delivered to this finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Dropping the reference makes every later check treat the service as absent.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog. For id 2 it fills the info view; for id 3
        // it starts the fetch that later replaces the progress dialog.
        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (t != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // The scroll offset is restored in a post, so it runs after the new
                            // description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // The fetch depends on the item. Live streams read their status page unless the URL
            // matches lastBadHtml. Assets are opened from the app's assets. Anything else is
            // fetched as a remote file.
            case 3: {
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the fetch and shows the dialog at once
                        // with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            // Read the stream's status page in the background.
                            trackInfoItem = item;

                            final Radio264107 activity = this;
                            Radio264107StreamInfoCallback callback = new Radio264107StreamInfoCallback(activity, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            // The task is stored before execute so the progress dialog's cancel
                            // handler can stop it.
                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // The pending item stays recorded while the fetch runs, so a recreation
                        // during it requests the info again.
                        trackInfoItem = item;

                        final Radio264107 activity = this;
                        Radio264107TrackInfoCallback callback =
                                new Radio264107TrackInfoCallback(activity, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            AssetFileDescriptor afd;

                            try {
                                String name = item.uri;
                                // Asset names are relative to the playlist's folder when one is
                                // set. Example: folder music and URI a.mp3 open music/a.mp3.
                                String path = playlist != null ? playlist.folder : null;

                                if (path != null && !"".equals(path)) {
                                    name = path + "/" + name;
                                }

                                // openFd works only for uncompressed assets. Any IOException
                                // clears the request and posts AssetErrorRunnable instead of
                                // starting the task.
                                afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(activity, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No track to get the info for.
                    if (handler != null) {
                        // The posted runnable removes the progress dialog, since no fetch will
                        // ever replace it.
                        handler.post(new NoTrackRunnable(this));
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void applyToolbarColors(int themeActionTextColor) {
        // Without a given color, derive a contrasting color from the toolbar theme.
        if (themeActionTextColor == -1) {
           // A zero resource id means the toolbar theme attribute is missing.
           int launcherResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // Text and icons are derived from the toolbar theme only when that theme exists.
            if (launcherResId != 0) {
                // Text and icons use the text color of the toolbar theme. Without that theme
                // attribute the default 0xDFFFFFFF stays.
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, launcherResId));
            }
        } else {
            toolbarThemeColor = themeActionTextColor;
        }

        // The accent starts equal to the text color. When the toolbar theme exists, it is replaced
        // by the theme's accent, with the text color as the fallback.
        toolbarAccentColor = toolbarThemeColor;
        int toolbarLauncherResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarLauncherResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarLauncherResId), toolbarThemeColor);
        }

        // Update the shared controls like play, pause, etc.

        ImageView icon = (ImageView) findViewById(R.id.play);
        // SRC_IN tints each icon's opaque pixels with the color while keeping its shape. Play,
        // pause, stop, the title and the time text all get the same color.
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeActionTextColor, int statusBarColor) {
        // A swatch color other than -1 becomes the background of the controls bar.
        if (themeActionTextColor != -1) {
            toolbarColor = themeActionTextColor;

            // The lookup expects the controls root to have the id music_controls and to be a
            // LinearLayout.
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);

            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        // The status bar color is passed on as the text and icon color, and -1 again means
        // deriving it from the theme.
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current track are saved on each pause, so
        // refreshPlaylistView can restore the scroll position later.
        savePlaylistState();
        // Cleared here so a retained-instance request only counts for the pause that follows it.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists consult the manager on restart. Other playlists are already
        // built in memory.
        boolean readManager = playlistExpandable;

        if (readManager) {
            AdManager.refresh();

            PlaylistStatus status = Radio264107_PlaylistManager.readStatus(this);

            // An EXPANDED status starts a new expansion, a SAVED status reloads the file if it is
            // older than 24 hours, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing back a non-configuration instance.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending info item is saved only when present. onCreate treats its presence as
        // restoring track info.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved even when null, so a recreation restores exactly the current value.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // These flags let a recreated activity rebuild the refresh action and its progress before
        // the options menu exists.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while one is pending. onServiceConnected sets
        // serviceBound, and onStop clears both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. The binding lasts until onStop
            // unbinds it.
            Intent audioIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the local broadcast receivers.
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // nulls it, so a start and stop pair never registers a receiver twice.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that is already bound. Before the first
        // bind, audioService is null and the call returns at once.
        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service plays this playlist. Otherwise it shows the now-playing
     * text, the current time and the play/pause state, and restarts the one-second progress ticks
     * while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is read from the service only when the title view is not cached. onStop
            // and playTrackAt null it to force a fresh read.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            // A position of -1 from the service shows 0:00.
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single pending tick. Without it, each call would
                // start another chain of updates.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // The service's playing flag is narrowed again by updatePlayControls to this playlist.
        updatePlayControls(audioService.isPlaying());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are written back to the manager's file on every stop, unless a save is
        // already running.
        if (playlistExpandable && !Radio264107_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled. Its loop checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach the service connection.
        if (serviceBound) {
            // Unbinding here pairs with the bind in onStart. Both flags are cleared so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the audio broadcast receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();

        // Removing the callbacks from both views ends the update chain, since each tick reposts
        // itself through one of them.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Nulling the cached views makes their next use look them up again.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is collapsed, and the pending request flag is cleared.
        hideRefreshAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match those used in setTrackAsSoundWithPermission. A grant continues
        // with the stored track, and every outcome clears the pending pair. Other codes go to the
        // base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }

                pendingPermRequest = -1;
                pendingPermTrack = -1;
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                pendingPermRequest = -1;
                pendingPermTrack = -1;
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }

                pendingPermRequest = -1;
                pendingPermTrack = -1;
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                pendingPermRequest = -1;
                pendingPermTrack = -1;
                break;
        }
    }

    /**
     * The playlist reaches the manager service through its static loaded-playlist slot; the intent
     * only names the action and the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.action.SAVE", null, this, Radio264107_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264107_playlist.json");
        // The slot is filled before the command is sent, so it holds this playlist when the
        // service handles SAVE.
        Radio264107_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into expandPlaylist.
     */
    private void loadPlaylistIfStale(final long expireMilliseconds) {
        Intent intent = new Intent ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.action.LOAD", null, this, Radio264107_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264107_playlist.json");
        // The maximum age of the saved file, in milliseconds, that the manager should accept.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMilliseconds);
        startService(intent);
    }

    /**
     * Builds a playlist template without resource items, using the same path, id and modes as the
     * direct build in onCreate. It parks the template in the manager's slot and sends the resource
     * array ids so the manager can expand the list and then save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264107_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264107/radio_playlist_1041433_437239_264107";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist p = expander.build();
        Radio264107_PlaylistManager.setLoadedPlaylist(p);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264107_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264107_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264107_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264107_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264107_playlist.json");
        // Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible (-1), 0 is
            // stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            // getPreferences is private to this activity class, unlike the file from
            // getAppPreferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state is stored by enum name and the current track by index.
                        // A missing playlist skips both keys.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Refresh the playlist view and restore the saved scroll position. This can also start
     * playback of the auto-play track.
     */
    private void refreshPlaylistView() {
        // Without the list view there is nothing to show, and auto-play is not attempted.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter; later calls swap the new playlist into the existing
        // one.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, // Context
                    this,                       // Item click listener
                    this,                       // Context menu listener
                    playlist,                   // Playlist to view
                    R.layout.audio_list_row_radio264107);      // Row layout
            recyclerView.setAdapter(adapter);
        } else {
            // The cast relies on the adapter always being the AudioListAdapter created above.
            AudioListAdapter activeAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (activeAdapter != null) {
                activeAdapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row saved by savePlaylistState, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here only when the service is bound. Until then, onServiceConnected
        // performs the same check.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on another playlist. A
                // paused session of this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit track request is used up whether or not it played, and it takes
                // priority over playing the first track.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No track was specified for auto-play.
                return;
            }

            // Allow auto-play only the first time.
            autoPlayOnStart = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the stored PLAYLIST_MODE preference, then the current playlist's mode, then
        // the service's mode, then SEQUENTIAL.
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode.
        Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private String getSoundTypeLabel(final int soundType) {
        String label;

        // Maps a RingtoneManager type to its label. Any other type throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    // Set the track as ringtone, notification, or alarm.
    private void setTrackAsSound(int trackIndex, final int ringtoneType) {
        // First, check storage for writing.
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a device with telephony. The first failure shows its own toast
        // and stops.
        if (isStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be set as a sound.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // any device.
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Cannot set ringtone for Wifi-only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the ringtone service.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the sound type. Its
                    // result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                    ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Check if this device has telephony.
     *
     * @return False only if the telephony manager reports no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to the local playlist and to the service's playlist, which can be a
        // different object, and then stored. A null message shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name. getPlaylistMode reads it back before anything else.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Same order as setPlaylistMode: the service, then the local playlist, then the
        // REPEAT_MODE preference, then an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();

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

    @Override
    public void onItemClick(int viewIndex) {
        // Negative indices, such as the list's no-position value -1, are ignored.
        if (viewIndex < 0) {
            return;
        }

        playTrackAt(viewIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264107");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int viewIndex) {
        // Each menu item carries the row index as its item id and the action as its group id, so
        // onContextItemSelected can read both. Groups: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(viewIndex)) {
            AudioItem item = playlist.getItem(viewIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, viewIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the Ringtone option if it is allowed.
            if (ringtoneAllowed && hasTelephony()) {
                // The ringtone option also requires telephony, matching the check in
                // setTrackAsSound.
                menu.add(1, viewIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Add the Notification sound option if it is allowed.
            if (notificationAllowed) {
                menu.add(2, viewIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Add the Alarm option if it is allowed.
            if (alarmAllowed) {
                menu.add(3, viewIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Add the share option.
            if (shareAllowed) {
                menu.add(4, viewIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu. An id of -1 goes straight
        // to the base class.
        final int viewIndex = item.getItemId();

        if (viewIndex != -1) {
            int groupId = item.getGroupId();

            // Group 6 opens the progress dialog; onPrepareDialog then starts the fetch for
            // trackInfoItem.
            if (groupId == 6) {
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Groups 1 to 3 first need the write-settings grant (checked only from API 23), then
            // the storage permission. Each route stores its request code so the flow can resume
            // after the system screens.
            switch (groupId) {
                case 1:
                    // Ringtone option.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(1, viewIndex);
                        } else {
                            requestWriteSettingsThenSet(1, viewIndex);
                        }
                    }

                    break;

                case 2:
                    // Notification sound option.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(2, viewIndex);
                        } else {
                            requestWriteSettingsThenSet(2, viewIndex);
                        }
                    }

                    break;

                case 3:
                    // Alarm sound option.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(3, viewIndex);
                        } else {
                            requestWriteSettingsThenSet(3, viewIndex);
                        }
                    }

                    break;

                case 4:
                    // Share the track.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(viewIndex);

                            if (shareItem != null) {
                                // Share text is built the same way as for the current track in the
                                // options menu, including the station-name fallback.
                                String description = buildListeningText(shareItem);

                                // If the share text is still empty, use a fallback.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationNames.getName(this, shareFallbackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

                    break;

                case 11:
                    // Download the track and play it when ready.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(viewIndex);

                        // Only downloadable items that are not live streams qualify. The play
                        // intent is wrapped in a PendingIntent that the cache service fires once
                        // the download is ready.
                        if (playItem != null && playItem.isDownloadable() && ! playItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntents with
                            // the same action, component and request code are treated as one, and
                            // extras do not tell them apart.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", viewIndex);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264107_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that reloads the saved
                            // playlist file, the manager's action prefix and the playlist id, so
                            // the service can rebuild the list.
                            Intent loadIntent = Radio264107_PlaylistManager.createLoadIntent(this, "Radio264107_playlist.json");
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // With flags 0, a null result means no PendingIntent could be made.
                            // The user is told, and the download is not started.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the download is
                            // requested through a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                // The service is bound.
                                audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start the cache service.
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264107");
                        }
                    }

                    break;

                case 12:
                    // Download file.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(viewIndex);

                        // Same checks as download-and-play, but the download is queued or started
                        // without autoplay.
                        if (downloadItem != null && downloadItem.isDownloadable() && ! downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The service is bound.
                                audioCacheService.queueDownload(downloadItem.uri);
                            } else {
                                // Start the cache service.
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancel the download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(viewIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Both groups play the row the same way as a tap on it.
                case 14:
                case 15:
                    // Play the track.
                    playTrackAt(viewIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264107");
                    break;

                case 16:
                    // Pause the track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewIndex)) {
                        // Pause and stop act only on the row that the service is currently playing
                        // from this playlist, and they turn auto-play off first.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case 17:
                    // Stop the track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                case 18:
                    // Reset the track to zero progress.
                    if (audioService != null && playlist != null) {
                        // Reset stops playback if this row is the one playing, and sets its stored
                        // progress to 0 when the cache service is bound. The list redraws only if
                        // one of these happened.
                        boolean doUpdate = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(viewIndex), 0);
                            }

                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(viewIndex), 0);
                            doUpdate = true;
                        }

                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            // Force the adapter to update the current row.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete the downloaded track.
                    if (playlist != null) {
                        // Deletion uses the bound cache service when available, otherwise a DELETE
                        // intent with the item's URI.
                        AudioItem audioItem = playlist.getItem(viewIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // The service is bound.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                // Start the cache service.
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                // Unknown groups go to the base class. Every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter. With no adapter,
     * item or service, nothing is sent.
     */
    private void playTrackAt(int viewIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(viewIndex);
        }

        // The item comes from the adapter at the same index that was just set on the playlist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(viewIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", viewIndex);
            startService(startIntent);
            // Nulling the title view forces refreshPlaybackUi to read the now-playing text again.
            trackTitleView = null;

            // If not yet bound, binding with the same intent lets onServiceConnected update the
            // UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml. A null URL gives false, so a live
        // stream with no URL skips the status-page fetch.
        return url != null && ! url.equals(lastBadHtml);
    }

    // Hand the loaded playlist to the audio service, keeping the current track if the service
    // plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when there is a service and a new list. A service without a list just receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // If the service's list matches the activity's, the index carry-over is skipped.
                // If it matches neither the activity's list nor the new one, the method returns
                // and the service is left untouched.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old cursor is kept only if it still points at the item the service is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // with indexOf and then by URI.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // Example: the old cursor is -1 while the service has a current item. indexOf
                    // on the new list fails, indexOfUri finds it at 2, and 2 becomes the new
                    // list's current index.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the current item in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the new list's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Whenever the service had a list, the new list takes over the service's playback
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Every path reaching here hands the new list to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded lists replace the activity's playlist,
     * keep its repeat mode, take the shuffle mode from getPlaylistMode, are synced to the service
     * and shown. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service is updated if it has no list or plays the
                // old one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from the old list before it is replaced.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio264107_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    // Loaded lists keep the repeat mode of the previous list and take the shuffle
                    // mode from getPlaylistMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written straight back to the manager's file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Then the controls catch up, and the blinking resumes if the service sits
                    // paused on this list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without saving and without refreshing the
                // controls.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio264107_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalroren.radio.al.alam.Radio264107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only an expanding error needs the
                // refresh progress hidden; load and save errors need nothing. valueOf throws on an
                // unknown name.
                String type = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (type != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(type);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts from onStart to onStop; both outcomes are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. Registered from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This also drops every broadcast while the service is unbound or has no matching
            // list.
            if (!isPlayingThisPlaylist()) {
                // Ignore messages while the service plays another playlist.
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name. valueOf throws if the name is null or
                // unknown.
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and clears the progress before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // A stop clears the title, unless the title already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // The no_track text is kept so the user still sees that nothing is loaded.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // A paused player shows play and blinks the time until another state stops the
                    // blinking.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the current row's indicator follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Force the adapter to update the current row.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The seek bar moves only if it has been looked
                // up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Non-empty text arriving while the service is stopped is replaced by an empty
                    // title, unless the title currently shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title line.
                String type = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                if (type != null) {
                    setTrackTitle(type);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it. Ticks that arrive while the
            // time view is unknown leave the phase unchanged.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the blink timer; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops the timer only when the time view exists, and then makes the time visible whatever
        // the blink phase was.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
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
     * Created with the activity on the main thread, so its posts run there. The info dialog
     * runnables use it.
     */
    private final Handler handler = new Handler();

    /**
     * One tick while playing: reads the position, shows it, and reposts itself after 1000 ms on
     * the seek bar, or on the time view when there is no seek bar. Reposting stops once the
     * service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The next tick is posted only while playing, so a pause or stop ends the
                    // chain after one more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the title can still be saved and
        // reapplied later.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached; onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Gate for most UI updates: it needs a service reference, a local playlist, and
        // isSamePlaylist between the two lists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True if the cached file with the given name exists.
    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with a null or empty name. Otherwise it checks the
        // path that the service gives for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // From API 23 the user must grant write access to system settings; earlier versions always
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // Allow the user to make the changes, then continue (result is in onActivityResult).
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // The request is stored before the dialog so onActivityResult can resume it.
        pendingPermRequest = requestCode;
        pendingPermTrack = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int whichButton) {
               // OK opens the settings screen. Cancel or any other button clears the pending pair.
               switch (whichButton) {
                   case Dialog.BUTTON_POSITIVE: {
                       // Opens the system screen for this package's write-settings grant. Request
                       // code 50 routes the return to onActivityResult.
                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                       intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                       startActivityForResult(intent, 50);
                       break;
                   }

                   case Dialog.BUTTON_NEGATIVE:
                   default:
                       pendingPermRequest = -1;
                       pendingPermTrack = -1;
                       break;
               }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        // On return from the settings screen, a grant restarts the storage permission step with
        // the stored request and track, and a refusal clears them. Every result also reaches the
        // base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A cleared pair means the request was abandoned.
                if (pendingPermRequest != -1 && pendingPermTrack != -1) {
                    setTrackAsSoundWithPermission(pendingPermRequest, pendingPermTrack);
                }
            } else {
                // The permission was not granted.
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress. Before the item exists, the
        // request is remembered and applied in onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapsing ends the progress. The deferred request is always cleared, so a menu created
        // later shows no progress.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Cleared even when the item is missing, so a menu created later does not show stale
        // progress.
        startProgressWhenReady = false;
    }

    /**
     * Connects to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the binder's serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            // Marks the binding complete. serviceBinding stays set until onStop clears both flags.
            serviceBound = true;
            // The controls catch up first, then blinking resumes if the service sits paused on
            // this list.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlists are reconciled here. If the service holds a non-empty copy of this same
            // list, the activity adopts that object so both share cursor and modes. An empty or
            // missing service list receives ours. A different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // A service list with zero items is treated like no list.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshPlaylistView(), playback starts only when the service is stopped, or
                // paused on a different playlist. An explicit track takes priority over playing the
                // first track, and both requests are consumed.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist and autoPlayTrack is 3, so
                // mayPlay is true and row 3 starts. If it is paused on this list, nothing plays,
                // but the request is still used up.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track also cancels the first-track auto-play, so only one of them
                // can run.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder gives the cache service object; the flag marks it bound.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache index file, then asks for this screen's cache file to be
            // loaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264107_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session is dropped with the connection.
            cacheSession = null;
        }
    };

    /**
     * Background pass over the playlist that reconciles each item's cache flags with the files on
     * disk and with the player state. It returns whether anything changed so onPostExecute can
     * redraw the list. It reads the activity through its activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264107 activity;

        @Override
        protected final Object doInBackground(Object[] o) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run. A cached file counts as present only
                // when NetworkState.isWifi() is also true.
                boolean hasNetwork = NetworkState.isWifi();
                boolean isNetworkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // testItem is the playing item only when the service plays this list;
                    // otherwise it is AudioItem.empty().
                    AudioItem testItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isNow = item.isSameAs(testItem);

                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached item whose file check fails is unmarked. A DOWNLOADED
                                // item is either marked cached or reset to NONE.
                                if (cacheItem.cached) {
                                    // Mark as not cached if the file is gone.
                                    if (!(hasNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items restart their download when downloads are allowed.
                                // PLAYING or STREAMING on any row other than the current one
                                // becomes STOPPED.
                                if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isNow)) {
                                    // Only the current item can be playing.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Sync the current item with the player state.
                            if (isCurrentPlaylist && isNow) {
                                CacheItem.CacheState state;

                                // Playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                                // Any other player state skips the row without a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached and downloaded flags are
                    // reconciled, with the same file checks as above.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached item whose file is still present needs no change and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // Mark as not cached if the file is gone.
                                    activity.audioCacheService.markCached(url, false);
                                } else {
                                    // Only DOWNLOADED items are checked here; other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reaching this line means this item's flags were changed.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean data = (Boolean) value;

            // All rows are redrawn only if the pass changed something and was not cancelled.
            if (!isCancelled() && data && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                // Force the adapter to update all rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
