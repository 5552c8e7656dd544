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

public class Radio264146 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // info about selected station
    int stationIndex = -1;

    // these hold info about the pending permission request so that it can be resumed
    // when the user comes back from the WRITE_SETTINGS settings screen
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested keeps onStart from binding a second time before onServiceConnected sets
     * serviceBound. onStop clears both.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        String savedOrder = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = null != savedOrder ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (null == order) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }


    // get a name for the analytics event, based on the activity name
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // background color of the music controls, taken from the toolbar swatch
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    // constants to control whether we allow the context menu items
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // The request codes are the context menu group ids 1 to 3. pendingPermissionType holds the
        // list position of the item; the ringtone type is chosen from the request code. A denied
        // or empty result sets nothing.
        switch (requestCode) {
            case 1: {   // set Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {   // set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {   // set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // mark the request as handled or cancelled
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    // check whether we can write system settings or not
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // since Android 6.0 (API 23) Marshmallow there's a user-controlled permission for WRITE_SETTINGS
            return Settings.System.canWrite(this);
        } else {
            // prior to Android 6 (API 23), there's no permission for WRITE_SETTINGS
            return true;
        }
    }


    // show a permission-related dialog
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * requestCode is 1, 2 or 3 and travelRequestType is the list position. Both are stored first,
     * because the dialog listeners and onRequestPermissionsResult see only the fields. Any other
     * code is accepted but sets nothing.
     */
    private void requestRingtonePermission(int requestCode, int travelRequestType) {
        // remember the pending request details
        pendingPermissionRequest = requestCode;
        pendingPermissionType = travelRequestType;

        // first we check whether we have write file permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // if we don't have file permission, then we need to ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // the user has denied the permission before, so explain why it is needed
                // and ask again only if they agree
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons and tells them apart by which.
                                // Any value other than the positive button cancels the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // display a standard request for permission, as on first run
                                        ActivityCompat.requestPermissions(Radio264146.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // mark the request as cancelled
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }

                                    default: {
                                        // mark the request as cancelled
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // mark the request as cancelled
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );

            } else {
                // no explanation needed, so we can just display the system permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // we already have file permission
            switch (requestCode) {
                case 1: {
                    setRingtoneFromTrack(travelRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromTrack(travelRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromTrack(travelRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // mark the request as handled
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check for request code corresponding to system Settings permission
        if (requestCode == 50) {
            // we launched the system Settings app so that the user could adjust WRITE_SETTINGS permission
            if (canWriteSettings()) {
                // if the permission has been granted, then we go ahead with the request
                if (-1 != pendingPermissionRequest && -1 != pendingPermissionType) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // mark the request as cancelled
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reached only when canWriteSettings() is false, which happens only from API 23 on. The
     * pending fields survive the trip to the system settings screen and are read back in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int travelRequestType) {
        // remember the pending request details
        pendingPermissionRequest = requestCode;
        pendingPermissionType = travelRequestType;

        // we need the WRITE_SETTINGS permission, so we display an explanatory dialog
        // if the user agrees, we open the system screen where the permission can be granted
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app on the WRITE_SETTINGS screen,
                                // so it must match the application id.
                                settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // mark the request as cancelled
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }

                            default: {
                                // mark the request as cancelled
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // mark the request as cancelled
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }


    // ask the ringtone service to set the given track as a system sound
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Checks run in this order, and each failure shows its own toast and returns: external
        // storage mounted ("mounted" is the value of Environment.MEDIA_MOUNTED), playlist present,
        // position valid, item not a live stream, and for ringtones a device with telephony. Only
        // then is SetRingtoneService started.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds may be set on devices without telephony; only
                    // the ringtone is refused.
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder and the ringtone type as
                    // extras. Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver,
                    // which does nothing with them.
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    // display name of a ringtone type
    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
        // callers must pass one of the three RingtoneManager constants.
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // non-audioItem item
        int audioItemPosition = item.getItemId();
        if (audioItemPosition == -1) {
            // it's up to the superclass to handle it
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: {   // set ringtone
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is checked first. Once it is granted, now or on return from
                    // the system settings screen, the storage permission is checked, and only then
                    // is the sound set. The group id doubles as the permission request code, so
                    // onRequestPermissionsResult maps 1, 2 and 3 back to the same ringtone types.
                    if (canWriteSettings()) {
                        // first we check whether we have write file permission
                        requestRingtonePermission(1, audioItemPosition);
                    } else {
                        // we need the WRITE_SETTINGS permission first
                        requestWriteSettingsPermission(1, audioItemPosition);
                    }
                }
                break;
            }

            case 2: {   // use as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // first we check whether we have write file permission
                        requestRingtonePermission(2, audioItemPosition);
                    } else {
                        // we need the WRITE_SETTINGS permission first
                        requestWriteSettingsPermission(2, audioItemPosition);
                    }
                }
                break;
            }


            case 3: {   // use as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // first we check whether we have write file permission
                        requestRingtonePermission(3, audioItemPosition);
                    } else {
                        // we need the WRITE_SETTINGS permission first
                        requestWriteSettingsPermission(3, audioItemPosition);
                    }
                }
                break;
            }


            case 4: {   // share
                if (shareAllowed) {
                    int messageResId;
                    Intent sendIntent = null;

                    // get the selected item
                    if (null != playlist) {
                        // A null item or a missing playlist shows an error toast, and no share
                        // sheet is started.
                        AudioItem audioItem = playlist.getItem(audioItemPosition);

                        if (null != audioItem) {
                            String message = getNowPlayingText(audioItem);
                            // An empty message is replaced by the listening_to text built from
                            // StationNames for stationIndex.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }

                    if (null != sendIntent) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 6: {   // track info
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(audioItemPosition);

                    if (null != audioItem) {
                        // save a reference to the pending track
                        pendingTrack = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {  // download audio file to device, then play it
                AudioItem audioItem = null;
                if (null != playlist) {
                    audioItem = playlist.getItem(audioItemPosition);
                }

                // don't do anything if this item is not downloadable
                if (null != audioItem &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    // Codes from RequestCodes.next() keep the load and autoplay PendingIntents
                    // apart. The system treats two PendingIntents with equal intents (extras
                    // ignored) and equal request codes as the same one. With flags 0 it returns
                    // the existing one with its old extras.
                    int requestCode = RequestCodes.next();

                    Playlist queuedPlaylist = playlist;
                    String queuedTitle = audioItem.title;

                    Intent autoPlayIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", audioItemPosition);
                    autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    if (null != queuedPlaylist) {
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", queuedPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264146_PlaylistManager.getActionPrefix());
                    if (null != queuedTitle && !queuedTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", queuedTitle);
                    }

                    // automatically reload playlist when autoplay service is ready
                    Intent loadPlaylistIntent = Radio264146_PlaylistManager.createLoadIntent(this,
                            "Radio264146_playlist.json");
                    PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(
                            this, RequestCodes.next(), loadPlaylistIntent, 0);
                    autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadPlaylistIntent);

                    PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    // A null PendingIntent ends the handling with a toast; returning true still
                    // marks the menu item as consumed.
                    if (null == pendingAutoPlayIntent) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Both branches pass the same URI and autoplay PendingIntent to the cache
                    // service.
                    if (null != audioCacheService) {
                        // we can call the download service directly
                        audioCacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);

                    } else {
                        // we don't have the cache service reference
                        // so we need to send a message to the cache service to do the work
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                        startService(downloadIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264146");
                }
                break;
            }


            case 12: {  // download audio file to device
                AudioItem audioItem = null;
                if (null != playlist) {
                    audioItem = playlist.getItem(audioItemPosition);
                }

                // don't do anything if this item is not downloadable
                if (null != audioItem &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    if (null != audioCacheService) {
                        // we can call the download service directly
                        audioCacheService.queueDownload(audioItem.uri);

                    } else {
                        // we don't have the cache service reference
                        // so we need to send a message to the cache service to do the work
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }


            case 13: {  // cancel audio file download
                // make sure we have a valid playlist and cache service reference
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(audioItemPosition);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }


            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15: {  // play the item
                playTrack(audioItemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264146");
                break;
            }

            case 16: {  // pause the item
                // make sure we have a valid audio service reference and that this is the current track
                if (null != audioService && null != playlist &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(audioItemPosition)) {
                    // set service's player type and player-specific flags
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // tell service to pause
                    Intent mediaPlayerIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(mediaPlayerIntent);
                }
                break;
            }

            case 17: {  // stop the item
                // make sure we have a valid audio service reference and that this is the current track
                if (null != audioService && null != playlist &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(audioItemPosition)) {
                    // set service's player type and player-specific flags
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // tell service to stop
                    Intent mediaPlayerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(mediaPlayerIntent);
                }
                break;
            }

            case 18: {  // reset/rewind the item
                if (null != audioService && null != playlist) {
                    // success records whether anything changed. The current track is rewound and
                    // its cached progress reset. Any other row only has its cached progress reset,
                    // which needs the cache service. With neither, the list is not redrawn.
                    boolean success = false;

                    // check whether this is the current track of the currently-playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(audioItemPosition)) {
                        // set service's player type and player-specific flags
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (null != audioCacheService) {
                            // Progress is keyed by the playlist's cache index for the row, not by
                            // the row position.
                            audioCacheService.updateProgress(playlist.getUri(audioItemPosition), 0);
                        }
                        success = true;

                    } else if (null != audioCacheService) {
                        audioCacheService.updateProgress(playlist.getUri(audioItemPosition), 0);
                        success = true;
                    }

                    // if we changed the data, then update the UI
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {  // delete cached item
                AudioItem audioItem = null;
                if (null != playlist) {
                    audioItem = playlist.getItem(audioItemPosition);
                }

                if (null != audioItem) {
                    // Deleting works with or without the bound cache service; unbound, a DELETE
                    // intent carries the URI.
                    if (null != audioCacheService) {
                        // we can call the cache service directly
                        audioCacheService.deleteItem(audioItem.uri);

                    } else {
                        // we don't have the cache service reference
                        // so we need to send a message to the cache service to do the work
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            default: {
                // it's up to the superclass to handle it
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    // build the "listening to" message from the item's title, album, year and artist,
    // or from its URI if it has no title
    private String getNowPlayingText(AudioItem audioItem) {

        String artistAlbumText = "";

        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                // title is OK

                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean albumAvailable = (null != album && album.length() > 0);
                boolean yearAvailable = (null != year && year.length() > 0);
                boolean artistAvailable = (null != artist && artist.length() > 0);
                // Worked example: title "Song", album "Live", year "1999", artist "Band" gives
                // "Song (Live, 1999, Band)". Without the album it is "Song (1999, Band)". With
                // only the artist it is "Song (Band)". With none of the three the title stays
                // bare.
                if (albumAvailable || yearAvailable || artistAvailable) {
                    String details = title + " (";
                    if (albumAvailable) {
                        details += album;
                        if (yearAvailable) {
                            details += ", " + year;
                        }
                        if (artistAvailable) {
                            details += ", " + artist;
                        }
                    } else if (!yearAvailable) {
                        if (artistAvailable) {
                            details += artist;
                        }
                    } else {
                        details += year;
                        if (artistAvailable) {
                            details += ", " + artist;
                        }
                    }
                    details += ")";
                    title = details;
                }
                // append the item's URI where it has one to share
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                artistAlbumText = title;
            } else {
                // no title, so use the URI if it is available
                String uri = audioItem.uri;
                if (null != uri && uri.length() > 0) {
                    artistAlbumText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, artistAlbumText);
    }


    // back button was clicked
    @Override
    public void onBackPressed() {
        // let the OS handle things
        super.onBackPressed();
    }

    // info in order to display track info
    TrackInfoTask trackInfoTask;
    /**
     * pendingTrack is the item whose info is being fetched. It is saved across recreation as
     * GettingTrackInfo and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;

    // track info dialog box
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * lastBadHtml is the URI of the last stream that returned no stream info, and info for that
     * URI is not fetched again. It is volatile because the stream-info callback writes it.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private boolean progressStartFlag;
    private boolean needRefresh;
    private MenuItem refreshMenuItem;


    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE. The list
     * position and player state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity",MODE_PRIVATE);
    }

    // save the playlist
    private void savePlaylist() {

        // The playlist object goes through the manager's static setCurrentPlaylist before the SAVE
        // intent starts. The intent carries only the file name, which must match loadPlaylist and
        // expandPlaylist.
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.action.SAVE",
                null, this, Radio264146_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264146_playlist.json");
        Radio264146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private CacheSyncTask infoTask;

    // restore saved state, then set up the controls, the list and the playlist
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264146_activity_title);

        // The stub is replaced by the music controls layout. With NO_ID the inflated view keeps
        // the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // get references to the views
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // onCreate requires R.id.recycler in the layout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // restore the state of the Track Info dialog, if it was open
            // this will be restored in onPrepareDialog()
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // get the html last seen that did NOT have stream info
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // get the saved AudioItem that we were getting stream info for, if any
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrack) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressStartFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // check the starting intent for special extras
        boolean immediateStartRequested;
        Intent startingIntent = getIntent();
        if (null != startingIntent) {
            // track to play automatically, and whether we were started from the notification
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack",-1) : -1;
            immediateStartRequested = startingIntent.getBooleanExtra("fromNotification",false);
        } else {
            immediateStartRequested = false;
        }

        // by default, if this is not a restored instance, then we automatically start playback
        // of the first available playlist track
        autoPlayPending = (savedInstanceState == null) && !immediateStartRequested;

        // check whether a playlist needs to be loaded
        // if a playlist reload is in progress, then get the progress indicator updated
        if (!Radio264146_PlaylistManager.isLoading(this)) {

            // check whether the playlist has entries that need expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264146_track_types,
                    R.array.Radio264146_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, the value onRestart passes as
                // 86400000L. It drops to 0 while track info is shown or being restored.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // if it's not expandable, then just build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String folderName = "Radio264146/radio_playlist_1041433_437239_264146";
                expander.path = folderName;
                expander = expander.fromResources(this,
                        R.array.Radio264146_track_files,
                        R.array.Radio264146_track_titles,
                        R.array.Radio264146_track_descriptions,
                        R.array.Radio264146_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        } else {
            // While the manager is still loading, playlistExpandable is recomputed only on a fresh
            // start; a restored instance keeps the saved flag. The playlist itself arrives later
            // with PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264146_track_types,
                        R.array.Radio264146_track_files);
            }
            if (Radio264146_PlaylistManager.isExpanding(this)) {
                // update the progress indicators
                updateRefreshMenuItem();
            }
        }

        // set volume control stream so the volume buttons will control the correct volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize content view ad
        AdManager.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }

        // apply default toolbar colors
        int textColor = -1;
        applyToolbarColors(textColor);
    }


    private int rotation = -1;
    private int autoPlayTrack = -1;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * This handler is bound to the thread that constructs the activity. The track info callbacks
     * post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private boolean titleVisible = false;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If reference.get() returns null, audioService is null and the null checks below skip
            // the setup.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // request the current NowPlaying title & playerState
            refreshPlaybackUi();
            // The blinking time display is restarted for a paused service, since the Paused
            // broadcast may have been sent while this activity had no receiver registered.
            if (null != audioService && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is loaded there yet. This
                // activity's playlist is handed to the service, and the service is set to the
                // stopped state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // inject the current playlist into the service
                    audioService.setPlaylist(playlist);

                    // set player state to STOPPED
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {

                    // For the same playlist the activity switches to the service's object, so both
                    // share one current index and playback state. A different playlist in the
                    // service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // set player state to STOPPED and trigger refresh of list view
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // play the requested track index, as in refreshList only if service is stopped, or a
                // different playlist is being managed
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // play the track
                    if (audioService.isStopped() || (audioService.isPaused() && !correctPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play the first track
                    if (audioService.isStopped() || (audioService.isPaused() && !correctPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264146_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };


    // finish initializing ads
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // initialize content view ad
        AdManager.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }


    private TrackInfoLoader loadTask;


    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible. States other
            // than Paused stop it and leave the view visible.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });


    /**
     * The mode is set on both the activity's playlist and the service's, which can be different
     * objects. The enum name is then stored with a synchronous commit. A null or empty message
     * shows no toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // tell active playlist object about the new shuffle mode, if available
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        // set shuffle mode variable
        Playlist listBeingPlayed = null;
        if (null != audioService) {
            listBeingPlayed = audioService.getPlaylist();
        }
        // tell active service playlist object about the new shuffle mode, if available
        if (null != listBeingPlayed) {
            listBeingPlayed.shuffleMode = shuffleMode;
        }

        // save preference for shuffle mode
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // display toast
        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    // show or make brief toast message
    private Toast toast = null;

    private void showToast(String message) {
        if (null != message && 0 < message.length()) {
            // One Toast is reused, so repeated taps update a single message instead of creating a
            // new one each time.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Same pattern as setShuffleMode: the service, the playlist and the REPEAT_MODE preference are
     * updated, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // set RepeatMode variable
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        // save preference for repeat mode
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // display toast
        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }


    // apply customized toolbar colors
    // text color should be -1 if you want to just use the default
    private void applyToolbarColors(int textColor) {
        // textColor -1 means use the toolbar_theme text color; without that theme attribute the
        // stored toolbarTextColor is kept. The tint starts as the text color and is replaced by
        // the theme's tint when the theme exists.
        if (textColor == -1) {
            // get the default text color for toolbar_theme
            int themeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,themeId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // set the default tint color to be whatever the text color is
        toolbarTintColor = toolbarTextColor;

        // if we have a custom theme for Toolbar, then we can check for a different tint color
        int themeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
        if (themeId != 0) {
            // get the default tint color for Toolbar
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,themeId),toolbarTextColor);
        }

        // update play button, track title, and current time view
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (null != playButtonView) {
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (null != pauseButtonView) {
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setTextColor(toolbarTextColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (null != stopButtonView) {
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // a vibrant color of -1 means that no swatch color is available
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 leaves the controls background alone. The text color is applied either way, and -1
        // there also means the theme default.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // vibrant color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // these updates are only relevant if the playlist being managed by the service
                // is the one being managed by this activity
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(playerStateString)) {
                    case Preparing: {

                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {

                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Stopping clears the title, except that a shown no_track text stays.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String description = "";
                            setTrackTitle(description);
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();

                        // swap the pause and play buttons
                        updatePlayPauseButtons(true);

                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                    {
                        // do nothing for this state
                        break;
                    }
                }

                // refresh UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek position goes to the seek bar as its progress and to the time label
                // through TimeFormatter; a missing extra counts as 0.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeStr);

                } else {
                    // no seekbar, but we can still set the current time if we have a textview for it
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

                    String timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeStr);
                }

            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // if the extra is not set, then show the "no track" text
                String titleString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A non-empty title that arrives while the service
                // is stopped is blanked, unless no_track is already shown.
                if (null == titleString || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else {
                    // if we have a new title, and the player is stopped,
                    // but we're not displaying the "no title" text,
                    // then display it with no track title
                    if (null != audioService) {
                        if (AudioService.PlaybackState.Stopped == audioService.getState()) {
                            if (null != statusText &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                titleString = "";
                            }
                        }
                    }
                }

                setTrackTitle(titleString);

            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update

            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String newMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (null != newMessage) {
                    setTrackTitle(newMessage);
                }
            }
        }
    }

    // is the service playing our current playlist?
    private boolean isPlayingThisPlaylist() {
        return (null != audioService) && (null != playlist) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String statusText;

    private void setTrackTitle(String newTitle) {
        // statusText is kept even when the view is missing, so it can be saved and restored as
        // StatusText.
        statusText = newTitle;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(newTitle);
        }
    }

    // update the current time view
    private void setCurrentTimeText(String newTime) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(newTime);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,"material");
    }

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // The play button always injects this activity's playlist and plays its current
                // index, or index 0 without a playlist, whatever the service held before.
                if (null != audioService) {
                    // inject the current playlist into the audioservice
                    audioService.setPlaylist(playlist);

                    // set player type
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    // force audio service to reinitialize with the desired track
                    int newTrackIndex = 0;

                    if (null != playlist) {
                        newTrackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", newTrackIndex);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264146");
                }

            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    // pause the playlist
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    // stop the playlist
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist the service moves. Otherwise only the
                // selection in the activity's playlist moves and the list is redrawn; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    // rewind the playlist
                    Intent priorIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(priorIntent);

                } else {
                    // only move within the playlist if it's not playing

                    if (null != playlist) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // handle error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // advance the playlist
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                } else {
                    // only advance the playlist if it's not playing

                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // handle error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // toggle the shuffle mode
                Playlist.ShuffleMode playlistMode = getPlaybackOrder();
                // Anything other than SEQUENTIAL counts as shuffle on, so a tap switches it off.
                if (Playlist.ShuffleMode.SEQUENTIAL == playlistMode) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // step to the next repeat mode
                Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }


    private void refreshList() {
        // display playlist
        if (null == recyclerView) {
            return;
        }

        // The adapter is created on first use and later only gets the new playlist. The list then
        // scrolls to listIndex from savePlaybackState, or to 0 if none is stored.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio264146));

        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the saved position in the list
        SharedPreferences state = this.getPreferences(MODE_PRIVATE);
        if (null != state) {
            int scrollIndex = state.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // autoplay first track if appropriate
        if (null != playlist && null != audioService) {

            if (autoPlayTrack >= 0) {
                // start autoplay immediately if service is stopped, or a different playlist is being managed
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !correctPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!autoPlayPending) {
                    return;
                }
                // start autoplay immediately if service is stopped, or a different playlist is being managed
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !correctPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // start playing a track
    private void playTrack(int position) {

        // The row is selected first, so injectPlaylist hands over the playlist with that index
        // current. Nothing starts without an adapter item at that position or without an
        // audioService reference.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        // get info on the selected item, and make sure it is valid
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(position);
        }

        if (null != item && null != audioService) {

            // inject the current playlist into the audioService
            audioService.setPlaylist(playlist);

            // set player type
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi write the new track's title,
            // since it sets the title only while that reference is null.
            trackTitleView = null;

            // bind the service if not already bound
            if (!serviceBound) {
                // While unbound, the play intent is reused to bind, and the UI refresh happens in
                // onServiceConnected.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // update the track title
            refreshPlaybackUi();
        }
    }


    // ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMilliseconds) {

        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.action.LOAD",
                null, this, Radio264146_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264146_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);

    }

    // ask the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {

        // An empty playlist with the same folder, source, modes and id as the one built in
        // onCreate goes through the static setter before the intent starts. The intent carries the
        // four resource array ids. SAVE_AFTER_EXPANDING has the result written without a separate
        // savePlaylist.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264146_PlaylistManager.class);

        // create the expander object
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String folderName = "Radio264146/radio_playlist_1041433_437239_264146";
        expander.path = folderName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // create the playlist we want to expand
        Radio264146_PlaylistManager.setCurrentPlaylist(expander.build());

        // store the expansion parameters as extras
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264146_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264146_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264146_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264146_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264146_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // update the rotating-progress-indicator
        updateRefreshMenuItem();
    }


    // refresh the track title and current time
    private void refreshPlaybackUi() {
        // Nothing happens unless the service is playing this playlist. A position of -1 shows
        // 0:00. While playing, progressTask runs after 1000 ms and keeps rescheduling itself.
        if (null != audioService && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                String timeStr;
                if (-1 != currentTime) {
                    timeStr = TimeFormatter.format(currentTime);
                } else {
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.removeCallbacks(progressTask);
                    currentTimeView.postDelayed(progressTask, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    // save list position
    private void savePlaybackState() {
        if (null != layoutManager) {
            // update the list position
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // replace the -1 ("no such item") value with the top of the list
            if (-1 == scrollIndex) {
                scrollIndex = 0;
            }
            SharedPreferences state = this.getPreferences(MODE_PRIVATE);
            if (null != state) {
                SharedPreferences.Editor editor = state.edit();
                if (null != editor) {
                    editor.putInt("listIndex", scrollIndex);
                    if (null != playlist) {
                        // playerState stores the enum name of the playlist's playback state.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); // for playlists, -1 = no current track
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This task runs once a second while the service reports playing and stops rescheduling once
     * it does not. A position of -1 sets the seek bar to -1 and shows 0:00.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int currentTime = audioService.getPosition();
                    if (-1 != currentTime) {
                        seekBar.setProgress(currentTime);
                        String timeStr = TimeFormatter.format(currentTime);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(currentTime);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }

                } else {
                    // no seekbar, but we can still set the current time if we have a textview for it
                    int currentTime = audioService.getPosition();
                    if (-1 != currentTime) {
                        String timeStr = TimeFormatter.format(currentTime);
                        setCurrentTimeText(timeStr);
                    } else {
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    private void updatePlayPauseButtons(boolean isPlaying) {

        // only show the playing state if the service is playing this playlist
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        // get the buttons if we don't already have references to them
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // toggle button visibility
        if (null != playButton) {
            // if it's playing, then we want the Pause button. if it's not playing, then we want the Play button
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // toggle button visibility
        if (null != pauseButton) {
            // if it's playing, then we want the Pause button. if it's not playing, then we want the Play button
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // show the refresh progress indicator
    private void updateRefreshMenuItem() {

        if (null != refreshMenuItem) {
            // start the "we're doing something" icon animation
            MenuItemCompat.expandActionView(refreshMenuItem);
            // progressStartFlag is also saved in onSaveInstanceState, so a start asked for before
            // recreation is replayed by onCreateOptionsMenu.
            progressStartFlag = false;

        } else {
            // the menu hasn't been created yet, so remember to start the indicator
            // when onCreateOptionsMenu() runs
            progressStartFlag = true;
        }
    }

    private void hideRefreshProgress() {

        if (null != refreshMenuItem) {
            // stop the "we're doing something" icon animation
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartFlag = false;
    }

    @Override
    protected void onStart() {

        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // establish the connection to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start on the local broadcast manager,
        // and it is unregistered and nulled in onStop. The null checks keep a second onStart from
        // registering twice.
        if (null == audioServiceReceiver) {

            // define filters for broadcast messages we accept
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver class and register it to receive broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {

            // define filters for broadcast messages we accept
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver class and register it to receive broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {

            // define filters for broadcast messages we accept
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver class and register it to receive broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    private PlayerType sourceType = PlayerType.STREAM;

    // true if the device has telephony (or its type can't be determined)
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option is then offered.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // save any unsaved changes
        if (playlistExpandable && !Radio264146_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // detach the connection to the service
        if (serviceBound) {
            // Unbinding clears bindRequested too, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();

        if (null != seekBar) {
            seekBar.removeCallbacks(progressTask);
        }
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressTask);
        }

        // Both view references are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    // whether the share action is shown in the options menu
    private boolean showShare = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // see whether we need to show the rotating-progress-indicator
        // and keep track of whether we'll be able to show it immediately or not
        if (needRefresh) {
            // The refresh item is kept only for expandable playlists; otherwise it is removed and
            // refreshMenuItem stays null.
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean startRefreshAction = progressStartFlag;
            if (startRefreshAction) {
                // update the refresh indicator
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = false;

        switch (item.getItemId()) {

            // No track lookup is done: this option always reports that there is no current track.
            case R.id.goto_current_track: {
                // show a Toast message indicating there is no track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // we consumed the event
                success = true;
                break;
            }

            case R.id.refresh: {
                // save playback state
                savePlaybackState();

                expandPlaylist();

                // log an analytics event for pressing the button
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264146");

                success = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    success = true;
                }
                break;
            }

            case R.id.share: {
                String message = "";

                // Priority: the service's now-playing text and remote URI while it is active, then
                // the playlist's current item, then the station name.
                if (null != audioService && audioService.hasTrack()) {
                    // get info on the current track

                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // otherwise get info from the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = getNowPlayingText(audioItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                success = true;
                break;
            }

            // The shuffle items leave success false, so the superclass is also asked and its
            // result is returned.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            }

            case R.id.stop: {
                if (null != audioService) {
                    // stop the playlist
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            }

            default:
                break;
        }

        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                // let the superclass handle it
                return true;
            }

        } else {
            return true;
        }

        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // save list position
        savePlaybackState();

        retainedInstance = false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainedInstance is true only between this call and the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a fetch is pending; onCreate treats its presence
        // as a track info restore.
        if (null != pendingTrack) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // get the html last seen that did NOT have stream info
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // are we currently displaying the trackInfo dialog?
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // if we're displaying the trackInfo dialog, then save its scroll position
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info data, in case a configuration change requires us to remove and restore it
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // remember whether the refresh indicator must be started once the menu is ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartFlag);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        // put the playlist expandability flag into state
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task here keeps its callback from reaching dialogs of a destroyed
        // activity.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        Radio264146 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatesMade = false;

            // Nothing is checked without the playlist and the bound cache service, and the result
            // is then false.
            if (null != currentPlaylist && null != activity.audioCacheService) {

                // see whether cached files can be checked at all
                boolean requireFileExists = NetworkState.isWifi();

                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (null != activity.audioService) {
                    boolean hasCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current item when the service plays another
                    // playlist.
                    AudioItem currentItem = hasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // loop through all items in list
                    int numPlaylistTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numPlaylistTracks && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (null == audioItem) {
                            // this item is invalid, so skip it
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean thisIsTheCurrentItem = audioItem.isSameAs(currentItem);

                        // don't update if the item is no longer in the cache
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A cached item whose file is gone loses the mark. A DOWNLOADED item
                            // whose file exists gains it; otherwise it falls back to NONE.
                            if (cacheItem.cached) {
                                // the file is marked as cached, so make sure it still exists
                                if (!(requireFileExists && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.markCached(uri, false);
                                    updatesMade = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // if the file exists, mark it as cached, else reset its state
                                if (requireFileExists && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatesMade = true;
                            }

                            // download the item if it has been queued
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items go to the download queue only when downloads are
                            // allowed and the item is a downloadable file, not a stream.
                            if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    !(hasCurrentPlaylist && thisIsTheCurrentItem)) {
                                // this item is no longer playing, so mark it as stopped
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updatesMade = true;
                            }
                        }

                        // is this item the current item?
                        if (hasCurrentPlaylist && thisIsTheCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updatesMade = true;
                        }
                    }
                } else {
                    // no audio service, so only check the cached files
                    int numPlaylistTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numPlaylistTracks && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (null == audioItem) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (requireFileExists && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.markCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (requireFileExists && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updatesMade = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                // no AudioCacheService connection, so nothing can be updated
            }

            return new Boolean(updatesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean updatesMade = (Boolean) result;

            // The list is redrawn only after a completed run that changed at least one item.
            if (!isCancelled() && updatesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Dialog 2 is the track info dialog, dialog 3 the progress shown while info is
            // fetched. Each is created once, and onPrepareDialog fills it on every show.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears showingTrackInfo, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

                        .create();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item and removes dialog 3.
                        // The next showDialog(3) builds it anew and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // no UI update is needed for ringtone results
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see whether the service has no playlist or is managing the same playlist
                boolean isCurrentPlaylist = false;
                if (null != audioService) {
                    if (null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode  = getPlaybackOrder();

                // get the new playlist object
                Playlist playlistRead = Radio264146_PlaylistManager.getCurrentPlaylist();
                if (null != playlistRead) {
                    playlist = playlistRead;

                    // Every load keeps the repeat mode of the playlist it replaces (OFF if none) and
                    // takes the shuffle mode from getPlaybackOrder, whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs before refreshList, so the list is built with the service's
                    // current track already selected in the new playlist.
                    syncServicePlaylist(playlist);

                    // refresh the list of tracks
                    refreshList();

                    // resave the list to disk so that we don't lose any changes
                    savePlaylist();

                    // send new settings to the existing audioService
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (null != audioService && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there is no saved playlist, so expand it from the resources
                expandPlaylist();

            } else if ("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see whether the service has no playlist or is managing the same playlist
                boolean isCurrentPlaylist = false;
                if (null != audioService) {
                    if (null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode  = getPlaybackOrder();

                // get the new playlist object
                Playlist playlistRead = Radio264146_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case there is no savePlaylist here: expandPlaylist asks the
                // manager to save after expanding.
                if (null != playlistRead) {
                    playlist = playlistRead;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the list of tracks
                    refreshList();

                    // send new settings to the existing audioService
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // re-hide the rotating-progress-indicator
                hideRefreshProgress();

            } else if ("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.dalroren.radio.al.alam.Radio264146.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf needs the STATUS extra to be the exact name of a
                    // PlaylistStatus constant; any other string throws
                    // IllegalArgumentException. Only an expansion error needs UI work, to stop the
                    // indicator started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // re-hide the rotating-progress-indicator
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }
    }

    // hand a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // With no service playlist the new one is injected as it is. The callers pass the
            // playlist field itself as newPlaylist, so the matches test compares the service's
            // copy with the new one.
            if (null != audioServicePlaylist) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service holding some other playlist is left alone, and nothing is
                    // injected.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up again, first as an item
                    // and then by URI. Example: the service is on index 3 but a reload moved that
                    // track to index 5; indexOf finds 5 and that index is selected below. If
                    // neither lookup finds it, trackIndex is -1 and the new playlist's selection
                    // is left as it was.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // look up the service's current item in the new playlist
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (null != audioServiceItem) {
                            trackIndex = newPlaylist.indexOf(audioServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // select the item in the new playlist
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // keep the playing state of the service
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // a list item was clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264146");
    }

    // build the context menu for a list item
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {

        // Item ids carry the row position and group ids the action handled in
        // onContextItemSelected. Invalid positions get no entries, and the ringtone entry also
        // needs telephony.
        if (null != playlist && playlist.isValidIndex(menuItemIndex)) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // no audioItem
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    // get things set up for the dialog box before we display it
    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogBox) {
        super.onPrepareDialog(dialog, dialogBox);

        // The fields are filled before showDialog(2) or restored in onCreate. Null or empty
        // artist, album, year, stream and description sections are hidden together with their
        // headings.
        if (dialog == 2) {
            // update track info dialog box
            if (showingTrackInfo && null != trackInfoView) {
                // get references to views
                TextView valueView;

                // Title section - main Heading
                valueView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != valueView) {
                    String stringToUse;
                    if (null != trackInfoTitle &&
                            trackInfoTitle.length() > 0) {
                        stringToUse = trackInfoTitle;
                    } else {
                        stringToUse = getString(R.string.track_has_no_title);
                    }
                    valueView.setText(stringToUse);
                }

                // Artist section
                View headerView;
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                View headerLineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist &&
                        trackInfoArtist.length() > 0) {
                    if (null != headerView) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != valueView) {
                        String stringToUse = trackInfoArtist;
                        valueView.setText(stringToUse);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headerView) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (null != valueView) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Album section
                headerView = trackInfoView.findViewById(R.id.album_heading);
                headerLineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum &&
                        trackInfoAlbum.length() > 0) {
                    if (null != headerView) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != valueView) {
                        String stringToUse = trackInfoAlbum;
                        valueView.setText(stringToUse);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headerView) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (null != valueView) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Year section
                headerView = trackInfoView.findViewById(R.id.year_heading);
                headerLineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear &&
                        trackInfoYear.length() > 0) {
                    if (null != headerView) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != valueView) {
                        String stringToUse = trackInfoYear;
                        valueView.setText(stringToUse);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headerView) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (null != valueView) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Stream info (from Shoutcast) section
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast &&
                        trackInfoShoutcast.length() > 0) {
                    if (null != headerView) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != valueView) {
                        String stringToUse = trackInfoShoutcast;
                        valueView.setText(stringToUse);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headerView) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (null != valueView) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                // Description section
                headerView = trackInfoView.findViewById(R.id.description_heading);
                headerLineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription &&
                        trackInfoDescription.length() > 0) {
                    if (null != headerView) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (null != valueView) {
                        String stringToUse = trackInfoDescription;
                        valueView.setText(stringToUse);
                        valueView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != headerView) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (null != headerLineView) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (null != valueView) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialog == 3) {
            // only do this if there's an actual pending operation for this dialog
            if (null != pendingTrack) {
                final AudioItem selectedItem = pendingTrack;

                if (selectedItem.type.isLiveStream()) {
                    // this is a streaming media item

                    // if the URL is different from the last one that returned no info,
                    // then we'll launch a task to download the stream info
                    if (isNewHtml(selectedItem.uri)) {

                        // save a reference to the pending track
                        pendingTrack = selectedItem;

                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public void onError(String url, int code) {
                                // onStreamInfo follows with StreamInfo.empty()
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // remember URLs that returned no stream info
                                if (null == streamInfo || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = selectedItem.uri;
                                }
                                showTrackInfo(selectedItem, streamInfo);
                            }
                        });

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{selectedItem.uri});
                        return;
                    }

                    // this URL returned no info before, so show the item without stream info
                    showTrackInfo(selectedItem, StreamInfo.empty());
                    return;
                }

                // this is a media file

                // save a reference to the pending track
                pendingTrack = selectedItem;

                TrackInfoListener fileInfoCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        // A null result or tag falls back to the item as the playlist holds it.
                        final AudioItem info = selectedItem;
                        if (null != handler) {
                            // Dialog changes are posted through handler, whatever thread the
                            // callback runs on.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = null != trackInfo && null != trackInfo.title ? trackInfo.title : info.title;
                                    trackInfoAlbum = null != trackInfo ? trackInfo.album : info.album;
                                    trackInfoArtist = null != trackInfo ? trackInfo.artist : info.artist;
                                    trackInfoYear = null != trackInfo ? trackInfo.year : info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = info.description;

                                    // reset the scroll Y position of the description screen
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (selectedItem.isAsset()) {
                    // user selected an asset file
                    AssetInfoTask infoTask = new AssetInfoTask(fileInfoCallback);
                    trackInfoTask = infoTask;

                    try {
                        String localUri = selectedItem.uri;
                        String folderName = null != playlist ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder opens "a.mp3".
                        String assetPath = null != folderName && !"".equals(folderName)
                                ? folderName + "/" + localUri : localUri;
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(selectedItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // user selected a file that is not an asset
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileInfoCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{selectedItem.uri});
                return;
            }

            // there is no task to execute, so just dismiss the dialog
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // true if this URL is not the last one that returned no stream info
    private boolean isNewHtml(String newHtml) {
        // A null URI is never new, so it never starts a fetch.
        return null != newHtml && !newHtml.equals(lastBadHtml);
    }

    // show track information for the selected item
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // we're done fetching info, so remove the task reference
        trackInfoTask = null;
        // The task and pending item are cleared at once; the dialog switch is posted.
        pendingTrack = null;

        // show the trackInfo dialog
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the "loading" dialog, if applicable
                    removeDialog(3);

                    setTrackInfo(audioItem, streamInfo);

                    // reset the scroll Y position of the description screen
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // fill in the track info fields from the item and its stream info
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastInfo;

        // Example: title "News" with song title "Song" becomes "News", two line separators,
        // then "Song". A status other than 0 shows the online text. Without stream info only
        // the title is kept and the stream section is empty.
        if (null != streamInfo && streamInfo != StreamInfo.empty()) {
            String eolString = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eolString + eolString + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            shoutcastInfo = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + eolString +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners)) + eolString +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + eolString +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + eolString +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));

        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;

        // for streams, there is no artist, album, or year
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    // true if the cache service knows a path for this file and the file exists
    private boolean cachedFileExists(String fileName) {
        // False without the cache service or for a null or empty name. Otherwise the service maps
        // the name to a path and File.exists decides.
        return null != audioCacheService && null != fileName && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264146_activity_title);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
        // status loads with the one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264146_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
