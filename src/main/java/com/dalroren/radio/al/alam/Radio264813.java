/*
 * Runs a radio station screen that builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, next and
 * previous. Playlist loading goes through Radio264813_PlaylistManager: onCreate and onRestart send
 * LOAD or EXPAND intents, and PlaylistManagerReceiver adopts the result, merges it with the
 * service's playlist and saves it. AudioServiceReceiver turns local broadcasts into updates of the
 * buttons, title, elapsed time and blinking. Context-menu actions set sounds, share, fetch track
 * info through managed dialogs 3 and 2, and drive the download cache. onStart binds the service
 * and registers the receivers; onStop saves, unbinds and unregisters.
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

public class Radio264813 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One ParentChecker is shared by all instances of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate. Every receiver registration and unregistration here goes through it, so the
     * receivers only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Stays -1 in this class. It is passed to StationNames.getName to build the fallback share
     * text when no track text is available.
     */
    int stationId = -1;
    /**
     * A context-menu sound action that is waiting on a permission: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the track position. Both are -1 when nothing is pending. Each
     * path that finishes or abandons the request resets both, and onActivityResult only resumes
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It is set to the resource-built list in onCreate, to the
     * manager's result in PlaylistManagerReceiver, or to the service's own object in
     * onServiceConnected when isSamePlaylist reports they are the same. It is null until one of
     * those runs, and most methods check for that.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks a bindService call in flight, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the track resources describe a playlist that the manager must expand or load from
     * file. It decides whether onRestart reloads and whether onStop saves the file, and it is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * autoPlayTrack is the AutoPlayTrack intent extra on a fresh create, otherwise -1.
     * autoPlayPending is true on a fresh create that did not come from a notification. Whichever
     * is set starts playback once both a playlist and the service exist, with autoPlayTrack taking
     * precedence over track 0, and both are then cleared.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Gates for the context-menu sound and share entries. With the values set here, only Track
     * info and Share are offered, and onContextItemSelected checks the same flag again before it
     * acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * needRefresh keeps the refresh action in the options menu. refreshAnimating remembers a
     * request to animate that action made before the menu item existed; onCreateOptionsMenu
     * replays the request. Both are saved and restored across recreation.
     */
    private boolean needRefresh;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation, and it is
     * compared against the no_track string when the service stops or sends new text.
     */
    private String statusText;
    /**
     * trackInfoTask is the running track-info lookup; the progress dialog's cancel and onDestroy
     * cancel it. pendingInfoItem is the item whose info is being fetched. It is saved in the
     * instance state so the lookup can start again after recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingInfoItem;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while dialog 2 is up. It is saved in onSaveInstanceState together
     * with the trackInfo strings and the scroll offset, so the dialog reopens with the same text
     * and position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose info lookup failed with code -3 or -1. Such a stream is
     * then shown with empty metadata instead of being queried again. It is saved under the
     * LastBad7Html key. It is volatile so that a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistSyncTask syncTask;
    private TrackInfoLoader cacheHelper;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null checks
     * keep each receiver registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The service instance taken from the binder in onServiceConnected and cleared in onDestroy.
     * It is null before the first connection, so its uses check it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When audioCacheService is null, the download and delete actions fall
     * back to intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Handles a row tap from AudioListAdapter. A negative position means no row and is ignored;
     * any other position starts that track through playTrack and logs a Play event.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        // Post to analytics.
        Analytics.logEvent("Radio", "Play", "Radio264813");
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id as the action (6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id,
     * which onContextItemSelected reads back. Nothing is added when there is no playlist or the
     * position lies outside it.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; hasTelephony is false only when the
            // device reports PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Gets the display name of the specified ringtone type.
     * @param soundType The ringtone type.
     * @return The display name.
     * @throws IllegalArgumentException An invalid ringtone type has been specified.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types above have names. Callers in this class pass
            // only those, chosen from menu groups 1 to 3 or from the matching permission request
            // codes.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Builds the share text for the specified item.
     * @param item The audio item.
     * @return The share text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The details in parentheses join whichever of artist, album and year are
                // non-empty, separated by commas. For example, title Song with artist A, no album
                // and year 1999 gives Song (A, 1999); album B and year 1999 alone give Song (B,
                // 1999); a year alone gives Song (1999). With no details the title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri appended after the title, while local
                // items keep only the title. With no title, the uri alone is used; with neither,
                // the text is empty.
                text = item.isRemote() ?
                        ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        // The result always passes through the listening_to format string, so callers get that
        // format even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a sound for a specified track with the audio asset file system permission required.
     * @param groupId The menu group ID.
     * @param trackIndex The track index.
     */
    private void setSoundWithPermission(int groupId, int trackIndex) {
        // Records the request first, because the dialog and permission callbacks arrive later and
        // need to know which sound and which track to set.
        pendingRequestCode = groupId;
        pendingTrackIndex = trackIndex;

        // Writing the sound needs external storage write access. When access is missing, the group
        // id doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3
        // back to ringtone, notification and alarm.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first.
            // OK requests the permission; Cancel or dismissing the dialog clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission.
                                        ActivityCompat.requestPermissions(Radio264813.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        // Clear pending context menu action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending context menu action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
        } else {
            // Permission is already held, so the sound is set at once and the pending action is
            // cleared here, since no callback will follow.
            switch (groupId) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending context menu action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets a sound for a specified track.
     * @param trackIndex The track index.
     * @param soundType The sound type.
     */
    private void setSound(int trackIndex, int soundType) {
        // Refusals are reported by toast, checked in this order: no mounted external storage, no
        // playlist, no item at trackIndex, a live stream (which cannot become a sound), and a
        // ringtone on a device without telephony. Otherwise the work goes to SetRingtoneService
        // with the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() &&
                            (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Prepare an intent to set ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                soundType);

                        // Start the IntentService.
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes a live-stream info lookup. The task fields are cleared at once. The dialog swap is
     * posted to handler, which was created with the activity and so runs on the main thread; it
     * closes progress dialog 3, fills the fields, resets the scroll and opens dialog 2.
     */
    private void showStreamTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields for a stream. With real metadata, the title is the item title, a
     * blank line, then the current song title. The shoutcast text lists, one per line: online or
     * offline (a non-zero status is online), current and unique listeners, peak, maximum and
     * bitrate. With null or StreamInfo.empty(), only the item title is kept. Artist, album and
     * year are blanked so dialog 2 hides those rows; the description always comes from the item.
     */
    private void applyStreamTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     * cancelListener covers dismissal by back or by touching outside, which presses no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is not bound, or when the name is null or empty. Otherwise it
     * checks that a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for a non-null URL that differs from the last one whose stream-info lookup failed.
     * While lastBadHtml is null, every non-null URL passes.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        // No Toolbar overlay.
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264813_activity_title);
    }

    /**
     * The class names of the parent screens come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the playlist manager service to build the playlist from the track resource arrays.
     * Before the EXPAND intent starts, an expander is set as the manager's current playlist,
     * carrying this screen's path, the current shuffle mode, repeat OFF and the class name as its
     * id. The manager is asked to save the result to Radio264813_playlist.json.
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts and stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264813_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264813/radio_playlist_1041433_437239_264813";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264813_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264813_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264813_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264813_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264813_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264813_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds playlist to the list. It creates the adapter on first use and only swaps the adapter's
     * playlist afterwards, then scrolls to the position savePlaylistPosition stored, 0 when none
     * is stored. Without a RecyclerView nothing happens.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // Create a new adapter and bind it to the list view.
        AudioListAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio264813);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        // Autoplay waits here until both a playlist and the service exist. It starts only when the
        // service is stopped, or paused on another playlist, so audio that is playing, or this
        // playlist paused, is left alone. A requested track wins over the default of track 0; when
        // neither is pending, the method returns.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingPlaylist))
                        playTrack(0);
                } else
                    return;

                // The default autoplay is cleared once it has been considered, whether or not it
                // started; autoPlayTrack was already cleared above.
                autoPlayPending = false;
            }
        }
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity's own preferences, which hold the list position.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE name wins. It is written from mode.name() in setShuffleMode, so
     * valueOf reads it back. Without a saved name, the order is the playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible
     * (NO_POSITION), for refreshPlaylistView to scroll back to. With a playlist, it also stores
     * the player state name and the current index. commit writes synchronously, so the values are
     * stored before onPause returns or before a refresh starts.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION)
                lastIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist
                                .playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist object, which may be
     * a different object, then persists it so that getPlaylistMode and later playlist builds pick
     * it up. A null or empty message shows no toast; the options-menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the playlist field
     * is set directly, and REPEAT_MODE is persisted. The repeat cycle in onClick reads the
     * playlist's mode back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. Callers have already stored the new list in playlist, so the matches check
     * compares the service's list against the new one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the new one but isSamePlaylist says they
                // are the same playlist, the current track is carried over. A different playlist
                // returns here, which leaves the service's list in place.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the item the service is playing in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when the service is bound and its playlist is this screen's, per isSamePlaylist. Most
     * UI updates depend on it, and AudioServiceReceiver returns early without it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons, but only while the service plays
     * this playlist. The elapsed time shows 0:00 when the service reports -1 or has no track. The
     * title is written only while trackTitleView is unset; playTrack and onStop clear that view,
     * so the next call sets the title afresh.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentTime = audioService.getPosition();
                if (currentTime != -1)
                    setCurrentTime(TimeFormatter.format(currentTime));
                else
                    setCurrentTime("0:00");

                // While playing, one progressUpdater chain runs on the time view every 1000 ms.
                // Removing the callback first keeps each call from stacking a second chain.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writing system settings needs explicit user consent only from API 23 (M); on older devices
     * this reports true.
     */
    private boolean canWriteSettings() {
        // We should be able to write settings.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Stores the pending action. After OK, it opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult resumes the action if
     * access was granted. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int groupId, int trackIndex) {
        pendingRequestCode = groupId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Clear pending context menu action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending context menu action.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; access is
     * checked again with canWriteSettings, and when it is granted, the stored action goes on to
     * the storage-permission step. Other codes go only to the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode,
                                              Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    // Clear pending context menu action.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return true;
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setSoundWithPermission. A granted first
     * result sets the sound for the stored track. An empty result array, as from an interrupted
     * request, or a denial sets nothing. The pending action is cleared afterwards in every case,
     * after setSound has already read pendingTrackIndex.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending context menu action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play first hands the screen's playlist to the service, then starts the play
                    // action at the playlist's current index, or at 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        // Post to analytics.
                        Analytics.logEvent("Radio", "Play", "Radio264813");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the playlist's own cursor and redraw the rows, so the next play
                // starts from the new position.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent playIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    break;

                // The shuffle toggle reads the stored mode from getPlaylistMode rather than the
                // playlist field, so the persisted preference and the toggle stay in step.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;

                // Repeat cycles from OFF (also used when there is no playlist or no mode) to
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the menu group set in onCreateItemContextMenu, with the item id as the track
     * position. Items with id -1 and unknown groups go to the superclass. Groups that reach the
     * final break without acting still return true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show track info.
            if (playlist != null) {
                // Track info stores the item and opens progress dialog 3; onPrepareDialog then
                // starts the lookup for pendingInfoItem.
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound groups first need write-settings access (API 23 and up), then storage
            // permission inside setSoundWithPermission. The flag check repeats the one made when
            // the menu was built.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Share sends the item's listening_to text as plain text. The station-name
                    // text replaces it only when that text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            String msg = text.length() == 0 ?
                                    getString(R.string.listening_to,
                                            StationNames.getName(this, stationId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play the item when ready.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Builds the play request up front: an AudioService PLAY intent with the
                        // track, player type 3, the playlist id, the manager's action prefix, the
                        // title, and a PendingIntent that reloads Radio264813_playlist.json.
                        // Wrapped in its own PendingIntent, this request goes to the cache
                        // service's download call, or into a DOWNLOAD intent as AUTOPLAY_INTENT
                        // when that service is not bound. Each PendingIntent gets its own request
                        // code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264813_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        Intent loadIntent = Radio264813_PlaylistManager.createLoadIntent(this,
                                "Radio264813_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }

                            // Post to analytics.
                            Analytics.logEvent("Radio", "Play", "Radio264813");
                            return true;
                        }
                        // A null PendingIntent leaves nothing to autoplay. The failure is toasted
                        // and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                selectedItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. Without it, this case reaches the
                // final return true without acting.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15:
                playTrack(itemId);

                // Post to analytics.
                Analytics.logEvent("Radio", "Play", "Radio264813");
                return true;

            case 16:
                // Pause (group 16) and stop (group 17) act only on the current track of the
                // playlist the service is playing, and they turn off autoplay first.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Group 18 resets a track. On the service's current track it stops playback. In
                // both cases the cache progress for the URI goes back to 0 when the cache service
                // is bound. Rows are redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion goes to the bound cache service, or through a DELETE intent
                        // when that service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text shown instead of
     * queuing another toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls bar background unchanged. primaryColor is passed
     * on, where -1 means take the color from the theme.
     */
    @Override protected void onToolbarSwatchReady(int toolbarColor,
                                                  int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(primaryColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * With -1, the primary color becomes the text color of the toolbar_theme style; if that
     * attribute is unset (resource id 0), the field keeps its previous value. secondaryColor
     * starts as the primary and is replaced by ThemeUtils.getAccentColor when toolbar_theme is
     * set. The primary color then tints the play, pause and stop icons and colors the title and
     * time texts.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int primaryColorIndex = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (primaryColorIndex != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        primaryColorIndex));
                this.primaryColor = primaryColor;
            }
        } else
            this.primaryColor = primaryColor;
        secondaryColor = this.primaryColor;
        int primaryColorIndex = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (primaryColorIndex != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, primaryColorIndex), this.primaryColor);
        }

        ImageView playImage = (ImageView)
                findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)
                findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)
                findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView)
                findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView stopImage = (ImageView)
                findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run flips the time view between visible and invisible. The timer starts when playback
     * is paused on this playlist; Playing, Preparing and Stopped stop it and force the view
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean visible = false;

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(visible ?
                        View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the main thread. The track-info callbacks use it
     * before they touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // ServiceBinder exposes the service through serviceReference; the cast assumes the
            // bound service is AudioService.
            audioService = (AudioService) ((ServiceBinder)
                    binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service that is already paused on this playlist makes the time blink right away.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Playlist handoff. An empty service gets this screen's list with autoplay off. A
            // service that already holds the same playlist keeps its own object, and the screen
            // and adapter adopt that object, so both share one current index and state. A
            // different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serverPlaylist = audioService.getPlaylist();
                if ((serverPlaylist == null) || (serverPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serverPlaylist)) {
                    playlist = serverPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serverPlaylist);
                }

                // As in refreshPlaylistView, the pending autoplay starts only when the service is
                // stopped, or paused on a different playlist. It also needs a playlist, so with
                // none it stays pending.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Stores the cache service, points it at audio_cache.dat and asks it to load
     * Radio264813_cache.dat. On disconnect, the bound flag and cacheHelper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)
                    binder).serviceReference.get();
            cacheBound = true;

            // Register basic cache parameters.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264813_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Polls the service position and shows it, on the seek bar as well when one is set. A position
     * of -1 shows 0:00. It re-posts itself every 1000 ms only while the service is playing, so
     * pausing or stopping ends the chain at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override protected void setContentView() {
        // Layout hook for the base class; audio_main holds the controls stub, the list and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean autoPlay = false;

        setToolbarTitle(R.string.Radio264813_activity_title);

        // The controls bar is a ViewStub filled with radio_controls. NO_ID lets the inflated root
        // keep the id from its own layout; if nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once and uses this activity as its click listener; onClick
        // dispatches on the view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores track-info and refresh state. A restored pendingInfoItem means an info lookup
        // was running; it sets autoPlay, which below forces a fresh playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                autoPlay = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extras count only on a fresh create, so recreation after a rotation
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && (fromNotification == false);

        // When the manager is not already loading, an expandable playlist is loaded from
        // Radio264813_playlist.json with a maximum age of 24*60*60*1000 = 86,400,000 ms (one day),
        // or 0 while track info is showing or being fetched. A fixed playlist is built right here
        // from the resource arrays, with the stored shuffle mode and repeat OFF.
        if (!Radio264813_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264813_track_types,
                    R.array.Radio264813_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                setLoadIntentExtras((showingTrackInfo || autoPlay) ? 0 :
                        24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264813/radio_playlist_1041433_437239_264813";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio264813_track_files,
                        R.array.Radio264813_track_titles,
                        R.array.Radio264813_track_descriptions,
                        R.array.Radio264813_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. On a fresh create the flags are computed again, and an
            // expansion in progress keeps the refresh animation going.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264813_track_types, R.array.Radio264813_track_files);
            }

            if (Radio264813_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertising if applicable.
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine the last screen orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the primary color from the theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the indeterminate progress dialog shown while the
     * info is fetched. Closing dialog 2 with OK or by cancelling sets showingTrackInfo to false,
     * so it is not restored.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item.
                // removeDialog makes the next showDialog(3) build and prepare a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows or hides a heading, line and text row of the track info dialog.
     * @return The text view if the value was shown, otherwise null.
     */
    private TextView bindTrackInfoField(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, divider and text. Otherwise all three are shown
        // with the text set. The text view is returned only for shown values, which lets the
        // caller act on the description alone.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if ((value != null) && (value.length() > 0)) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
            return text;
        }
        if (heading != null)
            heading.setVisibility(View.GONE);
        if (line != null)
            line.setVisibility(View.GONE);
        if (text != null)
            text.setVisibility(View.GONE);
        return null;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled from the stored trackInfo fields, so after recreation it shows
            // the same content without a new lookup. The title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                bindTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                        trackInfoArtist);
                bindTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text,
                        trackInfoAlbum);
                bindTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text,
                        trackInfoYear);
                bindTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                TextView descriptionText = bindTrackInfoField(R.id.description_heading,
                        R.id.description_line, R.id.description_text, trackInfoDescription);
                // The scroll is restored with post so it runs after layout, once the scroll view
                // knows its content height.
                if (descriptionText != null) {
                    // Restore the previous scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingInfoItem, chosen by the kind of item: live
            // streams first, then assets, then everything else as remote.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A stream already known to have no info skips the network and shows empty
                    // metadata at once.
                    if (isNotLastBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(
                                new StreamInfoTask.TrackListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo metadata) {
                                        showStreamTrackInfo(infoItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Codes -3 and -1 mean the server has no info for this
                                        // URL, so it becomes lastBadHtml. onStreamInfo follows
                                        // with the empty metadata.
                                        if (code == -3 || code == -1)
                                            lastBadHtml = url;
                                    }
                                });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showStreamTrackInfo(infoItem, StreamInfo.empty());
                    return;
                }

                pendingInfoItem = infoItem;
                // Shared by the asset and remote tasks. It clears the task fields, then on the
                // main thread closes dialog 3 and opens dialog 2. An empty title falls back to the
                // item's own title, and a null info gives that title with no artist, album or
                // year.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null) && (title.length() > 0) ?
                                            title : infoItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the playlist folder when one is set; for example, folder
                // radio and uri a.mp3 give radio/a.mp3. Otherwise the uri alone is used.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyStreamTrackInfo(infoItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }

            // With no pending item, the progress dialog is simply closed.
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

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is recorded
     * in refreshAnimating, so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Collapses the action view if there is one, and always drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat
                    .collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Starts a LOAD of the saved playlist file, passing the maximum age the file may have.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and for PLAYLIST_NOT_LOADED it expands the
     * playlist from resources.
     */
    private void setLoadIntentExtras(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.action.LOAD",
                null, this, Radio264813_PlaylistManager.class);
        // Playlist object serialized as JSON.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264813_playlist.json");
        // Maximum age of the cached playlist file.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist to the manager with setCurrentPlaylist, then starts the SAVE
     * intent for Radio264813_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.action.SAVE",
                null, this, Radio264813_PlaylistManager.class);
        // Playlist object serialized as JSON.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264813_playlist.json");
        Radio264813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the time view up lazily and caches it; onStop does not drop this cache.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)
                    findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    /**
     * Moves the playlist cursor. If the adapter has an item there and the service is bound, the
     * playlist goes to the service with autoplay off, and the service's play action starts at that
     * index. trackTitleView is cleared so updatePlaybackUi sets the title afresh. When the service
     * is not bound yet, a bind starts instead and onServiceConnected updates the UI.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playlistConnection,
                            Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Remembers the text in statusText even when the view is missing, so it survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When shareMenuVisible is set, share is always shown as an action with its icon. The refresh
     * item exists only when needRefresh is set; keeping its reference lets start and stop animate
     * it, and a request recorded in refreshAnimating starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container as onCreate, after the base class's delayed
     * ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Items that set result are consumed here. All others go to the superclass as well, including
     * the shuffle items, which act but leave result false.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, which is ignored when it
                // equals the no_track string, plus the URI of a remote current item. It then falls
                // back to the playlist's current item, and finally to the station name.
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Title of stream.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.isRemote()) {
                        if (msg.length() > 0)
                            msg = msg + " " + selectedItem.uri;
                        else
                            msg = selectedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = getNowPlayingText(currentItem);
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position, rebuilds the playlist from resources and logs
                // the event.
                savePlaylistPosition();

                expandPlaylist();

                // Post to analytics.
                Analytics.logEvent("Radio", "Refresh", "Radio264813");
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                break;
        }

        return result == false ? super.onOptionsItemSelected(item) : true;
    }

    @Override protected void onPause() {
        // Saves the list position on every pause, so refreshPlaylistView can restore it later.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override protected void onRestart() {
        // When returning from the background, an expandable playlist follows the manager's last
        // status: EXPANDED expands again, SAVED reloads a file up to a day old, and any other
        // status does nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264813_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                setLoadIntentExtras(24 * 60 * 60 * 1000);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores. The dialog's live scroll offset is read only while dialog
        // 2 shows; otherwise no offset is written and the restore defaults to 0.
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onStart() {
        super.onStart();
        // Binds AudioService with a START intent unless a bind exists or is in flight;
        // BIND_AUTO_CREATE creates the service if needed. The three local receivers are registered
        // here and removed in onStop, so UI updates arrive only while the screen is started.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Radio264813_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        // The cached title view and seek bar are dropped so they are looked up again. Stopping the
        // refresh animation also clears refreshAnimating.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override protected void onDestroy() {
        // Cancels a running info lookup and forgets its item before the base class destroys the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resumeAfterExpanding = false;

            // Is the intent signaling that the playlist was loaded?
            if ("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: the service should take the new list when
                // it has no playlist or holds this same one.
                resumeAfterExpanding = (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist loaded from file.
                Playlist fromFilePlaylist =
                        Radio264813_PlaylistManager.getCurrentPlaylist();

                if (fromFilePlaylist != null) {
                    // Apply preferred playlist settings.
                    playlist = fromFilePlaylist;
                    // A loaded playlist keeps the current playlist's repeat mode (OFF without one)
                    // and gets the current shuffle mode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the loaded playlist with the one the audio service is using.
                    syncPlaylist(playlist);

                    // Redraws the rows and, now that a playlist exists, may start a pending
                    // autoplay.
                    refreshPlaylistView();

                    // Save playlist to file.
                    savePlaylistFile();

                    if (resumeAfterExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinks the time when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingPlaylist())
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The file does not exist. Expand playlist from asset resources.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Get the playlist created from assets.
                resumeAfterExpanding = (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Same adoption as for a loaded list, but without saving, because expandPlaylist
                // asked the manager to save after expanding. The refresh animation stops whether
                // or not a playlist came back.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Radio264813_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Apply preferred playlist settings to newly expanded playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the expanded playlist with the one the audio service is using.
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    if (resumeAfterExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalroren.radio.al.alam.Radio264813.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Get the operation status.
                String statusString = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no handling. Of
                // the failed operations, only ERROR_EXPANDING needs the refresh animation stopped.
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is not playing this playlist, so playback
            // started from another screen does not change these controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                // Playing and Preparing stop the blink and show the time, Paused starts the blink,
                // and Stopped resets the seek bar and time and blanks a real title. The rows are
                // redrawn after every state.
                switch (playbackState) {
                    case Playing:
                        // Update Play and Pause mode buttons.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Update Play mode button.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) &&
                                (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) &&
                                (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopped keeps a no_track status but blanks any other title.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Shows SEEK_POSITION, or 0 when the extra is missing, formatted by TimeFormatter.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new non-empty text
                // becomes an empty title unless the status is already no_track, matching the
                // Stopped branch above.
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped))
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        title = "";
                setTrackTitle(title);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Show the error message.
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Only ERROR reaches here; TRACK_CHANGED changes nothing. A missing message leaves
                // the title as it is.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's per-item states in line with the files
     * on disk and with what the service plays. onPostExecute redraws the rows when anything
     * changed.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Radio264813 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;

            // Needs both a playlist and a bound cache service. The two network flags are read once
            // for the whole pass.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkState.isWifi();
                boolean isUnmeteredNetwork = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem selectedAudioItem =
                            isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(selectedAudioItem);

                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(filename);
                                // A cached item whose file is not found loses the mark.
                                // foundLocally is true only when NetworkState.isWifi() holds and
                                // the file exists at the cache path.
                                if (cacheItem.cached) {
                                    // Marked as cached, but the cached file may be missing.
                                    boolean foundLocally =
                                            isNetworkAvailable &&
                                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!foundLocally) {
                                        // Mark as not locally cached.
                                        activity.audioCacheService.markCached(filename, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item that is not yet marked becomes cached if
                                    // its file is found, and otherwise drops back to NONE; either
                                    // way the pass is dirty.
                                    boolean foundLocally =
                                            isNetworkAvailable &&
                                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (foundLocally) {
                                        // Mark as locally cached.
                                        activity.audioCacheService.markCached(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }

                                // Queued downloads are queued again only where
                                // NetworkState.isDownloadAllowed() holds, and only for
                                // downloadable, non-live items. Items in PLAYING or STREAMING that
                                // are not the service's current item are set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isUnmeteredNetwork &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Trigger start of queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Playing items not selected in the audio service must be stopped.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }

                            // The service's current item takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other state skips
                            // ahead with continue without marking the pass dirty.
                            if (isPlayingPlaylist && isCurrentItem) {
                                // Update item status to match audio service.
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                }
                                else
                                    continue;

                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached and DOWNLOADED checks run.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    // Marked as cached, but the cached file may be missing.
                                    boolean foundLocally =
                                            isNetworkAvailable &&
                                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!foundLocally) {
                                        // Mark as not locally cached.
                                        activity.audioCacheService.markCached(filename, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundLocally =
                                            isNetworkAvailable &&
                                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (foundLocally) {
                                        // Mark as locally cached.
                                        activity.audioCacheService.markCached(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so that onPostExecute can cast the Object result back.
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The rows are redrawn only when the task was not cancelled
            // and something changed.
            Boolean isDirty = (Boolean) result;
            if (!isCancelled() && isDirty
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
