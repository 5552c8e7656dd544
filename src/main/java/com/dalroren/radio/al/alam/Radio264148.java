/*
 * Shows a radio playlist as a list and controls playback through a bound AudioService. The
 * playlist comes from resource arrays, or is loaded, expanded and saved by
 * Radio264148_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver. Each new playlist is matched against the service's copy in
 * updateServicePlaylist and redrawn by refreshPlaylistView. Playback changes flow back through
 * AudioServiceReceiver and the service connection, while syncPlaybackUi, a one-second progress
 * runnable and a blink timer keep the title, time text and play/pause buttons current. Binding and
 * receiver registration happen in onStart and are undone in onStop, and audioService stays null
 * until the first connection.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

public class Radio264148 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    //region Static Variables
    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable returns its isReachable answer
     * for this activity and the "material" key.
     */
    private static ParentChecker helper = new ParentChecker();
    //endregion

    //region Member Variables
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether a stop or a late now-playing text blanks
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null before the first
     * connection, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a refresh does not outlive the visible screen.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
     * by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is captured in onSaveInstanceState, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever a new result is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of the track-info dialog; a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a zero max
     * age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose server reported error codes -1 or -3. A later request for the
     * same URI shows empty stream info without a new fetch. It is volatile, so a write made on any
     * thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It gates loading
     * in onCreate, reloading in onRestart and saving in onStop, and survives recreation through
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that was not opened from a notification. It is cleared after the first
     * auto-play attempt, made by onServiceConnected or refreshPlaylistView, whichever first finds
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, and kept null
     * when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can show it; it also survives recreation through saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is saved so a recreated activity knows the
     * dialog was open, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. The service may hold this same object or its own copy;
     * isPlayingPlaylist compares the two with isSamePlaylist.
     */
    private Playlist playlist;

	private TrackInfoLoader fetchTask;
	private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    /**
     * Passed to StationNames.getName when a share has no track text and needs a fallback.
     */
    int selectedIndex = -1;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. It
     * and pendingItemIndex are reset to -1 once the action runs or is declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, so each message goes through one
     * Toast object.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Marks a bind already requested, so onStart does not request a second one while the
     * connection is pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries both when the row menu
     * is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the row context menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Keeps or removes the share action in the options menu.
     */
    private boolean shareMenuEnabled = true;
    //endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind succeeds: stores the service, syncs the UI and restarts the pause
        // blink, then reconciles playlists. If the service already holds a non-empty playlist,
        // ours is replaced by it only when both are the same playlist; if the service holds none
        // or an empty one, ours is handed over. Either way the service's own auto-play is switched
        // off, and the launch flags below decide whether a track starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference whose get() yields the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            // A service paused on this playlist makes the time text blink, the same as a Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                // Prefer the service's playlist when it is the same as ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's object so rows show the state
                        // the service keeps on it.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service had no tracks, so it takes the shown playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over plain auto-play, which starts at
                // index 0. As in refreshPlaylistView, it plays only if the service is stopped, or
                // paused on another playlist. Both flags are cleared so auto-play happens once per
                // launch.
                boolean playlistChanged = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Example: with autoPlayTrack 2 and the service paused on a different
                    // playlist, track 2 plays; paused on this playlist, nothing starts and only
                    // the flags clear.
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; onStop reads it to decide whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service, then selects the cache file and requests a load, in that
            // order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264148_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Also drops fetchTask along with the bound flag.
            cacheBound = false;
            fetchTask = null;
        }
    };
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
     * means none. It takes precedence over plain auto-play, which starts at index 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink tick applies; flipped after each tick so the time text alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the time text. It starts while the service is paused on this
     * playlist, and stops on Stopped, Preparing and Playing broadcasts, which also make the text
     * visible again, and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position and re-posts itself one second later while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00". It
     * posts on the seek bar when one exists, otherwise on the time text; onStop removes it from
     * both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    //region Listeners
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; otherwise the row plays and a Radio/Play analytics event
        // is logged.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264148");
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row index and its group id selects
     * what onContextItemSelected runs: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. A missing playlist or an invalid index leaves the menu empty, and track info
     * appears only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            int contextGroupId = 6;
            menu.add(contextGroupId, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int groupId = 1;
        // Ringtone is offered only when hasCellularPhone is true, that is, when no
        // TelephonyManager exists or its phone type is not NONE.
        if (ringtoneEnabled && hasCellularPhone())
            menu.add(groupId, index, Menu.NONE, R.string.audio_context_menu_ringtone);

        groupId = 2;
        if (notificationEnabled)
            menu.add(groupId, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

        groupId = 3;
        if (alarmEnabled)
            menu.add(groupId, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        groupId = 4;
        if (shareEnabled)
            menu.add(groupId, index, Menu.NONE, R.string.audio_context_menu_share);
    }
    //endregion

    // Share text for a track
    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts only, appends the URI for
        // remote items, and uses the URI alone when there is no title. Example: title "Song",
        // artist "A", no album, year "1999" gives "Song (A, 1999)"; with none of the three it is
        // just "Song". The result is wrapped in the listening_to string, so a null item still
        // yields that string with an empty argument.
        String output = "";
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum)
                            builder.append(", ").append(album);
                        if (haveYear)
                            builder.append(", ").append(year);
                    }
                    else if (haveAlbum) {
                        builder.append(album);
                        if (haveYear)
                            builder.append(", ").append(year);
                    }
                    else if (haveYear)
                        builder.append(year);
                    builder.append(")");
                    shareText = builder.toString();
                }
                else
                    shareText = title;
                // Remote items get a space and their URI after the text, so a shared message
                // points at the stream.
                if (item.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    shareText = item.uri;
            }
        }
        output = getString(R.string.listening_to, shareText);
        return output;
    }

    /**
     * Runs the action for code 1, 2 or 3 once external storage write permission is held. The code
     * and index are stored first because a request completes later in onRequestPermissionsResult,
     * which reads pendingItemIndex. With permission already granted the action runs at once and
     * the pending values are cleared; codes other than 1 to 3 do nothing.
     */
    private void runWithStoragePermission(int code, int itemIndex) {
        pendingPermissionCode = code;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the request waits for the user's OK in a
            // confirm dialog; otherwise it is sent directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code doubles as the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio264148.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the explanation drops the
                                        // pending action.
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Radio264148.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            // Permission has already been granted
            switch (code) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to grant system write-settings access before a ringtone-type action. OK opens
     * the system settings screen for this package with request code 50; onActivityResult then
     * rechecks canWriteSettings and, if granted, continues into runWithStoragePermission with the
     * stored code and index.
     */
    private void requestWriteSettingsPermission(int code, int itemIndex) {
        pendingPermissionCode = code;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the max-age extra. The reply is handled by PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist. onCreate
     * passes 0 while track info is pending and DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.action.LOAD", null, this,
                Radio264148_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264148_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields from a stream's metadata and shows dialog 2. The pending task
     * and item are cleared at once so a later save or cancel no longer sees a fetch in progress.
     * The dialog work is posted to the handler so it runs on the main thread whichever thread the
     * listener called from.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without metadata only the item title is shown, and the stream section is
                    // hidden by leaving its text empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline according to whether status is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden;
                    // the description comes from the playlist item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog's
                    // views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    //region Core Classes
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old one; the service gets the new list below only when it holds none or
                // its playlist reports isSamePlaylist with the old one.
                boolean playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat keeps the mode of the playlist being replaced, OFF if none. Shuffle comes
                // from getShuffleMode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The field is replaced first because updateServicePlaylist compares against
                    // it; then the list is redrawn and the new playlist saved.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the UI is resynced and, if the service is paused on this
                    // playlist, the time text blinks.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without the save, since expandPlaylist already
                // passes the save-after-expanding flag; the refresh progress is hidden even when
                // no playlist came back.
                boolean playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }

            else if ("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }

            else if ("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; Enum.valueOf throws
                // IllegalArgumentException for non-null text that names no constant. Only
                // ERROR_EXPANDING acts, by ending the refresh progress.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Turns AudioService broadcasts into UI updates. Each broadcast is ignored unless the service
     * holds this screen's playlist, so events from another playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it shows the no_track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already counts as playing for the buttons, so pause shows
                        // before playback starts.
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // syncPlaybackUi restarts the one-second progress loop, which ends by
                        // itself whenever playback stops.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn so each row reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a non-empty text arriving while the
                // service is stopped is blanked unless no_track is already shown.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    //endregion

    //region Helper Methods
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its current track. When the
        // service's playlist does not match the shown one but is the same playlist as the new one,
        // the current index is carried over. A service on an unrelated playlist keeps it and the
        // method returns early. The service's player state is copied onto the new list before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first with indexOf,
                    // then by URI. Example: service index -1; if indexOf returns -1 and indexOfUri
                    // returns 6, the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     * The title is written only while trackTitleView is null, which holds before the first lookup
     * and after playTrack or onStop reset it; later titles arrive through NOW_PLAYING_TEXT_CHANGED
     * broadcasts.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the progress loop after 1000 ms. A pending tick is removed first, so
                // calling this twice while playing still runs one loop.
                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty text is ignored; one Toast is created lazily and reused with each new text.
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
     * The time view is looked up lazily, so a call made after onStop dropped references, or before
     * the view existed, still finds it once it is there.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces
     * its colour, and colours the title and time text. Color.WHITE means taking the primary colour
     * of the toolbar_theme style; if that attribute resolves to 0, themeColor keeps its previous
     * value. The accent colour is read from the same theme with themeColor as the second argument.
     */
    private void applyThemeColor(int theme) {
        if (theme == Color.WHITE) {
            // White means to use the style's default color
            int attr = R.attr.toolbar_theme;
            int value = 0;
            value = ThemeUtils.getThemeResId(this, attr);
            if (value != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, value));
            }
        }
        else {
            themeColor = theme;
        }
        themeAccentColor = themeColor;
        int attr = R.attr.toolbar_theme;
        int value = 0;
        value = ThemeUtils.getThemeResId(this, attr);
        if (value != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, value), themeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(themeColor);
        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and,
     * for ringtones only, telephony; each failure shows a toast and returns. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type. Example: an alarm
     * sound on a device without telephony is accepted, a ringtone there is refused.
     */
    private void setRingtone(int itemIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Makes index current on the shown playlist, then asks the service to play it. The item comes
     * from the adapter, so with no adapter item or no service nothing starts even though the index
     * moved. The service gets this playlist with auto-play off, then a play intent with the index;
     * trackTitleView is cleared so the next sync rewrites the title. An unbound service is bound
     * with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Type names for toasts; only the three RingtoneManager types are accepted, and any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An expander-built
     * playlist with this path, source, modes and id is set as the manager's current one first; the
     * EXPAND intent then carries the resource ids for files, titles, descriptions and types, the
     * JSON file name and the save-after-expanding flag. The refresh progress starts here and ends
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264148_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path =
                "Radio264148/radio_playlist_1041433_437239_264148";
        // Shuffle comes from getShuffleMode while repeat starts OFF; the receiver later puts back
        // the repeat mode of the playlist being replaced.
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264148_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264148_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264148_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264148_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264148_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264148_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the adapter on first use and swaps its playlist afterwards, scrolls to the saved list
     * position, 0 if none was saved, then runs launch auto-play once both playlist and service
     * exist. If either is missing the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264148));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence, and both it and autoPlayPending are cleared after
            // one attempt; with neither flag set the method returns without touching them.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistChanged = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat live in this named file. The list position uses getPreferences, which is
     * kept per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the shown playlist's mode, then the service's, then
     * SEQUENTIAL. setPlaylistMode writes that key, so after the first toggle the saved choice
     * applies to every playlist built later.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index to
     * per-activity preferences; refreshPlaylistView reads listIndex back. When no row is fully
     * visible the index is -1 and 0 is saved instead. commit writes before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows, and the other button is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean useStack = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (useStack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (useStack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reports whether the service holds this screen's playlist; the playback state is not checked,
     * so a paused or stopped service on it counts.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True when html is non-null and differs from lastBadHtml; the callers pass an item URI.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The shown playlist is set as the manager's current one before SAVE starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.action.SAVE", null, this,
                Radio264148_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264148_playlist.json");
        Radio264148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android 6.0 apps could write system settings without this grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE yields false.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhone = false;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                default:
                    hasPhone = true;
                    break;
            }
        }
        return hasPhone;
    }

    /**
     * If the menu does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Applies the shuffle mode to both the shown playlist and the service's, which may be separate
     * objects, and saves it under PLAYLIST_MODE for getShuffleMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat goes to the service through setRepeatMode rather than onto its playlist, then onto
     * the shown playlist and into the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and an action is pending, the storage permission step follows; otherwise
     * the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1)
                    runWithStoragePermission(pendingPermissionCode, pendingItemIndex);
            }
            else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist. Prev and next go through the service only when
     * it holds this playlist; otherwise they move the current index locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                // call when play button is clicked
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264148");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step; a playlist without a mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The item id is the row index set when the menu was built, and -1 goes to the superclass.
     * Each group case either returns true itself or breaks to the final return true, so a
     * recognized group is reported handled even when its action was skipped; only unrecognized
     * groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // "Set Ringtone"
                if (ringtoneEnabled) {
                    // Ringtone-type actions first need write-settings access, then storage
                    // permission; each step carries the group's code and the row index forward.
                    if (canWriteSettings())
                        runWithStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:
                // "Set Notification Sound"
                if (notificationEnabled) {
                    if (canWriteSettings())
                        runWithStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:
                // "Set Alarm Sound"
                if (alarmEnabled) {
                    if (canWriteSettings())
                        runWithStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            case 4:
                // "Share"
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildShareText wraps its text in listening_to, so the station-name
                            // fallback below applies only if that yields an empty string.
                            String text = buildShareText(audioItem);

                            String titles = "";
                            if (text.length() == 0) {
                                titles = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                                text = titles;
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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

            case 6:
                // "Track Info"
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Shows the progress dialog; onPrepareDialog for id 3 reads trackInfoItem
                        // and starts the fetch.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        boolean success = false;
                        // Two request codes are drawn, this one for the play PendingIntent and a
                        // separate one for the load PendingIntent, so the two are kept as distinct
                        // PendingIntents.
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries what AudioService needs to play this row after
                        // the download: track index, player type, playlist id, the manager's
                        // action prefix, the title and a PendingIntent that reloads the saved
                        // playlist.
                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264148_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

                        Intent loadIntent = Radio264148_PlaylistManager.createLoadIntent(this, "Radio264148_playlist.json");
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound it downloads directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the cache service.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else {
                                intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            success = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (success) {
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264148");
                        }
                        return true;
                    }
                }
                break;

            case 12:
                // "Download in Background"
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without playback: directly when bound, otherwise
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one it falls through to the
                // final return.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264148");
                break;

            case 16: {
                // "Pause"
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently on within this
                    // playlist.
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (match && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                // "Stop"
                if (audioService != null && playlist != null) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (match && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    // The row's cache progress is reset to 0; if it is the current row, playback
                    // stops first. Without a cache service a non-current row is left as is.
                    boolean refreshed = false;
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (match && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        refreshed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        refreshed = true;
                    }
                    if (refreshed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                // "Remove from Cache"
                if (playlist != null) {
                    // Deletes the cache entry directly when bound, otherwise through a DELETE
                    // intent to the cache service.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls, list and playlist. Saved-state keys mirror onSaveInstanceState. Launch
     * auto-play is armed only on a fresh start, and plain auto-play is skipped when opened from a
     * notification. If the manager is not loading, an expandable playlist is loaded while a fixed
     * one is built directly from resources; if it is loading, the refresh progress resumes when it
     * is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264148_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated view keep its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up after the stub is inflated, so views from the inflated layout can
        // be found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Set size property for performance
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshHtml = false;
        if (savedInstanceState != null) {
            // Track info that was shown or pending before recreation sets refreshHtml, which makes
            // the load below use a zero max age.
            refreshHtml = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshHtml;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                refreshHtml = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = (intent != null) && intent.getBooleanExtra("fromNotification", false);
        if (intent != null)
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        if (!Radio264148_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264148_track_types,
                    R.array.Radio264148_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after rotating with the track-info dialog open, maxAge is 0; on a
                // normal launch it is 86,400,000 ms.
                long maxAge = ((showingTrackInfo || refreshHtml)) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Radio264148/radio_playlist_1041433_437239_264148";
                // fromResources receives the files, titles, descriptions and types arrays, the
                // same four that expandPlaylist sends to the manager.
                expander = expander.fromResources(this, R.array.Radio264148_track_files,
                        R.array.Radio264148_track_titles,
                        R.array.Radio264148_track_descriptions,
                        R.array.Radio264148_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch during a load, expandability is recomputed; after recreation the
            // restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264148_track_types,
                        R.array.Radio264148_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264148_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // White selects the style's default colour in applyThemeColor.
        applyThemeColor(Color.WHITE); // Apply style's default color
    }

    /**
     * Dialog 2 shows track info from a freshly inflated layout kept in trackInfoView; OK or cancel
     * clears showingTrackInfo so it is not treated as open after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
     * next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed; refresh stays only when
     * needRefreshAction, and a remembered progress request is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service and item references; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back when the new playlist arrives.
                saveListState();
                expandPlaylist();
                // call when options item is selected
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264148");
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder
                // and adding the URI for remote items; without a service track it uses the
                // playlist's current item, and an empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildShareText(audioItem);
                }
                String titles = "";
                if (text.length() == 0) {
                    titles = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                    text = titles;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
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

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        if (handled)
            return true;
        return false;
    }

    //region Lifecycle Methods
    @Override
    protected void onPause() {
        // Saves the list position each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the track-info fields into the views; for dialog 3, starts the fetch
     * whose result fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section follows one rule: non-empty text shows its heading, divider line and
            // text, while null or empty text hides all three.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; before
                        // layout there is no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Copied to a final local so the listeners keep the item after trackInfoItem is
            // cleared.
            final AudioItem localitem = trackInfoItem;
            if (localitem != null) {
                // Live streams are queried for stream metadata; other items use an asset or remote
                // info task.
                if (localitem.type.isLiveStream()) {
                    /* shoutcast */
                    if (isDifferentFromLastHtml(localitem.uri)) {
                        trackInfoItem = localitem;
                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(localitem, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 mean the server has no info for it.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        };
                        // The task is stored so the dialog's cancel and onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(localitem.uri);
                    }
                    else {
                        /* duplicate data, display empty track info */
                        showTrackInfo(localitem, StreamInfo.empty());
                    }
                } else {
                    /* asset or remote file */
                    trackInfoItem = localitem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Clears the pending state, posts removal of the progress dialog,
                            // fills the fields and posts dialog 2, so dialog changes run on the
                            // main thread.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            // Without trackInfo the title falls back to the item title and the
                            // description stays empty, which hides that section.
                            trackInfoTitle = trackInfo != null && trackInfo.title != null ? trackInfo.title : localitem.title;
                            String info = "";
                            if (trackInfo != null) {
                                // The description becomes the item's description, a blank line,
                                // then four lines: duration, sample rate, bit rate and channel
                                // count.
                                info = localitem.description;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            if (trackInfo != null) {
                                String separator = System.getProperty("line.separator");
                                // Example: a duration of 185000 ms shows as 3:05.
                                info = info + separator +
                                        separator +
                                        getString(R.string.media_info_duration,
                                                TimeFormatter.format(trackInfo.duration)) +
                                        separator +
                                        getString(R.string.media_info_sample_rate,
                                                trackInfo.sampleRate) +
                                        separator +
                                        getString(R.string.media_info_bit_rate,
                                                trackInfo.bitRate) +
                                        separator +
                                        getString(R.string.media_info_channel_count,
                                                trackInfo.channelCount);
                            }
                            trackInfoDescription = info;
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (localitem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths get the playlist folder as a prefix when one is set,
                            // e.g. folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            String filename = localitem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            assetInfoTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {
                            // A missing asset ends the fetch: pending state is cleared and the
                            // progress dialog is replaced by an error toast naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String text = "";
                                        if (localitem != null)
                                            text = getString(R.string.error_getting_track_info_with_title,
                                                    localitem.title);
                                        else
                                            text = getString(R.string.error_getting_track_info);
                                        Toast.makeText(Radio264148.this, text, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(localitem.uri);
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio264148.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from runWithStoragePermission, and a grant runs setRingtone with the
     * stored index; a denial does nothing and other codes go to the superclass. The pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // "Set Ringtone"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // "Set Notification Sound"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // "Set Alarm Sound"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last status decides: EXPANDED re-expands, SAVED
        // reloads the file with a one-day max age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        // Set when the system retains state across a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise it is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless a bind exists or is pending, registers the three local receivers,
     * then syncs the UI with whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver from being registered twice; onStop unregisters each
        // one and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters the three receivers and stops the blink and the progress loop. Cached
     * views are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio264148_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        blinker.stop();
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A white title colour leaves the controls' background unchanged; the body colour is then
     * applied, with white meaning the style's default.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != Color.WHITE) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Cache Manager
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads playlist, services and the list
         * through it.
         */
        Radio264148 activity;

        /**
         * Reconciles the cache service's records with files on disk and with playback. For each
         * playlist item the cache knows, a cached entry stays cached only on Wi-Fi with a
         * non-empty file name whose path exists, otherwise its cached flag is cleared; a
         * DOWNLOADED entry becomes cached under the same test or is reset to NONE. The result is
         * true when a record was changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                }
            }
            else {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                // With a service, queued items are queued again when downloads are allowed,
                // PLAYING or STREAMING records on other items become STOPPED, and the current
                // item's record follows the service: STREAMING or PLAYING while playing, PAUSED
                // when paused, untouched otherwise.
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (match) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each item so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.cached) {

                                /* make sure the cached file is still there */
                                boolean verifySuccess = true;
                                if (onWifi) {
                                    String cachedFileName = item.fileName;
                                    if (activity.audioCacheService != null) {
                                        if (cachedFileName == null || cachedFileName.length() == 0)
                                            verifySuccess = false;
                                        else {
                                            String pathname = activity.audioCacheService.getFilePath(cachedFileName);
                                            File file = new File(pathname);
                                            if (!file.exists())
                                                verifySuccess = false;
                                        }
                                    }
                                }
                                else
                                    verifySuccess = false;
                                if (!verifySuccess) {
                                    // It's not really cached after all...
                                    activity.audioCacheService.markCached(url, false);
                                    result = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verifySuccess = true;
                                if (onWifi) {
                                    String cachedFileName = item.fileName;
                                    if (activity.audioCacheService != null) {
                                        if (cachedFileName == null || cachedFileName.length() == 0)
                                            verifySuccess = false;
                                        else {
                                            String pathname = activity.audioCacheService.getFilePath(cachedFileName);
                                            File file = new File(pathname);
                                            if (!file.exists())
                                                verifySuccess = false;
                                        }
                                    }
                                }
                                else
                                    verifySuccess = false;
                                if (verifySuccess)
                                    activity.audioCacheService.markCached(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(
url, CacheItem.CacheState.NONE);
                                result = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!match || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(
url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Example: the service is paused on this playlist's third item; that
                        // item's record becomes PAUSED and result turns true.
                        if (match && isCurrentItem) {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                state = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            activity.audioCacheService.setItemStatus(
url, state);
                            result = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, with the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.cached) {

                                /* make sure the cached file is still there */
                                boolean verifySuccess = true;
                                if (onWifi) {
                                    String cachedFileName = item.fileName;
                                    if (activity.audioCacheService != null) {
                                        if (cachedFileName == null || cachedFileName.length() == 0)
                                            verifySuccess = false;
                                        else {
                                            String pathname =
                                                    activity.audioCacheService.getFilePath(cachedFileName);
                                            File file = new File(pathname);
                                            if (!file.exists())
                                                verifySuccess = false;
                                        }
                                    }
                                }
                                else
                                    verifySuccess = false;
                                if (!verifySuccess) {
                                    // It's not really cached after all...
                                    activity.audioCacheService.markCached(url, false);
                                    result = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verifySuccess = true;
                                if (onWifi) {
                                    String cachedFileName = item.fileName;
                                    if (activity.audioCacheService != null) {
                                        if (cachedFileName == null || cachedFileName.length() == 0)
                                            verifySuccess = false;
                                        else {
                                            String pathname = activity.audioCacheService.getFilePath(cachedFileName);
                                            File file = new File(pathname);
                                            if (!file.exists())
                                                verifySuccess = false;
                                        }
                                    }
                                }
                                else
                                    verifySuccess = false;
                                if (verifySuccess)
                                    activity.audioCacheService.markCached(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(
url, CacheItem.CacheState.NONE);
                                result = true;
                            }
                        }
                    }
                }
            }
            return (Boolean)result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the list only when a record changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    //endregion
}
