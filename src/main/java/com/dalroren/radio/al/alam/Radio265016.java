/*
 * Shows a radio station list and controls playback of it through a bound AudioService, while a
 * playlist manager service loads, expands and saves the list and AudioCacheService tracks
 * downloaded files. Services report back through local broadcasts, which three receivers handle;
 * onStart registers them and onStop removes them. User actions go out as startService intents. The
 * playlist field is the central shared state: the activity builds it or receives it, hands the
 * same object to the audio service, and uses isPlaybackActive to ignore playback broadcasts for
 * other playlists. Row context menus set a track as ringtone, notification or alarm sound after
 * permission checks, share a listening text, manage downloads, or open a track info dialog that
 * background tasks fill in.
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
 * Serves as the click listener for the transport buttons and as both listeners that
 * updateTrackList passes to AudioListAdapter, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Radio265016 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Passed to Analytics.logEvent as the first argument and returned by
     * getActivityTypeForAnalytics.
     */
    private static final String appShortName = "Radio";

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the short name and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEvent() {
        return appShortName.toLowerCase() + "_event";
    }

    /*
     * Intent actions
     */
    private static final String ACTION_PLAY = "com.dalroren.radio.al.alam.audio.action.PLAY";
    /**
     * Sent by onStart as the action of the bind intent when no audio service connection exists or
     * is pending.
     */
    private static final String ACTION_START = "com.dalroren.radio.al.alam.audio.action.START";

    /**
     * Used only when cacheService is still null: the download request then goes to
     * AudioCacheService as a started-service intent.
     */
    private static final String ACTION_DOWNLOAD = "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD";
    /**
     * Used like ACTION_DOWNLOAD, as the started-service fallback for deleting a cached file when
     * the cache service is not bound.
     */
    private static final String ACTION_DELETE = "com.dalroren.radio.al.alam.AudioCache.action.DELETE";
    /**
     * Action that expandPlaylist sends to the playlist manager to rebuild the list from the
     * resource arrays.
     */
    private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_PREFIX = "com.dalroren.radio.al.alam.Radio265016.PlaylistManager";
    /**
     * Built from the manager prefix; loadPlaylist sends it to read the saved playlist file.
     */
    private static final String ACTION_LOAD = PlaylistManager_PREFIX + ".action.LOAD";

    /*
     * UI resources
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Created in onCreate and expected to stay non-null afterwards, because playTrack, the
     * receivers and several menu handlers call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll position in updateTrackList and to read the first fully
     * visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefresh is true, and null otherwise;
     * startRefreshSpin and stopRefreshSpin act on it only while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * Playlist and media player
     */
    private Playlist playlist;
    /**
     * Filled in by cacheConnection. While it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent, and cancel download does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader serviceHolder;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy; nearly every playback
     * action checks it for null first.
     */
    private AudioService audioService;
    /**
     * Used with serviceBinding so that onStart calls bindService only when no connection exists
     * and none is pending.
     */
    private boolean serviceBound = false;

    /**
     * Looked up lazily. playTrack and onStop set it back to null, and refreshNowPlaying writes the
     * title only while it is null, so clearing it makes the next refresh show the service's new
     * now-playing text.
     */
    private TextView titleView;

    /*
     * Broadcast receivers
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * This field and ringtoneReceiver are non-null only while registered: onStart creates and
     * registers each one only when it is null, and onStop unregisters it and sets it back to null,
     * so they always come in pairs.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /*
     * Status
     */
    private String statusText;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int defaultLabelId = -1;

    /*
     * Settings
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retaining;
    /**
     * Holds the request code 1, 2 or 3 (ringtone, notification, alarm) while a permission step is
     * in progress, and -1 when none is. Every decline, cancel or completion path resets it
     * together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist row position chosen in the context menu; it is passed as the pos argument of
     * startSetRingtone.
     */
    private int pendingTrackIndex = -1;
    /**
     * These flags gate the matching context menu entries twice: once when the menu is built and
     * again when an item is selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * A single Toast is reused so that a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * This field and tintColor are overwritten by applyToolbarColor, which runs from onCreate and
     * again from onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop, which stops any cache reconciliation still running.
     */
    private SyncCacheTask syncTask;
    /**
     * True when the playlist is loaded and expanded through the playlist manager service rather
     * than built directly from resources. It is kept in the saved instance state and decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean expandable;
    /**
     * True from a bindService call until onStop; it stops onStart from binding a second time while
     * the first connection is still pending.
     */
    private boolean serviceBinding = false;

    /*
     * Blinking time view
     */
    private boolean timeBlinkOn = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity, which is
     * the main thread, so the runnables it posts can touch views.
     */
    private final Handler handler = new Handler();
    // Toggles the time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips visibility. timeBlinkOn starts false, so the first tick hides the
            // time and sets the flag, the second shows it again, and so on until blinker.stop is
            // called.
            if (timeView != null) {
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /*
     * Track info dialog
     */
    private View infoView;
    /**
     * Restored from the saved state, recorded from the live scroll view in onSaveInstanceState,
     * and applied by a posted scrollTo when the info dialog is prepared.
     */
    int infoScrollY;
    /**
     * True while the track info dialog is open. onCreate uses it to skip the 24-hour cache age
     * when reloading, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * This field and the info strings after it hold the dialog content. showTrackInfo and
     * showAssetInfo fill them, onPrepareDialog reads them, and they are saved in the instance
     * state so a recreated activity can show the same dialog again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The row whose info is being fetched. It is parcelled on save so a recreated activity can run
     * the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Remembers the last stream URL for which the info task reported no data. It is declared
     * volatile so that a write from the task's error callback is seen by later isNewHtml calls,
     * whichever thread made the write.
     */
    volatile String lastBadHtml;

    private int rotation = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Records a spin request made before the refresh menu item existed, so onCreateOptionsMenu can
     * start the spin once the item is created.
     */
    private boolean refreshSpinning;
    /**
     * Set only on a fresh launch that did not come from the notification; the first list update
     * with a bound service may then start row 0.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one row. The album, artist and genre fields serve as frequency,
     * state and region, and the result is always passed through the listening_to string resource,
     * even when it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // With no title, the URI alone is used and the remote suffix below is not added.
            if ((title == null) || (title.length() == 0)) {
                String radioName = item.uri;
                if ((radioName != null) && (radioName.length() > 0)) {
                    result = item.uri;
                }
            } else {
                String freq = item.album;
                String state = item.artist;
                String region = item.genre;

                boolean hasFreq = (freq != null) && (freq.length() > 0);
                boolean hasState = (state != null) && (state.length() > 0);
                boolean hasRegion = (region != null) && (region.length() > 0);

                String qualText = title;
                // Only the parts that are present go inside the brackets, separated by commas. For
                // example, title "Alpha", album "98.1", empty artist and genre "North" give "Alpha
                // (98.1, North)", and with no parts present the bare title remains.
                if (hasFreq || hasState || hasRegion) {
                    qualText = title + " (";

                    if (hasFreq) {
                        qualText += freq;
                        if (hasState) {
                            qualText += ", " + state;
                        }
                        if (hasRegion) {
                            qualText += ", " + region;
                        }
                    } else if (hasState) {
                        qualText += state;
                        if (hasRegion) {
                            qualText += ", " + region;
                        }
                    } else if (hasRegion) {
                        qualText += region;
                    }
                    qualText += ")";
                }
                result = qualText;

                // For remote items the URI is appended after a single space, giving "Alpha (98.1,
                // North) " followed by the URI.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Returns true before API 23 without asking. From API 23 on, the answer comes from
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone type; a missing
     * manager counts as telephony being present. Both the ringtone menu entry and startSetRingtone
     * use this check.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * First step of the permission chain when system settings cannot yet be written. It records
     * the code and row, then asks the user through a dialog. OK opens the system screen for this
     * package, and the result returns to onActivityResult, which continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        // onActivityResult matches this request code to resume the pending
                        // ringtone request.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step: checks storage write permission. When it is already granted, the request code
     * goes straight to startSetRingtone and the pending state is cleared. Otherwise the user sees
     * a rationale dialog or the system prompt, and onRequestPermissionsResult finishes the request
     * using pendingTrackIndex.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads pendingRequestCode from the field, which this
                                // method set from requestCode before showing the dialog, so both
                                // carry the same value.
                                ActivityCompat.requestPermissions(Radio265016.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt appears directly; the pending code
                // and row stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because the request finished synchronously and no later callback will
            // reset it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside-touch dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder versionDialog = new AlertDialog.Builder(this);
        versionDialog.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        versionDialog.create().show();
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast is created once with empty text
     * and then updated, so repeated calls replace the message on screen.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Picks the control color and tints the player controls with it. The int literal 0xFFFFFFFF
     * equals -1, so the call from onCreate with -1, or a swatch callback passing -1, uses the
     * toolbar theme's text color; any other value is used as given. tintColor then takes the
     * theme's accent color, with themeColor passed as the fallback argument.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xFFFFFFFF) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            themeColor = color;
        }
        // Starts equal to themeColor so that it keeps a value when the toolbar theme attribute
        // resolves to no resource.
        tintColor = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of the ringtone flow. It requires mounted external storage, a playlist, a valid
     * row, a track that is not a live stream and, for the ringtone type, a telephony device. Each
     * failure shows a long toast; success passes the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void startSetRingtone(int pos, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams have no file to install, so every type is refused for them with
                    // the type's display name in the message.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value;
     * callers pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can restore
     * it.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Reads the service position once a second while playing. A position of -1 shows "0:00". It
     * reschedules itself only while isPlaying holds, so pausing or stopping ends the chain.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The seek bar's queue carries the next tick when a seek bar exists;
                        // onStop removes the runnable from both views.
                        seekBar.postDelayed(progressTicker, 1000);
                    }

                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar, the time view's queue carries the tick instead.
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and then save
     * it. The new playlist is published through setCurrentPlaylist before the service starts, and
     * the manager's answer comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR;
     * both stop the refresh spin started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(),
                Radio265016_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265016/radio_playlist_1041433_437239_265016";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Radio265016_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265016_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265016_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265016_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265016_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265016_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Background job that reconciles cache records with files on disk and with the audio service's
     * state, returning true when rows need redrawing. It is a static class, so the activity field
     * must be set before execute.
     */
    final static class SyncCacheTask extends AsyncTask {

        Radio265016 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // A cached file counts as available only when downloads are allowed and the file
                // exists. For example, a cached row with its file present while downloads are not
                // allowed is marked uncached.
                boolean online = NetworkState.isDownloadAllowed();
                boolean wifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // When the service holds another playlist, the empty item stands in for the
                    // current track, so no row here is treated as current.
                    boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isLoaded) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long reconciliation
                    // early.
                    for (int pos = 0; (pos < count) && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean available = online;
                                    if (available) {
                                        available = (activity.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new
                                                File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!available) {
                                        activity.cacheService.markCached(key, false);
                                        refresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A finished download becomes cached if its file is available,
                                    // or goes back to NONE otherwise; the list is redrawn in both
                                    // cases.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = online;
                                        if (available) {
                                            available = (activity.cacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && new
                                                    File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (available) {
                                            activity.cacheService.markCached(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued rows are handed back to the download queue if
                                // they are downloadable and not live streams.
                                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentItem || !isLoaded) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current row gets the service's live state: streaming or playing
                            // while playing, paused while paused.
                            if (isLoaded && isCurrentItem) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // row's status is left as it is and nothing is redrawn for it.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(key, cacheState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int pos = 0; (pos < count) && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean available = online;
                                    if (available) {
                                        available = (activity.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new
                                                File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!available) {
                                        activity.cacheService.markCached(key, false);
                                        refresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = online;
                                        if (available) {
                                            available = (activity.cacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && new
                                                    File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (available) {
                                            activity.cacheService.markCached(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean refresh = (Boolean) result;
            // A cancelled task skips the redraw even if it changed records.
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Shows pause only when the caller asks for it and this screen's playlist is the one the
     * service plays; in every other case play is shown and pause hidden.
     */
    private void updatePlayButtons(boolean pauseVisible) {
        boolean playing = pauseVisible && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position saved by savePlaybackState and runs any pending auto-play once the
     * service is bound.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio265016);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the named file getPrefs
        // returns; listIndex, playerState and currentTrack live here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // An explicit AutoPlayTrack wins over autoPlayPending. Playback starts only if the
                // service is stopped or paused on another playlist, and both flags are cleared
                // either way so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Named shared file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the activity's playlist, then the service's mode, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and -1 comes back,
     * together with the playlist's state and current index. commit writes synchronously, so the
     * values are on disk before the activity is paused.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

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
     * Moves the playlist cursor first, so the index changes even without a service. With a
     * service, it hands over the playlist and sends a play intent carrying the row. Clearing
     * titleView lets refreshNowPlaying write the new track's title.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so the recycler view must already have one; an
            // unknown row yields null and nothing is sent to the service.
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", pos);
                startService(startIntent);
                titleView = null;

                // When not yet bound, binding makes onServiceConnected run refreshNowPlaying; when
                // already bound, the refresh happens immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshNowPlaying();
                }
            }
        }
    }

    /**
     * Collapsing the action view ends the spinner, and the flag is cleared so onCreateOptionsMenu
     * does not restart it.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * With the item present the spinner starts now. Otherwise refreshSpinning records the request,
     * and onCreateOptionsMenu calls this method again once the item exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service; if get returns null, the checks below
            // skip all playback updates.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null) {
                if (isPlaybackActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service has no playlist, it receives this one. If it already plays the same
            // playlist, the activity adopts the service's instance so both share one object. A
            // different playlist on the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if ((playlist == null) || (playlist.size() == 0)) {
                        audioService.setPlaylist(Radio265016.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (Radio265016.this.playlist.isSamePlaylist(playlist)) {
                        Radio265016.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // As in updateTrackList, the requested row plays only if the service is stopped,
                    // or paused on a different playlist.
                    boolean isLoaded = Radio265016.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // autoPlayTrack takes precedence over autoPlayPending, and both are cleared
                    // after one attempt.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Publishes the playlist through the static holder and asks the manager to write it to the
     * JSON file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.SAVE", null, this,
                Radio265016_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265016_playlist.json");
        Radio265016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service is bound, a playlist exists and the service plays that same
     * playlist; receivers and button handlers use it to tell this screen's playback from
     * another's.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates title, time and buttons only for this screen's playback. The title is written only
     * when titleView is null, so text set by broadcasts is not overwritten.
     */
    private void refreshNowPlaying() {
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Removing before posting keeps at most one ticker chain pending,
                            // however often this method runs.
                            timeView.removeCallbacks(progressTicker);
                            timeView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * On connect, selects the shared cache data file and asks the service to load this screen's
     * cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio265016_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // Hands a freshly loaded playlist to the audio service, carrying over its current track and state
    private void updateServicePlaylist(Playlist newPlaylist) {
        // The work needs both a service and a new playlist. When the service has no old playlist,
        // the new one is simply handed over without copying any state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the old playlist does not match the activity's current one, the new
                // playlist must be the same playlist as the old one, or the service is left
                // untouched. The current track is then carried over: the old index is kept if it
                // still points at the service's current item, and otherwise the item is looked up
                // in the new list first as an object, then by URI. For example, old index 4 with
                // the item found at 2 sets index 2, while -1 leaves the index unchanged.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldPos = oldPlaylist.getCurrentIndex();
                    if ((oldPos == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldPos),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldPos = newPlaylist.indexOf(currentTrack);
                            if (oldPos == -1) {
                                oldPos = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldPos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldPos)) {
                        newPlaylist.setCurrentIndex(oldPos);
                    }
                }
                // The play state is copied whenever an old playlist existed, so the service's
                // state survives the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists replace the field while
     * keeping the old repeat mode and the saved shuffle mode; a list that was not loaded starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playChanged = false;
            String action = intent.getAction();
            // playChanged is worked out before the field is replaced, so it compares the service's
            // playlist with the old playlist, or is true when the service has none.
            if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playChanged = true;
                    } else {
                        playChanged = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // This local variable shadows the field, so the field is reached through
                // Radio265016.this until the end of the branch.
                Playlist playlist = Radio265016_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio265016.this.playlist = playlist;
                    Radio265016.this.playlist.repeatMode = repeatMode;
                    Radio265016.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Radio265016.this.playlist);

                    updateTrackList();
                    // The loaded list is saved again after the service and the rows are updated.
                    savePlaylist();

                    // playChanged can only be true when audioService was non-null at the check
                    // above.
                    if (playChanged) {
                        audioService.setPlaylist(Radio265016.this.playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();
                    if (audioService != null) {
                        if (isPlaybackActive() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale file makes the manager report not loaded, and the list is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playChanged = true;
                    } else {
                        playChanged = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio265016_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio265016.this.playlist = playlist;
                    Radio265016.this.playlist.repeatMode = repeatMode;
                    Radio265016.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Radio265016.this.playlist);

                    updateTrackList();

                    if (playChanged) {
                        audioService.setPlaylist(Radio265016.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpin();
            } else if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while isPlaybackActive holds, so playback of another
     * screen's playlist leaves this screen's controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                    int playerType = intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                    // else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is cleared unless it already shows the no-track
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            refreshNowPlaying();
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Pausing shows the play button and starts the blinking time display; each
                        // of the other states stops it and leaves the time visible.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                    if ((status == null) || (status.length() == 0)) {
                        status = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    status = "";
                                }
                            }
                        }
                    }
                    setTitleText(status);
                } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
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

    // Ringtone-related
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Track info dialog
     */
    private boolean isNewHtml(String html) {
        boolean newBadHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newBadHtml = true;
            }
        }
        return newBadHtml;
    }

    /**
     * Runs on the handler so the dialog work happens on the main thread whichever thread delivered
     * the stream info. It closes the progress dialog, fills the info fields and opens the info
     * dialog.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem savedItem = item;
            final StreamInfo savedInfo = info;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                    String description = "";
                    // StreamInfo.empty is compared by reference, so only that exact instance
                    // counts as no data.
                    if ((savedInfo != null) && (savedInfo != StreamInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        infoTitle = savedInfo.getSongTitle();
                        if (infoTitle.length() > 0) {
                            // A non-empty song title goes under the row title after two line
                            // separators, for example "Alpha", a blank line, then "Song".
                            infoTitle = savedItem.title + nl + nl + infoTitle;
                        } else {
                            infoTitle = savedItem.title;
                        }
                        // The stream status text lists online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        description =
                                getString((savedInfo.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        nl + getString(R.string.metadata_current_listeners,
                                                savedInfo.currentListeners,
                                                savedInfo.uniqueListeners) +
                                        nl + getString(R.string.metadata_peak_listeners,
                                                savedInfo.peakListeners) +
                                        nl + getString(R.string.metadata_max_listeners,
                                                savedInfo.maxListeners) +
                                        nl + getString(R.string.metadata_bitrate, savedInfo.bitrate);
                    } else {
                        infoTitle = savedItem.title;
                    }
                    infoShoutcast = description;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = savedItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                    isNewHtml(savedItem.uri);
                }
            });
        }
    }

    // ==============================================================
    // Action handlers
    // ==============================================================

    @Override
    public void onItemClick(int pos) {
        // Negative positions from the adapter are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(appShortName, "Play", "Radio265016");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(appShortName, "Play", "Radio265016");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopPlaybackIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlaybackIntent);
                }
            } else if (id == R.id.prev) {
                Intent prevIntent;
                // While this playlist is playing, the service moves to the previous track;
                // otherwise only the playlist cursor moves and the rows are redrawn.
                if (isPlaybackActive()) {
                    prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                Intent nextIntent;
                if (isPlaybackActive()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the resolved mode, so a saved
                // preference counts even when the playlist says otherwise.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, stores it under REPEAT_MODE, and shows
     * the toast text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The playlist the service holds may be a separate instance, so both get the mode before
     * PLAYLIST_MODE is stored, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /*
     * Context menu
     */
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * These values are context menu group ids that name the action; the first three match the
     * request codes 1 to 3 of the ringtone permission flow.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_CACHE_PROGRESS = 18;
    private static final int MENU_DELETE_CACHED_FILE = 19;

    /**
     * Each entry is added with the action as its group id and the row position as its item id,
     * which is how onContextItemSelected gets both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO, pos, 0,
                            R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, because startSetRingtone refuses
                // that type without telephony.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(MENU_SET_RINGTONE, pos, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_SET_NOTIFICATION_SOUND, pos, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_SET_ALARM_SOUND, pos, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id the action; an item id of -1 marks an entry
     * that did not come from a row, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();

        // Setting pendingItem before showDialog lets onPrepareDialog for the progress dialog find
        // the row and start the fetch.
        if (id == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem localAudioItem = playlist.getItem(menuId);
                if (localAudioItem != null) {
                    localAudioItem.type.isLiveStream();
                    pendingItem = localAudioItem;
                    showDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (id) {
            // Write-settings permission is checked first; requestRingtonePermission then handles
            // storage permission and starts the ringtone service.
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                    return true;
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                    return true;
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    int errorMessageId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuId);
                        if (track != null) {
                            String shareMessage = buildListeningText(track);
                            // buildListeningText always returns the formatted resource, so this
                            // fallback applies only if that formatted text itself has no
                            // characters.
                            if (shareMessage.length() == 0) {
                                shareMessage =
                                        getString(R.string.listening_to, StationNames.getName(this,
                                                defaultLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareMessage);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    } else if (errorMessageId != 0) {
                        String errorMessage = getString(errorMessageId);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Builds a PendingIntent that asks AudioService to play this row, along with the
            // playlist id, the manager prefix, the title and a second PendingIntent that reloads
            // the saved playlist. The cache service receives it with the download request, either
            // directly or through the AUTOPLAY_INTENT extra.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent here gets its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent downloadIntent =
                                new Intent(ACTION_PLAY, null, this, AudioService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", menuId);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265016_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent =
                                Radio265016_PlaylistManager.createLoadIntent(this,
                                        "Radio265016_playlist.json");
                        PendingIntent pendingLoadPlaylistIntent =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadPlaylistIntent);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, downloadIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(appShortName, "Play", "Radio265016");
                            return true;
                        }
                        String errorMessage =
                                getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                            return true;
                        }
                        Intent intent = new Intent(ACTION_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                track.uri);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling is possible only through a bound cache service; there is no intent
            // fallback.
            case MENU_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_STREAM:
                playTrack(menuId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(appShortName, "Play", "Radio265016");
                return true;
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing.
            case MENU_PAUSE:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case MENU_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // When the row is playing here, playback stops before its cache progress is zeroed.
            // Otherwise only the progress is reset, which needs a bound cache service.
            case MENU_RESET_CACHE_PROGRESS:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(menuId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(menuId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        if (cacheService != null) {
                            String fromUri = track.uri;
                            cacheService.deleteItem(fromUri);
                            return true;
                        }
                        Intent intent = new Intent(ACTION_DELETE, null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Any case that breaks ends here, so only the default case passes an unhandled id to the
        // superclass.
        return true;
    }

    /*
     * Options menu
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share action in the bar or removes it, keeps the refresh item only when
     * needRefresh is set, and restarts a spin requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that also takes the inflater and a boolean flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handled items set result to true. The shuffle items leave it false, so the superclass also
     * receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateTrackList can restore it
                // when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(appShortName, "Refresh", "Radio265016");
                result = true;
                break;
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopPlaybackIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlaybackIntent);
                }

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
            case R.id.share:
                String shareMessage = "";
                // Prefers the service's now-playing text, with the URI appended for remote items;
                // with no service track it uses the current playlist row; otherwise it falls back
                // to the default station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if ((playingText != null) && (playingText.length() > 0) &&
                            !playingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, playingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    shareMessage = buildListeningText(track);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, defaultLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    interface AssetInfoLoader {

        public void showAssetInfo(String description);
    }

    interface TrackInfoLoader {

        public void showTrackInfo(StreamInfo info);
    }

    /*
     * Dialog ids
     */
    static interface Dialogs {

        /**
         * Ids for the activity's managed dialogs: showDialog creates each one once through
         * onCreateDialog and prepares it through onPrepareDialog on every show, until removeDialog
         * discards it.
         */
        static final int DIALOG_TRACK_INFO = 2;
        static final int PROGRESS_GETTING_TRACK_INFO = 3;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info dialog keeps its inflated view in infoView so onPrepareDialog can fill it, and both
     * closing paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Dialogs.DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case Dialogs.PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and discards the dialog,
                // so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Refills the info dialog each time it is shown, hiding the heading, divider and text of every
     * empty section. For the progress dialog it starts the fetch that matches the pending row's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if ((infoView != null)) {
                        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String text = infoTitle;
                            if ((text != null) && (text.length() > 0)) {
                                titleText.setText(infoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        String headingText;
                        TextView view, artistView;
                        View heading;
                        View line;
                        heading = infoView.findViewById(R.id.artist_heading);
                        line = infoView.findViewById(R.id.artist_line);
                        artistView = (TextView) infoView.findViewById(R.id.artist_text);
                        if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.infoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        view = (TextView) infoView.findViewById(R.id.album_text);
                        headingText = infoAlbum;
                        if ((headingText != null) && (headingText.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(headingText);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        view = (TextView) infoView.findViewById(R.id.year_text);
                        headingText = infoYear;
                        if ((headingText != null) && (headingText.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(headingText);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        headingText = infoShoutcast;
                        if ((headingText != null) && (headingText.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(headingText);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        view = (TextView) infoView.findViewById(R.id.description_text);
                        headingText = infoDescription;
                        if ((headingText != null) && (headingText.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(headingText);
                                view.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out, which restores the saved offset after recreation.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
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
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case Dialogs.PROGRESS_GETTING_TRACK_INFO:
                // A null pending row, for example after a restore without one, shows an error
                // alert instead.
                final AudioItem localAudioItem = pendingItem;
                if (localAudioItem != null) {
                    if (localAudioItem.type.isLiveStream()) {
                        // Live streams query the stream server unless the URL is already known to
                        // have no info; in that case the dialog opens at once with empty stream
                        // data.
                        if (isNewHtml(localAudioItem.uri)) {
                            pendingItem = localAudioItem;
                            StreamInfoTask.TrackListener loader = new StreamInfoTask.TrackListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    Radio265016.this.showTrackInfo(localAudioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 mean the server has no info for this
                                    // stream, so it is not asked again.
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(loader);
                            pendingTask = task;

                            task.execute(new String[]{localAudioItem.uri});
                        } else {
                            showTrackInfo(localAudioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = localAudioItem;
                        TrackInfoListener loader = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showAssetInfo(localAudioItem.description, info);
                            }

                            public void showAssetInfo(String description, TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                infoTitle = localAudioItem.title;
                                infoShoutcast = "";
                                infoArtist = (info != null) ? info.artist : "";
                                infoAlbum = (info != null) ? info.album : "";
                                infoYear = (info != null) ? info.year : "";
                                infoDescription = description;
                                infoScrollY = 0;
                                removeDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                                showingTrackInfo = true;
                                showDialog(Dialogs.DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened under the playlist folder when one is set, so folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        if (localAudioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            pendingTask = task;
                            try {
                                String assetFileName = localAudioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then clears the pending fetch and posts an alert.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            String message =
                                                    getString(R.string.alert_could_not_open_description_body,
                                                            localAudioItem.uri);
                                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Radio265016.this);
                                            alertBuilder.setTitle(R.string.alert_could_not_open_description_title)
                                                    .setMessage(message)
                                                    .setPositiveButton(R.string.alert_ok_button,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    removeDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                                                                }
                                                            });
                                            alertBuilder.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is read remotely
                            // from its URI.
                            RemoteInfoTask task = new RemoteInfoTask(loader);
                            pendingTask = task;
                            task.execute(new String[]{localAudioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                String message =
                                        getString(R.string.alert_could_not_open_description_body,
                                                "");
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Radio265016.this);
                                alertBuilder.setTitle(R.string.alert_could_not_open_description_title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.alert_ok_button,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        removeDialog(Dialogs.PROGRESS_GETTING_TRACK_INFO);
                                                    }
                                                });
                                alertBuilder.show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Codes 1 to 3 continue with the row saved in pendingTrackIndex. An empty result array counts
     * as a denial, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The result code is ignored: returning from the settings screen only triggers a new
        // canWriteSettings check. When writing is now allowed and a request is pending, it
        // continues to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ==============================================================
    // Activity management
    // ==============================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265016_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById can still reach the
            // controls by their layout ids.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the dialog was open or a fetch was pending at save time; either case makes the
        // playlist load ignore the 24-hour cache age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra applies only to a fresh launch, not to recreation after a
            // configuration change.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is not busy, an expandable playlist is loaded from its saved file; any
        // other playlist is built from the resource arrays and shown at once.
        if (!Radio265016_PlaylistManager.isLoading(this)) {
            expandable = Playlist.isExpandable(this, R.array.Radio265016_track_types,
                    R.array.Radio265016_track_files);
            if (expandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, that is 24 hours; a restoring dialog passes
                // 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265016/radio_playlist_1041433_437239_265016";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio265016_track_files,
                        R.array.Radio265016_track_titles,
                        R.array.Radio265016_track_descriptions,
                        R.array.Radio265016_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateTrackList();
            }
        } else {
            // While the manager is still loading, only a fresh launch recomputes expandable, since
            // a restore already read it; the spinner starts if an expansion is running.
            if (savedInstanceState == null) {
                needRefresh = expandable = Playlist.isExpandable(this, R.array.Radio265016_track_types,
                        R.array.Radio265016_track_files);
            }
            if (Radio265016_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 selects the toolbar theme's text color until the swatch callback supplies a
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task stops a later callback from updating a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and play state each time the activity leaves the foreground.
        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age allowed; a
     * PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD, null, this,
                Radio265016_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265016_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending row is written only when non-null; onCreate reads a missing key as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate uses 0.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the three receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(ACTION_START, null, this, AudioService.class);
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // bindService is called without startService, so the connection alone keeps the
            // service created while this activity is bound.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * cache sync, unbinds, unregisters the receivers, stops blinking and ticking, and drops the
     * cached view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (expandable) {
            if (!Radio265016_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }

        // titleView and seekBar are cleared so later lookups, for example in refreshNowPlaying,
        // find the views again.
        titleView = null;

        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265016_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return appShortName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Icon bar and toolbar attributes
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrant value of -1 leaves the controls background unchanged; vibrantDark goes to
     * applyToolbarColor, where -1 selects the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(vibrantDark);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Coming back to an expandable list, an EXPANDED status triggers a new expansion, and a SAVED
     * status reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio265016_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is looked up again each time rather than kept in a field.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

}
