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
 * Activity that displays a list of radio {@link AudioItem}s with player controls.
 */
@SuppressWarnings("SameParameterValue")
public class Radio264812 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /** Set this to true to enable music support in this app. */
    private static boolean enabled = true;

    /** The parent checker for this activity. */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /** Background color of the music controls. */
    private int toolbarColor;

    /** The text to show to indicate why nothing is playing. */
    private String statusText;

    /** The service that upon which this activity relies for obtaining audio. */
    private AudioService audioService;

    /** Receiver for the service's broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Has the audio cache service been bound? */
    private boolean cacheBound;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** Receiver for the set ringtone service's broadcasts. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for playlist manager events. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Task that syncs the cache states of the list items with the cached files. */
    private Radio264812.CacheSyncTask cacheTask;

    /** The contents of the track info list. */
    private View trackInfoView;

    /** The current vertical scroll position of the track info list. */
    int trackInfoScrollY;

    /** The contents for the track title row. */
    String trackInfoTitle;

    /** The contents for the track album row. */
    String trackInfoAlbum;

    /** The contents for the track artist row. */
    String trackInfoArtist;

    /** The contents for the track year row. */
    String trackInfoYear;

    /** The contents for the shoutcast metadata row. */
    String trackInfoShoutcast;

    /** The contents for the podcast description row. */
    String trackInfoDescription;

    /** Get track info for this track. */
    AudioItem trackInfoItem;

    /** Task for getting track info. */
    TrackInfoTask trackInfoTask;

    /** A bad HTML response (used for skipping redundant error responses). */
    volatile String lastBadHtml;

    /** True if this list's playlist can be expanded. */
    private boolean playlistExpandable;

    /** True if we should start playing automatically (if a track selection or resume isn't in progress). */
    private boolean startAutoPlay;

    /** Whether or not this activity is retaining its instance. */
    private boolean retainingInstance;

    /** The list items. */
    protected RecyclerView recyclerView;

    /** The layout manager for {@link #recyclerView}. */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item. */
    private MenuItem refreshItem;

    /**
     * If refreshItem isn't available when a refresh is requested, this
     * variable will be set to true. That way, we can start showing progress
     * when the refresh item is availble.
     */
    private boolean progressWhenReady;

    /** True if the refresh action should be shown. */
    private boolean needRefresh;

    /** Is the track info dialog currently shown? */
    boolean showingTrackInfo;

    /** The playlist for this activity. */
    private Playlist playlist;

    /** Pending loader; cleared when the cache service disconnects. */
    private TrackInfoLoader pendingLoader;

    /** The seek bar for all play modes. */
    private SeekBar seekBar;

    /** The current time view for all play modes. */
    private TextView currentTimeView;

    /** The track title view. */
    private TextView trackTitleView;

    /** The play button for all play modes. */
    private ImageButton playButton;

    /** The pause button for all play modes. */
    private ImageButton pauseButton;

    /** The stop button. */
    private ImageButton stopButton;

    /** Station index used for the share text when nothing else is known. */
    int fallbackStationId = -1;

    /**
     * -1 means no request is pending. Every outcome (grant, deny, cancel or a completed set)
     * resets this and pendingTrackIndex together.
     */
    private int pendingRequestCode = -1;
    private static final int REQUEST_RINGTONE = 1;

    private int pendingTrackIndex = -1;

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types in both
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * This code must stay distinct from 1 to 3 so onActivityResult can recognise the return from
     * the settings screen.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /** Persisted stream mode. */
    private PlayerType streamMode = PlayerType.STREAM;

    /** Toast for shuffle/repeat notifications. */
    private Toast toast = null;

    /** Foreground color of the player controls. */
    private int textColor = 0xdfffffff;

    /** Accent color derived from the toolbar theme. */
    private int accentColor = 0xdfffffff;

    /** Has the player service been bound? */
    private boolean serviceBound = false;

    /** Is a bind to the player service in progress? */
    private boolean serviceBinding = false;

    /** Use the Ringtone option. */
    private boolean ringtoneAllowed = false;

    /** Use the Notification Sound option. */
    private boolean notificationAllowed = false;

    /** Use the Alarm Sound option. */
    private boolean alarmAllowed = false;

    /** Use the Share option. */
    private boolean shareAllowed = true;

    /** Does the {@link #shareAllowed} option cause a visible icon? */
    private boolean shareVisible = true;

    /**
     * Used to blink the foreground color of the play indicator when playback
     * pauses.
     */
    private boolean blinkVisible = false;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** 0, 90, 180 or 270 or negative if unknown. */
    private int rotation = -1;

    /** If >= 0, start playing upon audio service connection instead of the resume or selected position. */
    private int autoPlayTrackIndex = -1;

    /** Connection to the service that will get audio service connections. */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance

            // Handle the event normally:
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            updateNowPlaying();

            // Important: make sure the blinker is in-sync.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Store latest playlist.
            if (playlist != null && audioService != null) {
                // A service playlist that is null or empty is treated alike: this activity's
                // playlist is handed over without starting playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // We don't know where the track position is and we don't care.
                    boolean attemptResume = false;
                    audioService.setAutoPlay(attemptResume);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The bound audio services playlist has an equal ID to this
                    // playlist, so use it instead.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;

                    // We don't know where the track position is and we don't care.
                    boolean attemptResume = false;
                    audioService.setAutoPlay(attemptResume);

                    // Mark the playing track and update the list.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoPlayTrackIndex wins over startAutoPlay. Both are cleared
                // afterwards so a later rebind in onStart cannot restart playback. The block runs
                // only once a playlist exists; before that, refreshList consumes the flags. As
                // there, autoplay starts only when the service is stopped, or paused on a
                // different playlist.
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !matching;
                if (autoPlayTrackIndex >= 0) {
                    // Start playing at autoPlayTrackIndex.
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startAutoPlay = false;
                }
                else if (startAutoPlay) {
                    // Start playing the start of the list.
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Connection to the service that will get audio cache service connections. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance

            // Handle the event normally:
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache file is selected before the load is requested.
            audioCacheService.selectFile("audio_cache.dat");

            // Request a load.
            audioCacheService.requestLoad("Radio264812_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped with the binding.
            pendingLoader = null;
        }
    };

    /** Toggling blinker to show paused state. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the time view between visible and invisible. resetBlinker stops the
        // timer and forces it visible again, so a stop never leaves it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updater to refresh the progress bar every second while playing. */
    private Runnable progressUpdater = new Runnable() {

        // This reschedules itself every 1000 ms only while the service reports playing. After a
        // pause or stop the loop ends, and updateNowPlaying() has to start it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown and is shown as "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists. seekBar is only found in
                        // resetProgress and is cleared in onStop, so usually currentTimeView
                        // carries the loop.
                        seekBar.postDelayed(Radio264812.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio264812.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Get the full display text for an audio item (including the title).
     * @param item The item.
     * @return The text.
     */
    private String describeItem(AudioItem item) {
        // Initialize.
        String toShare = "";

        if (item != null) {
            String title;
            if (item != null && item.title != null && item.title.length() > 0) {
                title = item.title;

                // Does this item have any metadata tags?
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as missing, the same as null.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present tags are joined with ", " inside parentheses after the title. For
                // example, title "Song", album "A" and year "1999" give "Song (A, 1999)"; with
                // only an artist "B" it is "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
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
                // Append the link if the item has one.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                // Save the title we generated.
                toShare = title;
            }
            // No title was found so use the link.
            else if (item.uri != null && item.uri.length() > 0) {
                toShare = item.uri;
            }
        }
        return getString(R.string.listening_to, toShare);
    }

    /**
     * Request the storage permission, then set the track as the requested sound.
     * @param requestCode The original write request code.
     * @param trackIndex The original track index.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending values are stored first. The rationale dialog and onRequestPermissionsResult
        // run later and read them instead of these parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes, prompt.
                            ActivityCompat.requestPermissions(Radio264812.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // No, dismiss.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission is already granted, so the sound is set at once. Request codes other than
            // 1 to 3 do nothing, and the pending values are cleared either way.
            switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist in the background. Use {@link PlaylistManagerReceiver}
     * to handle the results.
     */
    private void loadPlaylist(long minAgeInMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.LOAD", null, this, Radio264812_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264812_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeInMillis);
        startService(intent);
    }

    /**
     * Show the track info dialog for the received stream info.
     *
     * @param item The audio item for which the stream info was received.
     * @param info The stream info or {@link StreamInfo#empty()} if it can't be displayed.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // These are cleared before posting. Once they are null, the progress dialog's cancel
        // listener (dialog 3) finds no task and does nothing, so a late cancel cannot discard a
        // result that has already arrived.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {

                    // Remove the old dialog.
                    removeDialog(3);

                    // Update the track info.
                    applyTrackInfo(item, info);

                    // Reset the scroll position.
                    trackInfoScrollY = 0;

                    // Allow the list item to be updated.
                    showingTrackInfo = true;

                    // Show the dialog.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode and persist the change with an optional toast.
     * @param shuffleMode The new shuffle mode.
     * @param toastMessage The message to raise in a toast or empty or null
     *        to not raise one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Update the playlist.
        if (playlist != null) {
            // The activity's playlist and the service's playlist may be separate objects, so both
            // are updated.
            playlist.shuffleMode = shuffleMode;
        }

        // Update the service.
        Playlist mainPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = shuffleMode;
        }

        // And persist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a ShuffleMode constant changes what is
                // saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode and persist the change with an optional toast.
     * @param repeatMode The new repeat mode.
     * @param toastMessage The message to raise in a toast or empty or null
     *        to not raise one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update the service.
        if (audioService != null) {
            // The service is updated before the local playlist. Both may hold the mode separately.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // And persist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a RepeatMode constant changes what is
                // saved.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update UI for track info.
     * @param info The stream info. If null, just use the item title.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, not with equals, to mean no stream data.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, two line separators,
            // then the song title. For example, "Station" and "Song" give "Station", a blank line,
            // then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline and any other value as online. The rest lists
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {

            // Just use the item title.
            trackInfoTitle = item.title;

            // Nothing else to show.
            shoutcastText = "";
        }

        // Show the stream statistics.
        trackInfoShoutcast = shoutcastText;

        // Get the rest of the data from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // Set the description if known.
        trackInfoDescription = item.description;
    }

    /**
     * Show a confirmation dialog.
     * @param message The dialog message.
     * @param onClickListener Callback for the response.
     * @param onCancelListener Called if the user cancels the dialog with the back key
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // back-key dismissal goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Update the play or pause button.
     * @param showPause True to show pause if this playlist is active.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        // Apply globally.
        boolean active = showPause;
        // Pause shows only when asked and the service holds this playlist; otherwise play shows.
        active = active && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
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
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether a cached copy of a file is in the cache.
     * @param fileName The cached file name.
     * @return True if the file is in the cache.
     */
    private boolean isCached(String fileName) {
        // A missing cache service, or a null or empty file name, counts as not cached.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Check via {@link #lastBadHtml} for indications this stream info is not from an error page.
     * @param html The HTML to check.
     * @return True if this is an error page we haven't yet seen.
     */
    private boolean isNewHtml(String html) {
        // A null argument always gives false. Otherwise this returns true when the value differs
        // from lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow writing system settings on Marshmallow+.
     *
     * @param requestCode The original write request code.
     * @param trackIndex The original track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Positive opens the system screen where this package may be allowed to modify settings.
        // The answer comes back through onActivityResult with REQUEST_SETTINGS_PERMISSION, so the
        // pending values must survive until then.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen opens for the package named in this uri, so it has to
                    // equal the application id.
                    intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                    startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // No, dismiss.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Synchronize the service playlist with the active playlist
     * @param newPlaylist The playlist to update.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist previous = audioService.getPlaylist();
            if (previous != null) {
                Playlist.prepare();
                if (!previous.matches((Object) playlist)) {
                    if (!previous.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The previous index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in newPlaylist,
                    // first by item and then by uri, and -1 means it is not in newPlaylist.
                    int currentTrackIndex = previous.getCurrentIndex();
                    AudioItem current = null;
                    if (currentTrackIndex == -1 || !AudioItem.areSame(previous.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of newPlaylist, is ignored and leaves its own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // newPlaylist takes over the service's playback state, so the list shows paused or playing
                // correctly right after a reload.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a toast with so the message doesn't "stick" around.
     * @param message The message.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused so a rapid series replaces the
        // text instead of queueing several toasts.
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
     * Apply a custom text-color.
     * @param newTextColor The new text color or -1 to use the theme.
     */
    private void applyTheme(int newTextColor) {

        // Always update accentColor along with textColor.
        if (newTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            textColor = newTextColor;
        }
        // accentColor is recomputed on every call, so it always follows the current textColor.
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // The player buttons.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // The play status.
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(textColor);
        }

        // The "play indicator".
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the track as the phone's ringtone.
     * @param trackIndex The index within the uncached playlist to set.
     * @param ringtoneType The ringtone type to set.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream. Telephony is required only for TYPE_RINGTONE.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Get the item.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // A live stream has no file to use as a sound, so it is refused with a message
                // naming the requested type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Not writable.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /** Update the current time display. */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Start playing a track of the playlist.
     * @param index The index of the track to play immediately.
     */
    private void playTrack(int index) {

        // Get the item.
        Playlist playTrackPlaylist = playlist;

        // Tell the playlist to advance to this position.
        if (playTrackPlaylist != null) {
            // The local playlist moves to the index first, so the playlist handed to the service
            // below already points at it.
            playTrackPlaylist.setCurrentIndex(index);
        }

        // Play this item in the service.
        AudioListAdapter playTrackAdapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is read from the adapter at the same index, so nothing plays unless the adapter
        // has that row and the service is bound.
        AudioItem playTrackItem = playTrackAdapter != null ? playTrackAdapter.getItem(index) : null;
        if (playTrackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // We don't know where the track position is and we don't care.
            boolean attemptResume = false;
            audioService.setAutoPlay(attemptResume);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes the next updateNowPlaying() take the title from the service
            // again.
            trackTitleView = null;

            // Without a binding, binding now delivers the UI update through onServiceConnected;
            // when already bound, updateNowPlaying() runs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Update the text display.
     * @param title The status text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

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
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264812");
    }

    /**
     * The app's event name.
     * @return The event.
     */
    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Update the playlist via {@link Radio264812_PlaylistManager} in the background. */
    private void expandPlaylist() {
        // Load and save the playlist.
        Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264812_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio264812/radio_playlist_1041433_437239_264812";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The expander is built without tracks. The track arrays go to the manager as resource
        // ids, and SAVE_AFTER_EXPANDING asks it to store the result.
        Radio264812_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264812_track_files);
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264812_track_titles);
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264812_track_descriptions);
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264812_track_types);
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264812_playlist.json");
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner starts here and is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED
        // or on ERROR_EXPANDING.
        startRefreshing();
    }

    /** Update the list from the current playlist. */
    private void refreshList() {
        // Supply the custom list with the track info and refresh it.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264812);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the current position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by savePlaylistPosition is restored, or 0 if none was saved.
            int fileListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(fileListIndex);
            }
        }

        // Either play, pause, or don't play the current or requested track.
        if (playlist != null && audioService != null) {
            // Play the requested track.
            if (autoPlayTrackIndex >= 0) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Anything already playing, from any playlist, is left alone. The
                // request is dropped either way.
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matching) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!startAutoPlay) {
                    return;
                }

                // Start the first item.
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matching) {
                    playTrack(0);
                }
            }
            startAutoPlay = false;
        }
    }

    /** Called from {@link #setPlaylistMode(Playlist.ShuffleMode, String)} and {@link #setRepeatMode(Playlist.RepeatMode, String)}. */
    private SharedPreferences getPrefs() {
        // This is the shared file for shuffle and repeat. List position and player state go
        // instead to getPreferences, the activity's own file.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the playlist mode.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Save the list position and current track if there is a playlist. */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION, seen with an empty list or when no row is completely visible, is stored
            // as 0.
            int fileListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fileListIndex == RecyclerView.NO_POSITION) {
                fileListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", fileListIndex);

                    // Also store the playback state.
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track by index;
                        // -1 is stored when there is no current track.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Broadcast receiver for {@link AudioService} broadcasts. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this playlist isn't playing, ignore the broadcast.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play state.
                String stateCsv = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCsv);
                switch (state) {
                case Stopped:
                    resetProgress();

                    updatePlayPauseButtons(false);
                    resetBlinker();
                    // The title is cleared on stop, except when it is the no_track text, which
                    // stays visible.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();

                    updatePlayPauseButtons(true);
                    resetBlinker();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinker();
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetBlinker();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                default:
                    break;
                }

                // Update the current list item and tell the list to update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // On a text message, don't update the time.
                String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A broadcast with no message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Broadcast receiver for {@link AudioCacheService} broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for {@link SetRingtoneService} broadcasts. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast receiver for {@link Radio264812_PlaylistManager} broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handToService = false;
            if ("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decide now if we want to update the audio service to store the current playlist.
                handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist keeps the current playlist's repeat mode (OFF without one), and
                // its shuffle mode comes from getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Retrieve the new playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio264812_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure the service has a copy of the new playlist if it has no playlist or if the current playlist is active.
                    syncPlaylist(playlist);

                    refreshList();
                    // The freshly loaded playlist is written back through the manager, together
                    // with the modes just applied.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // Make sure the blinker is in-sync.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Decide now if we want to update the audio service to store the current playlist.
                handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Retrieve the new playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio264812_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure the service has a copy of the new playlist if it has no playlist or if the current playlist is active.
                    syncPlaylist(playlist);

                    refreshList();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                stopRefreshing();
            }
            else if ("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }
            else if ("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop spinning if we're spinning.
                String statusCsv = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusCsv != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. A null status is skipped by the check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCsv);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** True if the service is playing this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist with this activity's id, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The activity field must be set before execute(), because every step dereferences it. The
     * loop checks isCancelled() on each item so onStop's cancel(true) ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264812 activity;

        @Override
        protected final Object doInBackground(Object[] dummies) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // A cached flag stays only if storage is available and the file still
                            // exists. Otherwise the flag is cleared. An item marked DOWNLOADED but
                            // not flagged is flagged when its file exists, and reset to NONE when
                            // it does not.
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.cached) {
                                    if (!wifi || !activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Sync the button state.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item is queued again only while downloads are allowed,
                                // and only if it is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !isCurrentItem)) {
                                    // We're not playing this item anymore.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current item.
                            if (matchingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (wifi && activity.isCached(cacheItem.fileName)) {
                                        // Everything is in perfect harmony.
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(key, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // changed reports whether any cache state was written, so onPostExecute rebinds the
            // list only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged pass skips the rebind. A missing recycler view
            // skips it too.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                // Update the play status of the list items.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Reset the blinker and show the time again. */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if this app is allowed to modify system settings.
     * @return True if this app is allowed to modify system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Marshmallow there is no runtime check for writing settings, so it is always
            // allowed.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Return false if this device is a WiFi-only configuration.
     * @return False this device is a WiFi-only configuration.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means a
        // device without a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Build the context menu for a list item. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which matches setRingtone's refusal to set
            // a ringtone on a device without a phone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /** Start the blinker used to show the paused state. */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264812_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continue a pending request once the user returns from the write settings screen.
     * @param requestCode REQUEST_SETTINGS_PERMISSION for Marshmallow+.
     * @param resultCode The result code.
     * @param data The result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 marks the return from the system write-settings screen. If writing is still not
        // allowed, the pending request is dropped. Otherwise it continues as a storage permission
        // request.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else {
                // Both pending values must still be set; a cancel or negative answer in between
                // resets them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handle the player buttons. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264812");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is on another playlist, only the local cursor moves and the
                // list is rebound; playback is untouched.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else // If the service isn't playing this playlist, just move the playlist back.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else { // If the service isn't playing this playlist, just advance the playlist.
                    if (playlist != null) {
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
                break;
            case R.id.indicator_shuffle:
                // The toggle switches to SHUFFLE only from SEQUENTIAL; any other mode goes to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track index and the group id selects the action.
        // onCreateItemContextMenu builds the items that way. An id of -1 goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        case 6: {
            // Track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    // trackInfoItem must be set before showDialog(3). onPrepareDialog reads it to
                    // choose and start the fetch task.
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        case 1:
            if (ringtoneAllowed) {
                // Write-settings permission is checked first. Storage permission is requested only
                // after it, either here or from onActivityResult once the settings screen returns.
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                }
            }
            return true;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                }
            }
            return true;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                }
            }
            return true;

        case 4: {
            // Share.
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String text = describeItem(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        }

        case 11: {
            // Download and play.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Separate IdGenerator request codes keep the play PendingIntent and the load
                    // PendingIntent from matching each other or earlier ones. PendingIntents with
                    // equal intents and equal request codes resolve to the same instance.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264812_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio264812_PlaylistManager.newLoadIntent(this, "Radio264812_playlist.json");
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // If no PendingIntent can be made, nothing is downloaded. The user gets a
                    // toast and the selection still counts as handled.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly. Otherwise the download is started
                    // through an intent carrying the same uri and autoplay PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(serviceIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264812");
                    return true;
                }
            }
            return true;
        }

        case 12: {
            // Download to the cache.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                        return true;
                    }
                    Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                    return true;
                }
            }
            return true;
        }

        case 13: {
            // Stop the download.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            return true;
        }

        case 14:
        case 15:
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264812");
            return true;

        case 16:
            // Pause applies only when this row is the service's current track on this playlist.
            // For any other row the selection is consumed without effect.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;

                // We don't know where the track position is and we don't care.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            return true;

        case 17:
            // Stop follows the same rule as pause: only the service's current track on this
            // playlist is affected.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;

                // We don't know where the track position is and we don't care.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            return true;

        case 18: {
            if (audioService != null && playlist != null) {
                boolean reload = false;
                // For the playing track the player is also reset. For other rows only the stored
                // progress is zeroed, and only when the cache service is bound. The list is
                // rebound only if something was reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;

                    // We don't know where the track position is and we don't care.
                    audioService.setAutoPlay(false);

                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    }
                    reload = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    reload = true;
                }

                if (reload) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        }

        case 19: {
            // Delete from the cache.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // A bound cache service deletes directly. Otherwise the delete is sent as
                        // an intent to the cache service.
                        audioCacheService.deleteItem(audioItem.uri);
                        return true;
                    }
                    Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                    startService(serviceIntent);
                    return true;
                }
            }
            return true;
        }

        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264812_activity_title);

        // Inflate the music controls.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub's own id is dropped after inflation. If inflation returns no view, the controls
        // area is hidden.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Hook up the player buttons.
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

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These bundle keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info, make sure that's still enabled.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was in progress. It also forces a playlist load
            // with max age 0.
            restoreTrackInfo = trackInfoItem != null;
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

            // Restore the action bar state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent to see if we need to auto-play after loading the playlist.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1, also the value when the extra is absent, means no specific track was requested.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing only is the activity was freshly created.
        startAutoPlay = savedInstanceState == null && !fromNotification;

        // Update the list, loading or expanding if necessary.
        if (!Radio264812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264812_track_types, R.array.Radio264812_track_files);

            if (playlistExpandable) {
                // Mark to refresh the action bar later.
                needRefresh = true;

                // Kick off the load. The broadcast receiver will refresh the list.
                long minAgeInMillis = (showingTrackInfo || restoreTrackInfo) ? 0 : 86400000L;
                loadPlaylist(minAgeInMillis);
            }
            else {

                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The folder and the id, the class name, must match expandPlaylist's values.
                // hasSameId comparisons between a built, loaded or expanded playlist and the
                // service's depend on the id.
                builder.path = "Radio264812/radio_playlist_1041433_437239_264812";
                builder = builder.fromResources(this, R.array.Radio264812_track_files, R.array.Radio264812_track_titles, R.array.Radio264812_track_descriptions, R.array.Radio264812_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Update the list.
                refreshList();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start. After recreation it was already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264812_track_types, R.array.Radio264812_track_files);
            }

            // Spin during expanding.
            if (Radio264812_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Make sure we can adjust the streaming volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the theme.
        applyTheme(-1);
    }

    /**
     * Update the title, time and play/pause buttons from the service and
     * start the progress updater while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            // Only when the service is playing this playlist.
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only while trackTitleView is null.
                    // playTrack and onStop clear that field to force this refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // The progress updater starts one second later and keeps rescheduling itself
                    // only while playing.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                // Very important.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Track info dialog.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Closing the dialog by button or by back clears showingTrackInfo. That stops
            // onPrepareDialog from refilling it and keeps a recreated activity from reopening it.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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

            // Progress dialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // cancel(true) may interrupt the running fetch. The fields are cleared and the dialog
            // removed only when a task was still pending; after showTrackInfo the task is already
            // null.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Hide the loading dialog.
                        removeDialog(3);
                    }
                }
            });

            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or hide the share option.
        if (shareVisible) {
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

        // Show or hide refresh depending on if it is needed or not.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before this menu existed set progressWhenReady. startRefreshing
            // now finds refreshItem and shows the spinner.
            if (progressWhenReady) {
                // Show the refresh progress right away when refresh was triggered before the menu existed.
                startRefreshing();
            }
        }
        else {
            // When no refresh is needed, refreshItem stays null, so startRefreshing only records
            // progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its result is not delivered after this activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264812");
            handled = true;
            break;
        case R.id.share:
            // Build the share intent.
            String toast = "";

            // Share text is chosen in priority order: the service's now-playing text plus the
            // current item's link; then the description of this playlist's current item; then the
            // fallback station name.
            if (audioService != null && audioService.hasTrack()) {
                String aStatusText = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (aStatusText != null && aStatusText.length() > 0 && !aStatusText.equals(getString(R.string.no_track))) {
                    toast = getString(R.string.listening_to, aStatusText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (toast.length() > 0) {
                        toast += " ";
                    }
                    toast += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                toast = describeItem(playlist.getCurrentItem());
            }
            if (toast.length() == 0) {
                toast = getString(R.string.listening_to, StationNames.getName(Radio264812.this, fallbackStationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, toast);
            startActivity(shareIntent);

            handled = true;

            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position.
        savePlaylistPosition();

        // This is reset on every pause; onRetainCustomNonConfigurationInstance sets it again when
        // the instance is retained.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Only update the content dialog if it's being shown.
            if (showingTrackInfo && trackInfoView != null) {
                // Title row. Always has content.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // The title row always shows something: the track_has_no_title text stands in
                    // for a null or empty title.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View aHead = trackInfoView.findViewById(R.id.artist_heading);
                View aLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (aHead != null) {
                        aHead.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aHead != null) {
                        aHead.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                aHead = trackInfoView.findViewById(R.id.album_heading);
                aLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (aHead != null) {
                        aHead.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aHead != null) {
                        aHead.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                aHead = trackInfoView.findViewById(R.id.year_heading);
                aLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (aHead != null) {
                        aHead.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aHead != null) {
                        aHead.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update data-specific content.
                aHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                aLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (aHead != null) {
                        aHead.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aHead != null) {
                        aHead.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                aHead = trackInfoView.findViewById(R.id.description_heading);
                aLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (aHead != null) {
                        aHead.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {

                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (aHead != null) {
                        aHead.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Start a background task to fetch the track info.
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Get stream info if it's a stream, else get the track info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // Live streams are fetched only when the uri differs from lastBadHtml; a
                        // uri equal to it skips the network and shows the title-only dialog. A
                        // null uri also takes the title-only path, because isNewHtml returns false
                        // for null.
                        Radio264812StreamInfoCallback listener = new Radio264812StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        // Use the item title.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    Radio264812TrackInfoCallback listener = new Radio264812TrackInfoCallback(this, item);

                    // AssetManager.openFd only works on assets stored uncompressed in the package.
                    // For any other asset it throws, and the catch below clears the pending fetch
                    // instead of leaving the progress dialog waiting.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // The asset path is the playlist folder joined with the item uri. For
                            // example, folder "F" and uri "a.mp3" give "F/a.mp3". A null or empty
                            // folder leaves the uri unchanged.
                            String toPlay = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                toPlay = folder + "/" + toPlay;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(toPlay) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Both fields are cleared before anything is posted. That keeps the
                            // progress dialog's cancel listener from cancelling a task that never
                            // started, and keeps onSaveInstanceState from saving a fetch that
                            // cannot resume.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio264812AssetFailureRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Radio264812MissingItemRunnable(this));
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After the user makes a selection on the storage permission dialog, set
     * the requested sound if permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // An empty grantResults counts as denied. Whatever the outcome, the pending request is
            // cleared below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refresh the ads and expand or reload the playlist depending on its status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status means the expansion was
        // never saved, so it runs again.
        if (playlistExpandable) {
            AdManager.refresh();

            // Deal with any fetch state.
            PlaylistStatus status = Radio264812_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Refresh the playlist once a day.
                long minAgeInMillis = 86400000L;
                loadPlaylist(minAgeInMillis);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is saved only while set, so onCreate restores it as null when no fetch was
        // pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Keep track of dialog state.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position.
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

        // Preserve the action bar state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio264812.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio264812.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // We also monitor playlist loads in order to refresh the adapter.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio264812.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // If the expand service isn't running, we can save the playlist.
            if (!Radio264812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the player service.
        if (serviceBound) {
            unbindService(playerConnection);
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
        resetBlinker();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Remove other references to this activity.
        trackTitleView = null;
        seekBar = null;

        // Make sure the progress indicator is no longer spinning.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int vibrantColor) {
        // Keep the default background if the color is unknown.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout controlBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null) {
                controlBackground.setBackgroundColor(toolbarColor);
            }
        }

        // Reset the color of the foreground elements.
        applyTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    void startRefreshing() {
        // It's possible to start a refresh before the action is ready. Fix that here.
        boolean waiting = refreshItem == null;
        if (!waiting) {
            // Show the activity spinner.
            MenuItemCompat.expandActionView(refreshItem);
        }

        // In either case (ready or waiting) it won't be necessary to do this later.
        progressWhenReady = waiting;
    }

    /** Reset the displayed progress. */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    void stopRefreshing() {
        // Make sure the progress indicator is no longer spinning.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing this keeps a menu created later from starting a spinner for a refresh that has
        // already finished.
        progressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        // We want the list to use the main layout.
        setContentView(R.layout.audio_main);
    }

    /** Flush the playlist to disk */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.SAVE", null, this, Radio264812_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264812_playlist.json");

        // Hand the playlist to the manager.
        Radio264812_PlaylistManager.setLoadedPlaylist(playlist);

        // Start the background service.
        startService(intent);
    }
}
