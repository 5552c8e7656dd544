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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Registers itself as the click listener of the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener, so list rows and transport controls both route into the
 * methods below.
 */
public class Radio264222 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Index handed to StationNames.getName to build the fallback "listening to" text when both
     * share paths find no track text of their own.
     */
    int stationIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the string "material".
     */
    private static final ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Last toolbar background colour reported through onToolbarSwatchReady, also painted behind
     * the music controls.
     */
    private int toolbarColor;

    /**
     * Pending ringtone request kept across the asynchronous permission steps: the code is 1 for
     * ringtone, 2 for notification sound and 3 for alarm, and -1 means nothing is pending.
     * setRingtoneWithPermission and requestWriteSettingsPermission set it; the dialogs,
     * onActivityResult and onRequestPermissionsResult read it and reset it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index of the track the pending ringtone request applies to, or -1; it is set and cleared
     * together with permissionRequestCode, and onRequestPermissionsResult reads it because the
     * permission callback carries no track index.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        String eventName = "Radio_event";
        return eventName.toLowerCase();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
     * write-settings screen. The result code is not consulted; canWriteSettings re-reads the
     * actual setting, and only when access is now granted and a request is still pending does the
     * flow continue into the storage-permission step. If the user came back without granting, the
     * pending request is dropped so a later permission result cannot act on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gives the display name of a RingtoneManager type for the failure toasts in
     * setRingtoneFromTrack. It expects the RingtoneManager constants, not the 1, 2, 3 request
     * codes: the alarm request code 3 is not a RingtoneManager type and would reach the default
     * branch and throw IllegalArgumentException.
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

    // Checks the storage permission first; request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The request is recorded first, before any dialog or permission prompt, because the
        // rationale dialog's listeners and onRequestPermissionsResult run later and need both the
        // code and the track index.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that the user has declined before, an explanation dialog comes
            // first. Only its OK button goes on to the real permission request; Cancel, any other
            // button or dismissing the dialog clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()  {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // from codes 1, 2 or 3 which sound type to set.
                                        ActivityCompat.requestPermissions(Radio264222.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation is needed, so the permission prompt is shown directly; the sound
                // type is again passed as the request code and the work continues in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Storage permission is already held, so the request code is translated to a
            // RingtoneManager type and the track handed off at once. Example: request code 3
            // becomes TYPE_ALARM. A code outside 1 to 3 matches no case and nothing is set.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request has been served, so the pending fields are cleared; leaving them set
            // would let a later return to onActivityResult with write access replay it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds a two-button confirmation dialog. The same listener is attached to both OK and
     * Cancel, which is why the callers' listeners switch on the button value. The cancel listener
     * covers the back key and taps outside the dialog, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Playback commands are
     * sent as startService intents whose actions and target class come from the bound AudioService
     * instance, so play, pause and stop do nothing until the service connection has delivered
     * audioService.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play intent so that
                    // it plays this station's list. The index sent is the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264222");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next behave in two ways. If the service is already on this
                // playlist, the command goes to the service. Otherwise only the local cursor moves
                // and the list is redrawn so the highlighted row follows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle based on the effective mode from getShuffleMode, which prefers
                // the saved preference; SEQUENTIAL turns into SHUFFLE and any other value turns
                // into SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap. With
                // no playlist, or a playlist whose mode is null, the current mode counts as OFF,
                // so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, then stores its enum name
     * under REPEAT_MODE in the shared audio preferences; commit writes synchronously before the
     * toast appears. The options menu passes null text, so those changes are silent, while the
     * indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle mode is set on the local playlist and, separately, on whatever playlist the service
     * holds, since the two may be different objects. The enum name is then saved under
     * PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playbackList = audioService != null ? audioService.getPlaylist() : null;
        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Resolves the shuffle mode in order of precedence: the saved PLAYLIST_MODE preference, then
     * the local playlist's mode, then the service's mode, and finally SEQUENTIAL. Example: with
     * SHUFFLE saved, SHUFFLE is returned even if the playlist says SEQUENTIAL. valueOf throws
     * IllegalArgumentException if the saved name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences settings = getSettingsPrefs();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            retVal = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (retVal == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return retVal;
    }

    /**
     * One Toast instance is created lazily and reused, so rapid taps on the shuffle or repeat
     * indicator replace the message instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * onCreateItemContextMenu builds the context menu entries with the action as the group id and
     * the row index as the item id. Here the item id is therefore the track index and the group id
     * selects the action; an id of -1 is not one of these entries. handled starts true and is
     * reset only for unknown groups, which then go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            int type = item.getGroupId();
            switch (type) {
                // The ringtone, notification and alarm entries first need permission to write
                // system settings. If it is already held, the flow continues to the
                // storage-permission step; otherwise the user is asked to open the settings
                // screen. The numbers 1, 2 and 3 are the pending request codes for the three sound
                // types.
                case TRACK_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case TRACK_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case TRACK_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Track info is not fetched here: the item is stored in pendingTrackItem and the
                // wait dialog is shown, and onPrepareDialog for that dialog starts the matching
                // fetch task.
                case TRACK_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingTrackItem = infoItem;
                            showDialog(DIALOG_PLEASE_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    break;

                // Shares a plain-text line naming the selected track, with the station name used
                // when buildNowPlayingText yields nothing. A missing item or playlist shows an
                // error toast and no share sheet is opened.
                case TRACK_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String fileName = buildNowPlayingText(audioItem);

                                if (fileName.length() == 0) {
                                    fileName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, fileName);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Play and the current-track entry both start the selected row through playTrack,
                // followed by the same play analytics event used by the play button and row taps.
                case TRACK_MENU_PLAY:
                case TRACK_MENU_CURRENT:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264222");
                    break;

                // Queues a download of the selected track without playing it. Only items that are
                // downloadable and not live streams qualify. A bound cache service is called
                // directly; otherwise the request goes to AudioCacheService as a DOWNLOAD intent
                // with AUTOPLAY false.
                case CACHE_MENU_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Downloads the track and plays it when finished. A play intent for AudioService
                // is prepared now, carrying the track index, player type, playlist id, the
                // playlist manager's action prefix and a title. It is then wrapped in a
                // PendingIntent that goes to the cache service with the download.
                case CACHE_MENU_PLAY_AFTER_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String titleForNotification = audioItem.title;

                            Intent audioServiceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                            audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264222_PlaylistManager.getActionPrefix());
                            if (titleForNotification != null &&
                                    !titleForNotification.isEmpty()) {
                                audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE",
                                        titleForNotification);
                            }

                            // The play intent also carries a PendingIntent that starts the
                            // playlist manager's load of Radio264222_playlist.json. Each
                            // PendingIntent gets its own number from RequestCodes.next, because
                            // PendingIntents with the same request code and an equal intent would
                            // be treated as one and could carry stale extras.
                            Intent loadIntent = Radio264222_PlaylistManager.createLoadIntent(
                                    this, "Radio264222_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadIntent, 0);
                            audioServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent notificationIntent = PendingIntent.getService(
                                    this, requestCode, audioServiceIntent, 0);
                            // The download is started only when the PendingIntent exists, either
                            // through the bound cache service or through a DOWNLOAD intent with
                            // AUTOPLAY true and the play intent attached. Otherwise the user is
                            // told the audio service could not be started.
                            if (notificationIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            notificationIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                            notificationIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264222");
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the selected track through the bound cache service,
                // or through a DELETE intent when it is not bound. Unlike download, this needs no
                // downloadable or live-stream check.
                case CACHE_MENU_DELETE:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; without one the entry does
                // nothing.
                case CACHE_MENU_CANCEL_DOWNLOAD:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stops the selected track and resets its cached download progress to 0. Playback
                // is stopped, with auto-play turned off, only when the service holds this playlist
                // and the row is its current track. For any other row only the progress is reset,
                // and only when the cache service is bound. The list is redrawn when either
                // happened.
                case CACHE_MENU_STOP_AND_RESET:
                    if (audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause, like stop below, acts only on the row that is the service's current track
                // in this same playlist; choosing it on any other row does nothing.
                case CACHE_MENU_PAUSE:
                    if (audioService != null && this.playlist != null) {
                        boolean isSelectedPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSelectedPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case CACHE_MENU_STOP:
                    if (audioService != null && this.playlist != null) {
                        boolean isSelectedPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSelectedPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Before Android M, permission to write system settings is granted at install time, so it
     * counts as held. From M on, the user grants it in system settings and
     * Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Records the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this app's package with request code 50, and onActivityResult resumes the
     * request on return; Cancel or dismissing clears it. The package name in the URI must match
     * the application id for the screen to show this app.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Order matters here: the local broadcast manager is set up before onStart registers
     * receivers, the controls and RecyclerView exist before the playlist is shown, and saved state
     * is restored before deciding how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264222_activity_title);

        // The controls are inflated into the music_controls stub from the radio_controls layout.
        // An inflated id of NO_ID lets the inflated root keep its own id from that layout, and an
        // inflation that yields no view hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener; onClick then tells them apart by id.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in flight as the previous instance went away, so the
        // playlist load below is requested with a maximum age of 0 instead of a day.
        boolean cleanupInterruptedTrackInfo = false;
        // Restores the track-info dialog fields, the last failed stream, the title text and the
        // menu and refresh flags that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                cleanupInterruptedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track from the launch intent is honoured only on a fresh start; after
            // recreation savedInstanceState is non-null and the index is -1, so a rotation does
            // not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch auto-plays the first track once the playlist and service are both ready;
        // a launch whose intent has fromNotification true does not.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the playlist manager is not already loading, the resource arrays decide the path.
        // An expandable playlist is loaded from its saved JSON with a maximum age of 86400000 ms,
        // which is 24 × 60 × 60 × 1000, one day. A maximum age of 0 is used when a track-info
        // dialog was open or interrupted. The result arrives later as a PlaylistManagerReceiver
        // broadcast.
        if (!Radio264222_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264222_track_types, R.array.Radio264222_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long expirationInMilliseconds = 86400000L;
                if (showingTrackInfo || cleanupInterruptedTrackInfo) {
                    expirationInMilliseconds = 0L;
                }
                loadPlaylist(expirationInMilliseconds);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays, given
                // this class name as its id, the effective shuffle mode and repeat off, and shown
                // at once without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264222/radio_playlist_1041433_437239_264222";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio264222_track_files, R.array.Radio264222_track_titles,
                        R.array.Radio264222_track_descriptions, R.array.Radio264222_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, so no new one is started; on a fresh start the flags are
            // recomputed, and the spinner is shown when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264222_track_types, R.array.Radio264222_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio264222_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the foreground colour from the toolbar theme attribute
        // instead of an explicit colour.
        int requestedToolbarColor = -1;
        applyToolbarTheme(requestedToolbarColor);
    }

    /**
     * The share action is shown on the toolbar with its icon when enabled and removed otherwise.
     * The refresh item exists only while needRefresh is set, which onCreate sets for expandable
     * playlists. A spinner requested before the menu existed, recorded in progressWhenReady, is
     * started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout used by onCreate when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the options menu. The shuffle items apply the mode and then leave handled false, so
     * the superclass still receives them; the repeat items count as handled only when a playlist
     * exists. Any item not handled here is passed on and the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position and player state, then starts a new expansion from
            // the resource arrays; the spinner stays until a PLAYLIST_EXPANDED or expansion error
            // broadcast arrives.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264222");
                break;

            // Share text is taken from the service when it has a track: the service's now-playing
            // text, unless it is empty or the no-track text, plus the stream URI for remote items.
            // Without a service track, the local playlist's current item is formatted instead, and
            // the station name is the final fallback.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentTrack);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list scroll position and player state each time the activity leaves the
     * foreground, and clears the retain flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For the track-info dialog it fills the
     * view from the trackInfo fields; for the wait dialog it starts fetching the information that
     * will later replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is a heading, a line and a text view, shown together when its field
                // has text and hidden together when it is null or empty, so the dialog has no
                // empty headings. Only the title always shows, falling back to the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new description text has been laid out and the content
                            // height is known.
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
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch by item kind. Live streams query the stream server unless their
            // URI is the last one that failed. Files packaged in the assets are read from an asset
            // descriptor, and other items from their URI. Each path ends in showTrackInfo or the
            // TrackInfoListener, which remove this dialog and show the result; with no pending
            // item the dialog is simply removed.
            case DIALOG_PLEASE_WAIT_FOR_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean remote = item.type.isLiveStream();
                    if (remote) {
                        // A stream whose previous query failed is not queried again; it gets the
                        // basic info dialog straight away with empty stream info.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A stream whose server has no info is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        // For files, the title and description come from the playlist item, and
                        // the artist, album and year from the fetched tags; with a null result
                        // those three are empty strings. The stream section is blanked. The dialog
                        // swap is posted to the handler so it runs on the main thread's queue.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PLEASE_WAIT_FOR_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        boolean embedded = item.isAsset();
                        if (embedded) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFilename = item.uri;

                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "song.mp3" open
                                // "music/song.mp3"; a null or empty folder uses the uri alone.
                                String dataFolder = playlist != null ? playlist.folder : null;
                                if (dataFolder != null && !"".equals(dataFolder)) {
                                    assetFilename = dataFolder + "/" + assetFilename;
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor assetFileDescriptor = assets.openFd(assetFilename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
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
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No item is pending, so the wait dialog is removed on the next pass of the
                    // message queue.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PLEASE_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and match the three sound
     * types. The track comes from pendingTrackIndex because the result carries none. An empty
     * grantResults array, which Android returns when the request is interrupted, counts as denied.
     * Other codes go to the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED triggers a new expansion, and SAVED a load of the saved copy
     * allowed to be up to one day old; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus newStatus = Radio264222_PlaylistManager.getStatus(this);
            if (newStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (newStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the activity is being recreated for a configuration change rather than finished;
     * onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The pending track item is written only while a fetch is in
     * flight, which is how onCreate learns that one was interrupted. The track-info scroll
     * position is read from the live dialog view, so it is current even if the user scrolled after
     * opening it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Starts the service connection and the local receivers each time the activity becomes
     * visible. serviceBinding prevents a second bindService while the first is still connecting.
     * Each receiver is created only when its field is null, which onStop resets, so receivers are
     * not registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running, and the connection callbacks below then set
            // audioService.
            Intent binderIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                    null, this, AudioService.class);
            binderIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts for state, now-playing text, position, track change and error,
        // all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts for load, failed load, save, expansion and error;
        // PlaylistManagerReceiver swaps in the new playlist or reacts to failure.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the title, time and buttons from the service reference already held, since the
        // connection callback may come later.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving or expanding it. The cache sync task is cancelled, the service unbound, and the
     * receivers unregistered and nulled so the next onStart registers them afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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
        blinker.stop();

        // The progress updater may be posted on either the seek bar or the time view, so it is
        // removed from both. The cached title view and seek bar are dropped so they are looked up
        // again after a restart.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Syncs the controls with the service, but only when the service is on this playlist. The
     * title is set only when no title view is cached yet, which playTrack and onStop arrange by
     * clearing it. A position of -1 shows 0:00. While playing, the progress updater is removed and
     * posted again one second later, so at most one copy is queued on the time view.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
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
     * True when the service holds a playlist with the same identity as this activity's, whether or
     * not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause appears only while playing this playlist, so
     * playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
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
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the elapsed-time label, looking up and caching the view the first time.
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
     * Starts a row. The playlist cursor moves first, then the item is read from the adapter, so
     * the index must be valid for the adapter's list. The service is handed the playlist with
     * auto-play off and a PLAY intent with the index. Clearing trackTitleView makes the next UI
     * update write the new title. When the service is not yet bound, the same intent is used to
     * bind, and onServiceConnected updates the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioServiceIntent.putExtra(
                    "com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);

            trackTitleView = null;

            if (!serviceBound) {
                int flags = Context.BIND_AUTO_CREATE;
                serviceBinding = true;

                bindService(audioServiceIntent, playerConnection, flags);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Picks the foreground colour, where -1 means the text colour of the toolbar_theme attribute,
     * and derives the secondary colour from that theme's accent, defaulting to the foreground. The
     * foreground colour tints the play, pause and stop icons and colours the title and time text.
     * If the theme attribute is missing, the previous foreground colour stays.
     */
    private void applyToolbarTheme(int toolbarRequestForegroundColor) {
        if (toolbarRequestForegroundColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            foregroundColor = toolbarRequestForegroundColor;
        }

        secondaryColor = foregroundColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    foregroundColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(foregroundColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(foregroundColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called by the base class when the toolbar colours are known. A background of -1 leaves the
     * controls' background unchanged; the foreground colour, where -1 means the theme default, is
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int updatedToolbarColor,
                                        int updatedToolbarForegroundColor) {
        if (updatedToolbarColor != -1) {
            toolbarColor = updatedToolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(updatedToolbarForegroundColor);
    }

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState still
     * saves the latest text and the Stopped handling can compare against it.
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

    /**
     * Content of the track-info dialog, filled by the fetch callbacks, read by onPrepareDialog and
     * kept across recreation in the instance bundle; the stream field holds the multi-line stream
     * status text.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info is being fetched and is non-null while a fetch is in
     * flight. trackInfoTask is the running task, cancelled when the wait dialog is cancelled and
     * in onDestroy. showingTrackInfo is true while the info dialog is open. lastBadHtml holds the
     * URI of the last stream whose query failed and is volatile so a write from the task's error
     * callback is seen by other threads.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    /**
     * True for a non-null URI other than the last failed one. Example: after a failure on stream
     * X, isNewHtml(X) is false and the dialog skips the query, while any other stream is queried.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler: the wait dialog
     * is removed and the info dialog is shown from the trackInfo fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT_FOR_TRACK_INFO);

                    String sep = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by reference, so it works as a marker for no
                    // stream data. With data, the title gains the current song after a blank line.
                    // Example: item "Station" and song "Tune" give "Station", two line separators,
                    // then "Tune".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        int status;

                        // The status section has five lines joined by the platform line separator:
                        // online or offline (any nonzero status counts as online), current and
                        // unique listeners, peak, maximum and bitrate.
                        if (streamInfo.status != 0) {
                            status = R.string.metadata_status_online;
                        }
                        else {
                            status = R.string.metadata_status_offline;
                        }
                        sb.append(getString(status)).append(sep);

                        sb.append(getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners))
                                .append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners))
                                .append(sep);
                        sb.append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners))
                                .append(sep);
                        sb.append(getString(R.string.metadata_bitrate,
                                streamInfo.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items have no artist, album or year tags, so those sections are
                    // cleared and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels a track-info fetch still running so its callback does not touch this activity after
     * destruction, and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2,
            DIALOG_PLEASE_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same key and type.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extra holding the index of a track to play once the playlist and service are
     * ready; when absent it reads as -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private int rotation = -1;

    private ImageButton playButton, pauseButton, stopButton;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;

    private String statusText;

    private TextView timeCurrentView;

    /**
     * Default foreground and secondary colours, used until applyToolbarTheme finds the theme's
     * colours.
     */
    private int foregroundColor = 0xdfffffff;

    private int secondaryColor = 0xdfffffff;

    private Toast toast = null;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SeekBar seekBar;

    /**
     * Context menu group ids naming the action of an entry. The first three equal the pending
     * ringtone request codes 1, 2 and 3 used by setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int TRACK_MENU_RINGTONE = 1,
            TRACK_MENU_NOTIFICATION_SOUND = 2, TRACK_MENU_ALARM_SOUND = 3,
            TRACK_MENU_SHARE = 4,
            TRACK_MENU_SHOW_TRACK_INFO = 6,
            CACHE_MENU_PLAY_AFTER_DOWNLOAD = 11, CACHE_MENU_DOWNLOAD = 12,
            CACHE_MENU_CANCEL_DOWNLOAD = 13, TRACK_MENU_PLAY = 14, TRACK_MENU_CURRENT = 15,
            CACHE_MENU_PAUSE = 16, CACHE_MENU_STOP = 17, CACHE_MENU_STOP_AND_RESET = 18,
            CACHE_MENU_DELETE = 19;

    /**
     * Refresh action item from the options menu, or null before the menu is created or when
     * refresh was removed; while it is null, the spinner helpers fall back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Menu feature flags and playlist state. With the ringtone, notification and alarm flags
     * false, onCreateItemContextMenu adds none of those entries and onContextItemSelected ignores
     * them. progressWhenReady, needRefresh and playlistExpandable are saved in the instance
     * bundle.
     */
    private boolean progressWhenReady, needRefresh, playlistExpandable,
            ringtoneMenuEnabled = false,
            notificationMenuEnabled = false,
            alarmMenuEnabled = false,
            shareMenuEnabled = true,
            shareActionEnabled = true;

    /**
     * Visibility the blinker will apply to the time text on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound is true between a connection and unbinding or disconnect. serviceBinding is
     * true from bindService until onStop and keeps onStart from binding twice.
     */
    private boolean serviceBound = false, serviceBinding = false;

    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;

    private boolean autoPlayOnStart;
    /**
     * Index to auto-play, or -1; it is reset after its first use in onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The playlist shown by the list. The service's instance replaces it when both are the same
     * playlist, and the manager's playlist replaces it when a load or expansion finishes.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Main-thread handler, created with the activity, used to post dialog changes from the
     * track-info callbacks.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader shoutcastLoader;
    /**
     * Cache sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean retainingInstance;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Connection to AudioService. On connect it caches the service, refreshes the controls and
     * resumes blinking if paused on this playlist, then reconciles the two playlists and may start
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference leads to the service instance,
            // so the activity can call the service's methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the playlists. When the service holds a non-empty copy of this playlist,
            // the activity adopts the service's instance and hands it to the adapter so the
            // current index and state match. When the service has none or an empty one, it
            // receives this activity's playlist. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over autoPlayOnStart. Both are
                // cleared so that a later rebind does not start playback again.
                // Either starts only when the service is stopped, or paused on another playlist.
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame);
                // Example: launched with track 2 while the service is stopped, track 2 plays and
                // both auto-play fields are cleared, so the return skips the first-track case.
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Called when the service connection is lost unexpectedly; only the bound flag is cleared
        // here.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared audio_cache.dat file and
     * requests the station's own cache data; on disconnect the bound flag and the track info
     * loader field are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264222_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            shoutcastLoader = null;
        }
    };

    // Toggles the visibility of the time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the time text alternates
            // between visible and invisible; nothing happens while the time view is not cached.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A negative index means the tapped row has no position, so it is ignored; otherwise the row
     * plays and the play analytics event is logged.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264222");
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as the group id and the row
     * index as the item id, which onContextItemSelected decodes. Track info needs a real item, the
     * ringtone entry also needs telephony hardware, and nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_MENU_SHOW_TRACK_INFO, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(TRACK_MENU_RINGTONE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(TRACK_MENU_NOTIFICATION_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(TRACK_MENU_ALARM_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(TRACK_MENU_SHARE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file at the service's
     * path for it exists on disk.
     */
    private boolean cachedFileExists(String localFilename) {
        return audioCacheService != null && localFilename != null && localFilename.length() > 0
                && new File(audioCacheService.getFilePath(localFilename)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's, the service is
                // updated only if it holds the same playlist identity; a different station's
                // playlist makes the method return early and leaves the service untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its entry is still the track being
                    // played; otherwise the playing item is looked up in the new playlist, first
                    // by item equality and then by URI. Example: the service plays the track at
                    // index 4 and the refreshed list inserted one track before it; the lookup
                    // finds it at 5 and the new playlist's cursor moves there.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before being handed to
                // the service, whether or not an index was remapped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache records of this playlist with files on disk and
     * with the player. activity must be set before execute. doInBackground returns whether any
     * record changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264222 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Download permission and Wi-Fi state are read once per run and used for every
                // track.
                boolean online = NetworkState.isDownloadAllowed();
                boolean wifi = NetworkState.isWifi();

                // With a service bound, the current track of this playlist gets a live state. When
                // the service holds another playlist, currentPlaylist is false, so the live-state
                // branch below is skipped for every row.
                if (activity.audioService != null) {
                    boolean currentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean same = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A record marked cached is unmarked when isDownloadAllowed
                                // reports false or its file is gone. A DOWNLOADED record not yet
                                // marked becomes cached if the file exists and downloads are
                                // allowed, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Local file doesn't exist
                                        activity.audioCacheService.markCached(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi, queued downloads of downloadable non-live items are
                                // queued again; a record left PLAYING or STREAMING for a track
                                // that is not the current one is set to STOPPED.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        !(currentPlaylist && same)) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; a stopped service leaves its record
                            // as it is.
                            if (currentPlaylist && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run. Cached records with a present
                    // file and downloads allowed are skipped, and DOWNLOADED records are promoted
                    // or reset as above.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Wrapped in a Boolean because the raw AsyncTask signature works with Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for a run that changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Polls the service position once a second while playing. The updater reschedules itself on
     * the seek bar when one is cached, otherwise on the time view, and stops rescheduling once the
     * service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A seed playlist,
     * with this class name as id, the effective shuffle mode and repeat off, is placed in the
     * manager's static slot because the intent carries only resource ids and the file name. The
     * intent also requests a save to Radio264222_playlist.json after expanding; completion arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264222_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio264222/radio_playlist_1041433_437239_264222";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.id = getClass().getName();

        Radio264222_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264222_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264222_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264222_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264222_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264222_playlist.json");

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Requests the saved JSON playlist with a maximum age. The manager answers with
     * PLAYLIST_LOADED, handled by adopting the playlist, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.LOAD",
                null, this, Radio264222_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264222_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap its
     * playlist. The scroll position that savePlaylistState stored under listIndex is restored,
     * defaulting to the top. Auto-play is checked here as well as in onServiceConnected because
     * either the playlist or the service connection may arrive second. Without a service nothing
     * is cleared, so the later connection can still start playback.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264222);
            recycler.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The explicit track is played only if the service is stopped, or paused on another
            // playlist; the index is cleared either way so it plays at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file, named by AUDIO_PREFS_NAME, holding the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, to the activity's
     * private preferences. When a playlist exists, its player state name and current index are
     * written too, so its playerState must be non-null here. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);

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
     * The playlist travels through the manager's static current-playlist slot, set before the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.SAVE",
                null, this, Radio264222_PlaylistManager.class);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264222_playlist.json");

        Radio264222_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static final String AUDIO_PREFS_NAME =
            "com.dalroren.radio.al.alam.AudioActivity";

    /**
     * Base-class hook that supplies the layout; audio_main must contain the recycler, the
     * music_controls stub and the contentAdLayout used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the managed dialogs once, and onPrepareDialog refreshes them on each show. The info
     * dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * its child views. OK or cancel clears showingTrackInfo, so a closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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

            case DIALOG_PLEASE_WAIT_FOR_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running fetch and removes the dialog, so
                // the next request builds a fresh one whose onPrepareDialog starts a new fetch.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_PLEASE_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Only a PHONE_TYPE_NONE report from the telephony service returns false; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Hands a track to SetRingtoneService after checks, each failing with its own toast: external
     * storage mounted, a playlist, a valid index, a non-live item, and for the ringtone type a
     * phone radio. type is a RingtoneManager constant here, which getRingtoneTypeName accepts. The
     * service receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
                                    trackItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows refresh progress by expanding the refresh action view when the menu exists. Otherwise
     * progressWhenReady records the request so onCreateOptionsMenu can start it, and the flag also
     * survives recreation in the bundle.
     */
    private void showRefreshSpinner() {
        boolean startProgress = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgress = true;
        }

        progressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh action view and clears any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Formats a track as "Title (Artist, Album, Year)", leaving out missing parts, and the
     * brackets when all three are missing. It appends the URI for remote items, uses the URI alone
     * when there is no title, and wraps the result in the listening_to string. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null &&
                        trackYear.length() > 0;
                String title;
                if (!haveArtist && !haveAlbum && !haveYear) {
                    title = trackTitle;
                }
                else {
                    title = trackTitle + " (";
                    if (haveArtist) {
                        title += trackArtist;

                        if (haveAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveAlbum) {
                        title += trackAlbum;

                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveYear) {
                        title += trackYear;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Applies audio service broadcasts to the controls, but ignores all of them unless the service
     * is on this playlist, so playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other name or null. Preparing and Playing stop the blinker and show
                // pause, and Paused shows play and starts blinking. Stopped resets the time and
                // progress, shows play and clears the title.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come with the SEEK_POSITION extra, 0 when absent; they drive
                // the time label and also the seek bar when one is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already reads no-track.
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is supplied.
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces this activity's
     * playlist, keeping the old repeat mode and the effective shuffle mode. It is then
     * synchronised with the service, shown, and handed to the service when the service had no
     * playlist or the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the field is replaced: the service is re-pointed only when it
                // held no playlist or this activity's previous one.
                boolean playlistReplaced = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistReplaced = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio264222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded playlist is saved again; the expanded branch below skips
                    // this step.
                    savePlaylist();

                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If the service is paused on this playlist, the time text starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistReplaced = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistReplaced = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio264222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden after an expansion broadcast even when the manager
                // supplied no playlist.
                hideRefreshSpinner();
            }
            else if (!"com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only an expansion error needs
                // UI work, hiding the spinner that expandPlaylist showed.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
}
