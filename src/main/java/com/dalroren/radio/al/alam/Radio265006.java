/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService. The list reaches the screen in one of three ways: Radio265006_PlaylistManager
 * loads it from a saved JSON file, the manager expands it, or onCreate builds it straight from
 * resource arrays. Results from the manager arrive as local broadcasts. PlaylistManagerReceiver
 * then replaces the list, hands it to the service and refreshes the adapter. Service state,
 * position and now-playing text come back through AudioServiceReceiver into the play/pause
 * buttons, seek bar, time label and title. onStart binds the service and registers the receivers,
 * and onStop undoes both, so code that uses the service must allow audioService to be null.
 * Context-menu actions cover a track-info dialog, sharing, download and cache commands, and
 * setting a track as a system sound once the needed permissions are granted.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener. refreshList passes this same instance three times to the AudioListAdapter it creates,
 * so row taps and long-press menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio265006 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // User prefs
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Stores a RepeatMode name, written by setRepeatMode into the preference file from
     * getAudioPreferences. The shuffle key above holds a ShuffleMode name in the same file, which
     * getShuffleMode reads back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Instance state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Key for the item whose info lookup was running when the state was saved. onCreate treats its
     * presence like a showing dialog when it picks the max age for loading the playlist.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation, so a stream lookup that failed is not started again
     * after rotation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Written only while the result dialog is flagged as showing and its scroll view exists.
     * Otherwise the key is absent and onCreate restores 0.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * These three keys restore the refresh-action state. The first says whether the spinner should
     * start once the menu item exists, the second whether the options menu keeps the refresh item,
     * and the third whether the playlist is an expandable one.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * TRACK_INFO_DIALOG shows the trackInfo* fields. Preparing GETTING_TRACK_INFO_DIALOG is what
     * starts the info lookup.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Passed to StationNames.getName to build share text when neither the service nor the list
     * supplies anything to share.
     */
    int stationIndex = -1;

    /**
     * Set from the status-bar color in onToolbarSwatchReady and used as the background of the
     * music controls.
     */
    private int swatchColor;
    /**
     * applyThemeColor replaces this with the toolbar theme's text color or with the color it is
     * given. It tints the play, pause and stop icons, the track title and the time label.
     */
    private int themeColor = -536870913;
    /**
     * Derived in applyThemeColor from the toolbar theme, with themeColor as the fallback when the
     * theme supplies no accent.
     */
    private int accentColor = -536870913;
    /**
     * True while the result dialog should be on screen. It is set just before showDialog, cleared
     * by the dialog's OK and cancel handlers, and saved across recreation. onPrepareDialog fills
     * the dialog's views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after the description text is set. New results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These fields are the text of the result dialog. showTrackInfo fills them for live streams
     * (title with song, listener statistics, description). The TrackInfoListener in
     * onPrepareDialog fills them for files (artist, album, year, description). All of them are
     * saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can
     * reach the dialog's child views.
     */
    private View trackInfoView;
    /**
     * The lookup started for the progress dialog. Cancelling that dialog or destroying the
     * activity cancels it, and it is set to null as soon as a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is pending, which is
     * why it is saved with the instance state.
     */
    AudioItem trackInfoItem;
    /**
     * Text reported by the last failed stream lookup with code -3 or -1. isNewHtml compares a
     * stream uri against it, and on a match the progress dialog shows empty info without starting
     * a lookup. The field is volatile, so a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Sound request held across the permission and write-settings round trips, with -1 meaning
     * none. The type value 1, 2 or 3 also serves as the permission request code that
     * onRequestPermissionsResult maps to ringtone, notification or alarm.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Both are created in onCreate. Several methods use recyclerView without a null check, so they
     * may only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is built in onCreate or replaced from
     * PlaylistManagerReceiver. When the bound service already holds an equal list,
     * onServiceConnected adopts the service's instance, so both sides share one current index and
     * player state.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable on the resource arrays. When true, the list goes through the
     * manager's load, save and expand requests, and onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Whichever of
     * refreshList or onServiceConnected first sees both a list and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu calls showRefreshAction again when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set from the playlist's expandability
     * in onCreate, or restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean retained;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create. -1
     * means there is nothing to play.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * The three receivers are registered with it in onStart and unregistered in onStop, so they
     * hear only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private MenuItem refreshItem;
    /**
     * Constructed on the thread that creates the activity, so runnables posted from lookup
     * callbacks show and remove dialogs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * audioBinding marks a bind request in flight, which keeps onStart from binding twice before
     * onServiceConnected runs. It is cleared in onStop together with audioBound.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Receives the bind started by onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's reference and may be null. Every later
            // use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Refreshes the title, time and buttons as soon as the service is known. If the
            // service is paused on this list, the time label starts blinking again, which onStop
            // stopped.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Both a list and a service are needed to decide which list the service keeps and
            // whether a pending autoplay runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list outright.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Radio265006.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Notify list adapter that currently playing item may have changed
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launch intent wins over the plain autoplay flag. As in
                // refreshList, it only fires when the service is stopped, or is paused on another
                // list. Both are consumed here, so the track starts at most once per launch.
                boolean isSameService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: returning to the screen while the service is paused on this same list
                // gives playNow false, so the user's paused track is not restarted from the
                // autoplay request.
                boolean playNow = audioService.isStopped() || (audioService.isPaused() && !isSameService);
                if (autoPlayTrackIndex >= 0) {
                    if (playNow) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    if (playNow) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to autoplay, this returns before autoPlayPending is cleared.
                    // The clearing below is only reached after an autoplay request.
                    return;
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, which lets the next playTrack call bind again.
            audioBound = false;
        }
    };

    /**
     * The cache service that CacheSyncTask and the download, delete, cancel and reset actions use.
     * Those actions fall back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the load request is made on the newly bound
            // service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265006_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped together with the cache binding.
            trackInfoLoader = null;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate the ringtone, notification and alarm entries in the item context menu and
     * the matching groups in onContextItemSelected. canShare gates the share entry in the same
     * way.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, the share item is kept and pinned to the toolbar. When false, onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Looked up lazily by setTimeText. progressRunnable also reposts itself on this view when no
     * seek bar is present.
     */
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time label between visible and invisible while playback is paused. Every
     * stop call in this class is followed by setting the label VISIBLE, because the timer may stop
     * in its invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one item. The title comes first, then the non-empty album, artist and
     * year in parentheses joined by ", ", then for remote items a space and the uri. Example:
     * title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". An item
     * with no title falls back to its uri. An item with neither passes an empty string into the
     * format.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail is present, so a bare
                // title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items also carry their uri, so the shared text names the stream source
                // after the title and details.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // The listening_to resource is formatted with the built text as its argument.
        return getString(R.string.listening_to, text);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, and the service keeps its current list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the list this screen had, the new one simply
                // replaces it. Otherwise the new list is handed over only if it is the same
                // playlist as the service's, and the service's track position is carried into it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if the item there is the one the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first by equality and then by uri. Example: the service index is -1
                    // but the playing item's uri sits at row 2 of the reloaded list, so 2 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the new list's own current index as
                    // it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's state is copied so the adapter draws the new list as playing,
                // paused or stopped, in step with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list at all, so the new list is installed then
            // as well.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the results of load, expand, save and error requests sent to
     * Radio265006_PlaylistManager. The new list is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It asks whether the service held nothing
                // or held the old version of this list, and only then is the new list pushed to
                // the service below.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from the stored preference first, so a reloaded list follows the
                // user's last choice rather than the mode saved in the file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio265006_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is kept from the list this screen held until now, OFF without one.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshList, so a pending autoplay in
                    // refreshList sees the service already holding the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the list back through the manager with the repeat and shuffle modes
                    // just applied.
                    savePlaylist();

                    // Installs the list in the service again when the service held nothing or the
                    // old version of this list.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded; expand it from the resources.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, but without a save here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio265006_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist stops here even if the manager returned no
                // list.
                hideRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure stops the spinner, and load and save errors leave the
                // screen as it is. A status string that is not a PlaylistStatus name makes valueOf
                // throw.
                String statusValue = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another list or none, so playback of
            // a different list does not drive these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    // On stop the seek bar and time go back to zero, the play button is shown,
                    // blinking ends with the label visible, and the title is blanked.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title that already reads no_track is kept. Any other title is blanked
                        // when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A fresh updateNowPlaying call also restarts the one-second progress polling.
                    case Playing:
                        updateNowPlaying();

                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The title is taken from the service right away, and the buttons show the
                    // playing state while the stream is still preparing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // The adapter is notified after every state change, so the rows redraw against the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position into the time label. The seek bar is
                // moved only when it is already cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                } else {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, new text
                // is blanked unless the current status already reads no_track, matching the
                // Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // A message from the service replaces the track title. A broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds a playlist with path, modes and id but without reading the resource arrays here, and
     * publishes it as the manager's current list. It then starts the manager's EXPAND action with
     * the resource array ids to fill it. The result comes back as PLAYLIST_EXPANDED or ERROR, and
     * the refresh spinner runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265006_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265006/radio_playlist_1041433_437239_265006";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Repeat starts as OFF here, but PlaylistManagerReceiver later copies the repeat mode of
        // the list this screen held.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this activity's class name, the same value onCreate gives the list built from
        // resources.
        expander.id = getClass().getName();

        Radio265006_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265006_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265006_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265006_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265006_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265006_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, this only records the request, and onCreateOptionsMenu
        // starts the spinner later.
        showRefreshAction();
    }

    /**
     * Starts the manager's LOAD action on the saved JSON file, passing maxAgeMs as its max-age
     * extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.LOAD", null, this, Radio265006_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265006_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list must first be published as the
     * manager's current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.SAVE", null, this, Radio265006_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265006_playlist.json");

        Radio265006_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True when a service is known and holds a list equal to this one by isSamePlaylist. It is
     * false when this screen has no list or no service is known.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Caches the time view on first use. A missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Does nothing unless the service plays this list. It writes the title only when the title
     * view is not cached yet, and playTrack forces that by setting it to null. A position of -1
     * shows "0:00". While playing, it schedules progressRunnable one second ahead.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps at most one pending copy of the runnable
                        // on this view, even when updateNowPlaying runs repeatedly.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow the service's playing flag, filtered again by
            // isPlayingThisPlaylist inside updatePlayButtons.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns "radio_event".
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the list's current index, then takes the item from the adapter. If the adapter has no
     * item at that index or no service is known, nothing is started. Otherwise the service gets
     * this list and a PLAY start intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index moves even when nothing can be played, so a later Play button press starts
            // from this row.
            playlist.setCurrentIndex(index);
        }
        // Throws if recyclerView has not been set up, so playTrack may only run after onCreate.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next updateNowPlaying write the new
            // now-playing text.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind, and onServiceConnected refreshes
            // the screen once the bind completes. With a binding, the screen is refreshed now.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Polls the service position once per second while it plays. It reposts on the seek bar if one
     * is cached and on the time label otherwise, and stops reposting when the service is no longer
     * playing. onStop removes pending copies from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int pos;
                // With a seek bar, both the bar and the label are updated. A position of -1 is
                // passed to the bar as -1 and shown as "0:00".
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }

                pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index gives
     * an item, that the item is not a live stream, and for ringtones that the device has
     * telephony. The first failing check shows a toast. If all pass, SetRingtoneService receives
     * the item, the list's folder and the type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A stored preference wins. Without one, the current list's mode is returned, then the
     * service's mode, then SEQUENTIAL. A stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString(PREF_SHUFFLE_MODE, null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request,
     * so onCreateOptionsMenu can start the spinner once the item is created.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the action view and drops any recorded request, so a menu built later does not
     * start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A value of -1 means no color was given. The toolbar theme's text color is then used, or the
     * current themeColor is kept when there is no toolbar theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = themeColor;
        }

        // The accent starts equal to the theme color and is replaced by the toolbar theme's accent
        // when such a theme exists.
        accentColor = this.themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with the theme color. The title
        // and time label get the same color as text.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.themeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.themeColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Null or empty text shows nothing. One Toast is reused, so a new message updates the same
     * toast instead of creating another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, the list and the stored preference. commit writes
     * synchronously. Menu selections pass null, so they show no toast, while the repeat indicator
     * passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same instance, and
     * stores its name. The service itself is told only through its list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updatePlayButtons(boolean startedPlaying) {
        // The pause button shows only when playback started and it is this screen's list. Example:
        // while another screen's list plays, this screen still shows Play.
        boolean isPlaying = startedPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from lookup callbacks, so it clears the pending task and item right away but leaves
     * all dialog work to the handler. A real StreamInfo adds the song title below the item title
     * and a five-line status and listener summary. Otherwise only the item title and description
     * remain.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast;

                    // The comparison is by reference against StreamInfo.empty(), which marks a
                    // lookup that produced nothing.
                    if (info != null && info != StreamInfo.empty()) {
                        // Two separators leave a blank line between the item title and the song
                        // title.
                        String line = System.getProperty("line.separator");
                        String infoTitle = info.getSongTitle();
                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = infoTitle.length() > 0 ? item.title + line + line + infoTitle : item.title;

                        // A non-zero status is shown as online and zero as offline. The other
                        // lines format the listener counts and the bitrate through their string
                        // resources.
                        String statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String userCount = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakCount = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxCount = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        shoutcast = statusString + line;
                        shoutcast += userCount + line;
                        shoutcast += peakCount + line;
                        shoutcast += maxCount + line;
                        shoutcast += bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so values from an earlier file lookup do
                    // not show under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields just set, so they
                    // must all be assigned before this call.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * True for a non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Below Android M the answer is true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is treated as phone-capable. Otherwise PHONE_TYPE_NONE
     * means it is not.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneCapable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneCapable;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the pending request and offers the system write-settings screen for this app. Its
     * result returns to onActivityResult under request code 50. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSoundType = type;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's
                                // entry.
                                Uri uri = Uri.parse("package:com.dalroren.radio.al.alam");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Preferences are shared by name within the app, so every call here reads the same stored
     * shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible) in the activity's own
     * preferences. With a list, it also saves the list's player state name and current index.
     * refreshList scrolls back to the saved row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences editor = getPreferences(MODE_PRIVATE);
            if (editor != null) {
                SharedPreferences.Editor e = editor.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Returns at once without a RecyclerView. It creates the adapter on the first call and
     * otherwise gives the existing adapter the current list. It then scrolls to the saved row and,
     * when a service is known, runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265006));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row defaults to 0, so a first visit starts at the top.
        SharedPreferences editor = getPreferences(MODE_PRIVATE);
        if (editor != null) {
            int index = editor.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play track
        if (playlist != null && audioService != null) {
            boolean playNow;
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameService = playlist.isSamePlaylist(servicePlaylist);
                // Same rule as in onServiceConnected: play when the service is stopped, or when it
                // is paused on a different list.
                playNow = audioService.isStopped() || (audioService.isPaused() && !isSameService);
                if (playNow) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameService = playlist.isSamePlaylist(servicePlaylist);
                playNow = audioService.isStopped() || (audioService.isPaused() && !isSameService);
                if (playNow) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Looked up lazily. onStop drops it, so the next lookup happens against the current views.
     */
    private SeekBar seekBar;

    /**
     * Also serves as a flag: while it is null, updateNowPlaying rewrites the title from the
     * service.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stores the text even when no title view is found, so it is still saved with the instance
     * state.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(nowPlayingText);
    }

    /**
     * Reconciles the cache record of each list item with the files on disk and, when a service is
     * known, with playback, on a background thread. It returns whether any record changed, and
     * onPostExecute then refreshes the adapter. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265006 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist list = owner.playlist;
            if (list != null && owner.audioCacheService != null) {
                // Both network flags are read once per run and apply to every item.
                boolean connected = NetworkState.isDownloadAllowed();
                boolean wifi = NetworkState.isWifi();

                if (owner.audioService != null) {
                    // found is true when the service plays this list. Otherwise AudioItem.empty()
                    // is what each item is compared against.
                    boolean found = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = found ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                        // Checking for cancellation on each item lets cancel(true) in onStop end
                        // the loop between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked cached stays cached only while downloads are
                                // allowed, its file name is non-empty and the file exists. If any
                                // of these fails, the mark is removed.
                                if (cacheItem.cached) {
                                    if (!(connected && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.markCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued items that are downloadable and not live
                                // streams are queued for download again.
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record that still says playing or streaming is set to
                                    // STOPPED unless it is the item the service is playing from
                                    // this list.
                                    if (!found || !isNowPlaying) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (found && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk check runs, and playback states in the
                    // records stay as they are.
                    for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(connected && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.markCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    static private boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this activity through isParentReachable.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only if one exists. onCreate uses its presence when it
        // picks the playlist load age.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. The field is updated
        // too, so onPrepareDialog would use the same value.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int trackInfoScrollY = scrollView.getScrollY();
                    this.trackInfoScrollY = trackInfoScrollY;
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Refresh-action flags are saved, so a recreated screen shows the spinner and the refresh
        // item in the same state.
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before delegating. onPause clears the flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout slot that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a list and report handled only then. Shuffle items always apply but leave
     * handled false, so the result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // No current-track navigation is done here. The item only shows a message.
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

            // Shuffle changes go through setShuffleMode without a toast message.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265006");
                handled = true;
                break;

            // Sends the service's stop action as a start intent. It does nothing when no service
            // is known.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is empty or the no_track string,
            // followed by the uri of a remote current item. Next comes the list's current item
            // through getListeningToText, and last the station name.
            case R.id.share: {
                String details = "";
                // The service is asked even if it plays another list, so sharing from here can
                // describe whatever is playing.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        details = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (details.length() > 0)
                            details += " ";
                        details += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    details = getListeningToText(playlist.getCurrentItem());
                }

                // Empty details fall back to the station name, so the share intent always carries
                // some text.
                if (details.length() == 0) {
                    details = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, details);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        // Items not handled above are passed to the superclass.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the flag off, the share item is removed from the inflated menu instead.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. Its reference is stored for
        // show and hideRefreshAction, and a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            // Clearing the reference makes show and hideRefreshAction only record or clear the
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265006_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        // A status-bar color of -1 leaves the controls' background unchanged. The toolbar color is
        // passed on, where -1 means the theme's text color is used.
        if (statusBarColor != -1) {
            swatchColor = statusBarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyThemeColor(toolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The list is installed in the service first, so the PLAY intent's index refers to
                // this list. The index is the list's current index, or 0 without a list.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();

                        Analytics.logEvent("Radio", "Play", "Radio265006");
                    }
                    break;
                }

                // Pause and stop are sent as start intents with the service's own action strings,
                // and do nothing without a known service.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                // When the service plays this list the service moves to the previous track.
                // Otherwise only the list's index moves and the rows redraw, so the next play
                // starts there.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(playIntent);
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
                    if (isPlayingThisPlaylist()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (this.playlist != null) {
                        // Moves the list's index forward with reason MANUAL, the same way the
                        // previous button moves it back, when the service plays a different list
                        // or none.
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

                // Toggles from the effective mode returned by getShuffleMode, so a stored
                // preference counts even when this list holds another mode.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a list or a repeat mode, the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265006_activity_title);

        // Fills the controls slot with radio_controls. NO_ID keeps the root id from that layout
        // instead of replacing it with the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here. The buttons are cached for updatePlayButtons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this view, because later code uses recyclerView without checks.
        // Fixed size tells the RecyclerView that adapter changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean initShowingTrackInfo = false;
        // Restores the dialog text, status text and refresh-action flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending item means a lookup was in progress, which counts as showing info
            // when the playlist load age is chosen below.
            if (trackInfoItem != null) {
                initShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean playFromNotification = false;
        if (intent != null) {
            // The launch extra is read only on a fresh create, so a rotation does not replay it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh launch that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !playFromNotification;

        // While the manager is already working, no new request is sent. The spinner shows only for
        // an expand in progress, and the answer arrives through the receivers that onStart
        // registers.
        if (Radio265006_PlaylistManager.isBusy(this)) {
            // On a fresh create both flags are taken from Playlist.isExpandable. On recreation the
            // restored values stay.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio265006_track_types, R.array.Radio265006_track_files);
            if (Radio265006_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265006_track_types, R.array.Radio265006_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The load passes a max age of 86,400,000 ms, one day. While track info is or was
                // showing, it passes 0 instead.
                loadPlaylist(initShowingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Playlist cannot be expanded; build it from the resources now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, without the manager.
                expander.path = "Radio265006/radio_playlist_1041433_437239_265006";
                expander = expander.fromResources(this, R.array.Radio265006_track_files, R.array.Radio265006_track_titles, R.array.Radio265006_track_descriptions, R.array.Radio265006_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and the group id
     * selects the action. Groups not listed go to the superclass. Every listed group returns true,
     * and groups that set playNow also log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            boolean playNow = false;
            // Groups 1 to 3 are the ringtone, notification and alarm entries. Each one first needs
            // permission to write system settings, then storage permission in
            // setSoundWithPermission.
            switch (item.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        // Without write-settings permission, the request goes through the system
                        // settings screen and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Share builds text from the selected row, not from the playing item, and shows a
                // toast when the list or the item is missing.
                case 4: {
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String details = getListeningToText(audioItem);
                                if (details.length() == 0) {
                                    details = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, details);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // lookup that fits the item's type.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                case 11: { // Download a pack and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next values keep the play and load
                            // PendingIntents distinct. The PLAY intent carries the index, the list
                            // id, the manager prefix, the title and a pending load of the saved
                            // list, so it can run after the download without this screen.
                            int requestCode = RequestCodes.next();
                            Playlist list = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (list != null)
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", list.id);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265006_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            Intent loadIntent = Radio265006_PlaylistManager.createLoadIntent(this, "Radio265006_playlist.json");
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null PendingIntent means playback cannot be scheduled, so a toast
                            // is shown and the menu reports handled.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                playNow = true;
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // start intent carries the same uri, autoplay flag and
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 17: { // Stop a pack that is already playing
                    if (audioService != null && playlist != null) {
                        // Stop applies only when the row is the current item of this list in the
                        // service. Otherwise the group falls through to the final true.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Resets the stored progress of the row to 0. If the row is playing in the
                // service, playback is stopped first. Without a cache service and with a row that
                // is not current, nothing resets.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            reset = true;
                        } else if (audioCacheService != null) {
                            // A row that is not playing only has its stored progress cleared.
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            reset = true;
                        }

                        // Rows redraw only after a reset, so the cleared progress shows at once.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 12: { // Download a pack
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service queues the download. Otherwise a DOWNLOAD
                            // start intent without autoplay does the same.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Delete works either through the bound cache service or through a DELETE start
                // intent with the item's uri.
                case 19: { // Delete a downloaded pack
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs a bound cache service. Without one the group only
                // returns true.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Both play groups go through playTrack and count as a play for analytics.
                case 14: // Play a pack
                case 15:
                    playNow = true;

                    playTrack(index);

                    break;

                // Pause uses the same condition as stop: the row must be the current item of this
                // list in the service.
                case 16: { // Pause a pack that is already playing
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            if (playNow) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265006");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog is shown first or the
     * permission is requested directly. The sound type (1 to 3) is the request code, so
     * onRequestPermissionsResult knows which sound to set, while the pending fields hold the item
     * index. With the permission, the sound is set at once and the pending request is cleared.
     */
    private void setSoundWithPermission(final int soundType, final int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The dialog runs later, so it reads the request code from
                                        // pendingSoundType, which still equals soundType unless
                                        // the request was cleared meanwhile.
                                        ActivityCompat.requestPermissions(Radio265006.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Maps the type 1, 2 or 3 to the RingtoneManager constant. Other values set nothing,
            // and the pending request is cleared either way.
            switch (soundType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes. A grant sets that sound for
        // pendingItemIndex, and a denial or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings. resultCode is not used, and the grant is
        // checked again with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    // Resumes the stored request, which may still need storage permission before
                    // the sound is set.
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265006");
    }

    /**
     * The group ids used here are the action codes that onContextItemSelected decodes, and the row
     * position becomes the item id. Only valid positions get entries. Track info needs an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String trackTitle = item.title;
                    contextMenu.setHeaderTitle(trackTitle);

                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && isPhoneCapable())
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (canSetNotification)
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (canSetAlarm)
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (canShare) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground.
        saveListState();
        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, the screen reconciles with the manager's last status on return.
     * EXPANDED starts a new expand, and SAVED reloads the file with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad refresh happens only for expandable lists, before the manager status is
            // checked.
            AdManager.refresh();
            PlaylistStatus status = Radio265006_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, then
        // releases what onStart and the session set up: the cache sync task, the audio binding,
        // the three receivers, the blink and progress loops, and the cached views.
        if (playlistExpandable && !Radio265006_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // Each receiver reference is set to null after unregistering, which lets onStart create
        // and register a new one.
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
        blinkTimer.stop();
        // Pending progress runnables are removed from both views it may have been posted on.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropping the cached views makes the next use look them up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner and drops any recorded spinner request.
        hideRefreshAction();
    }

    /**
     * Cancels a running info lookup so its callback does not post dialog work for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Set to null before the superclass runs, so later checks treat the service as unknown.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is held or in flight. onServiceConnected then
        // syncs the list and handles autoplay.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers

        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its reference is null, which pairs with
            // onStop's unregister and reset, so each is registered once per start.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes right away from a service still known from an earlier bind. It does nothing
        // while audioService is null.
        updateNowPlaying();
    }

    /**
     * Runs on every showDialog call. The result dialog shows each of artist, album, year, listener
     * statistics and description with its heading and rule only when the text is non-empty. The
     * progress dialog starts the lookup that fits the item: stream statistics for live streams,
     * AssetInfoTask for assets, RemoteInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The views are filled only while the dialog is flagged as showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        // An empty title is shown as the track_has_no_title string.
                        String newTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleTextView.setText(newTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until after the pending layout, when the new
                                // description has a height, so scrollTo can reach the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // A local copy of the item is captured by the listeners, so they use it even after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri matches the last bad lookup text is not queried
                        // again, and it shows empty info right away.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String badHtml, int code) {
                                    // Only codes -3 and -1 record the page text.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = badHtml;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // The empty marker makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    trackInfoItem = item;
                    // The listener runs off the main thread. It clears the pending lookup at once
                    // and posts the dialog swap to the handler. Artist, album and year come from
                    // the result, and are empty when the result is null.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                        }
                    };
                    // For assets, the path is the list folder plus "/" plus the uri when the
                    // folder is non-empty, and the uri alone otherwise. Example: folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String audioFileUri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String audioFilePath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFileUri : audioFileUri;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(audioFilePath)});
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the lookup and shows the dialog
                            // with empty info.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                        }
                        break;
                    }

                    // Every item that is neither a live stream nor an asset is looked up remotely
                    // by its uri.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                } else {
                    // With no item to look up, the progress dialog is removed on the next handler
                    // turn.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * Runs once per id until removeDialog. The result view is kept in trackInfoView for
     * onPrepareDialog. OK and cancel both clear showingTrackInfo, so a closed dialog is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because AlertDialog.Builder.setView attaches it to
                // the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel)
                        .create();
                return dialog;
            }
            // An indeterminate progress dialog. Its cancel handler stops the running lookup and
            // removes the dialog, so the next show creates a new one.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup task exists. Otherwise the dialog closes
                        // without clearing trackInfoItem.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                };
                dialog.setOnCancelListener(onCancel);
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }
}
