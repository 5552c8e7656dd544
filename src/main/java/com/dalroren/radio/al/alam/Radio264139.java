/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService with play, pause, stop,
 * previous, next, shuffle and repeat controls. The playlist comes from resource arrays, either
 * built at once or loaded, expanded and saved by Radio264139_PlaylistManager, whose results arrive
 * as local broadcasts handled by PlaylistManagerReceiver. The activity and the service can share a
 * single Playlist instance once isSamePlaylist matches, and most UI updates are skipped unless
 * that match holds. onStart binds the service and registers the receivers, onStop undoes both, and
 * onServiceConnected reconciles the playlists and runs any pending autoplay. Track info dialogs
 * are filled by background tasks whose results are posted to the UI thread. Setting an item as a
 * ringtone, notification or alarm sound passes through write-settings and storage permission
 * steps, carried by pendingRequest and pendingIndex.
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
 * The activity is its own click listener for the control buttons, and it is passed three times to
 * AudioListAdapter in refreshList, as context, item click listener and context menu listener.
 */
public class Radio264139 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // ================================================================================
    // Constants
    // ================================================================================

    private static final String PLAYLIST_FILENAME = "Radio264139_playlist.json";
    /**
     * Passed to selectFile when the cache service connects; a different, activity-specific name
     * goes to requestLoad in the same callback.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * File used by getAppPreferences, shared across the app, for the shuffle and repeat modes; the
     * list index, player state and current track go to getPreferences instead, which is private to
     * this activity.
     */
    private static final String SHARED_PREFS_NAME = "com.dalroren.radio.al.alam.AudioActivity";
    /**
     * Written by savePosition into the activity's own preferences; refreshList reads the list
     * index back to scroll to the same row.
     */
    private static final String LIST_INDEX_PREF_NAME = "listIndex";
    private static final String PLAYER_STATE_PREF_NAME = "playerState";
    private static final String CURRENT_TRACK_PREF_NAME = "currentTrack";
    /**
     * Holds the ShuffleMode constant's name; getShuffleMode parses it with valueOf, which throws
     * IllegalArgumentException for a name that is no longer a constant, so renaming an enum
     * constant breaks a saved value.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    /**
     * Holds the RepeatMode constant's name, written by setRepeatMode.
     */
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; this one holds the
     * parcelable AudioItem whose info was still being fetched when the state was saved.
     */
    private static final String GETTING_TRACK_INFO_STATE_NAME = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_STATE_NAME = "TrackInfoDescription";
    private static final String LAST_BAD_HTML_STATE_NAME = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE_NAME = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_STATE_NAME = "TrackInfoScrollY";
    /**
     * Keys for the refresh progress flags and the expandable flag, so a rotation during a playlist
     * expansion keeps the progress shown and the refresh action present.
     */
    private static final String START_PROGRESS_WHEN_READY_STATE_NAME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE_NAME = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE_NAME = "PlaylistIsExpandable";
    /**
     * Key for the last title text, which onCreate puts back into the title view through
     * setTrackTitle.
     */
    private static final String STATUS_TEXT_STATE_NAME = "StatusText";

    /**
     * Index of a track to play on launch; onCreate reads it only when there is no saved state, and
     * -1 means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When true in the launching intent, onCreate clears autoStart so opening from the
     * notification does not start track 0.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the two values must
     * differ or the wrong dialog would be built.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it.
     * Storage permission requests use the codes 1 to 3 instead, on a separate callback.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ================================================================================
    // Fields
    // ================================================================================

    int stationId = -1;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when isSamePlaylist matches, after which changes to either are changes to both. The playlist
     * manager broadcasts also replace it.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheListener;
    /**
     * Set in onServiceConnected from the binder; null before the first bind and after onDestroy,
     * which is why almost every use checks it. It is not cleared when the service is unbound in
     * onStop or disconnected.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the download, queue and delete actions fall back to
     * startService intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Controls are looked up lazily by id and cached; the lookups repeat while a view is still
     * missing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop so its onPostExecute does not touch the list after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set in onCreate; onStart and onStop register and unregister through it, relying on onCreate
     * having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request type 1, 2 or 3 and the list position kept across the permission dialogs and the
     * settings screen, because those callbacks return only a request code; -1 in either means
     * nothing is pending, and every outcome resets both.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors that applyToolbarColors overwrites in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * serviceBinding is set when bindService is called. Together they keep onStart from binding
     * twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These private flags gate the context menu entries and the matching handlers; no code in the
     * class assigns them, so with these values the long-press menu offers track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The refresh menu item found in onCreateOptionsMenu; null before the menu exists or when no
     * refresh action is needed, in which case beginRefreshProgress defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    // When the refresh action isn't ready yet, this flag says
    // "start the progress when it is ready".
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * it is set.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between loading from the manager and building straight from resources, and controls
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not coming from the notification; refreshList or onServiceConnected
     * clears it once the first autoplay check has been made.
     */
    private boolean autoStart;
    /**
     * Track to play once both the playlist and the service are ready; -1 means none, and it is
     * reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog, set just before showDialog and saved across rotation;
     * empty ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is up and the
     * fetch has not returned, and saved so a rotation restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel handler and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata request failed with code -1 or -3; isNewHtml skips
     * fetching it again. Volatile so a write from the task listener is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info description, saved and restored so a rotation keeps the
     * reader's place.
     */
    int trackInfoScrollY;
    /**
     * Set true when a configuration change retains the instance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle; saved across rotation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Looked up by resetProgress and nulled in onStop; progressRunnable and the position broadcast
     * fall back to the time text alone when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;  // Also used for blinking
    private TextView trackTitleView;

    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so every runnable posted through it runs on
     * the UI thread, which lets background callbacks touch views safely.
     */
    private final Handler handler = new Handler();

    // ================================================================================
    // Overrides
    // ================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264139_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Builds the "listening to" text for an audio item.
    private String getListeningText(AudioItem item) {
        // Example: title "Jazz FM", album "Live", no artist and genre "Jazz" gives "Jazz FM
        // (Live, Jazz)". A link adds a space and the URI. With no title, the URI alone is used.
        // With neither, listening_to is formatted with an empty string.
        String title = "";
        // A null item skips everything and yields listening_to formatted with an empty string.
        if (item != null) {
            String station = item.title;
            if (station != null && station.length() > 0) {
                // Empty strings count as missing; if album, artist and genre are all missing or
                // empty, no parentheses are added at all.
                boolean haveDescription = false;
                String bitrate = item.album;
                String frequency = item.artist;
                String genre = item.genre;
                if (bitrate != null && bitrate.length() > 0) haveDescription = true;
                if (frequency != null && frequency.length() > 0) haveDescription = true;
                if (genre != null && genre.length() > 0) haveDescription = true;
                title = station;
                if (haveDescription) {
                    title += ' ';
                    title += '(';
                    // The first present field of album, artist and genre comes first without a
                    // separator and each later one is preceded by a comma and space; for example,
                    // album empty, artist "Live" and genre "Pop" gives "(Live, Pop)".
                    if (bitrate != null && bitrate.length() > 0) {
                        title += bitrate;
                        if (frequency != null && frequency.length() > 0) {
                            title += ", ";
                            title += frequency;
                        }
                        if (genre != null && genre.length() > 0) {
                            title += ", ";
                            title += genre;
                        }
                    } else if (frequency != null && frequency.length() > 0) {
                        title += frequency;
                        if (genre != null && genre.length() > 0) {
                            title += ", ";
                            title += genre;
                        }
                    } else if (genre != null && genre.length() > 0) {
                        title += genre;
                    }
                    title += ')';
                }
                // For a remote item the URI is appended after a space, so shared text carries the
                // stream address as well as the name.
                if ( item.isRemote()) {
                    if (title.length() > 0) title += ' ';
                    title += item.uri;
                }
            } else {
                // Without a title the item's URI alone is used, and an empty URI leaves the text
                // empty.
                String track = item.uri;
                if (track != null && track.length() > 0)
                    title = item.uri;
            }
        }
        // The text always passes through the listening_to format, so the result is never the bare
        // title.
        return getString(R.string.listening_to, title);
    }

    // Sets the item as a ringtone, notification or alarm sound,
    // asking for the storage permission first if necessary.
    private void requestSetAs(int type, int position) {
        // Save the type requested and the index the request is for.
        this.pendingRequest = type;
        // Stored before the permission check because onRequestPermissionsResult gets only the
        // request code; pendingIndex carries the list position to that callback.
        this.pendingIndex = position;
        // Check if the permission has been granted, requesting it if necessary.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows the rationale first; OK requests the permission with pendingRequest as its
                // request code, while Cancel or dismissing clears the pending request so a later
                // result cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264139.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission, do the thing!
            switch (type) {
                // Request types 1, 2 and 3 map to the ringtone, notification and alarm types;
                // onRequestPermissionsResult repeats this mapping, so the two must stay in step.
                case 1: setAsRingtone(position,
                        RingtoneManager.TYPE_RINGTONE);
                        break;
                case 2: setAsRingtone(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                        break;
                case 3: setAsRingtone(position,
                        RingtoneManager.TYPE_ALARM);
                        break;
            }
            // The immediate path clears the request here; the permission path clears it in
            // onRequestPermissionsResult instead.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /*-----*\
     * Load the playlist asynchronously.
    \*-----*/
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts reach
        // PlaylistManagerReceiver, which on NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.LOAD", null,
                this, Radio264139_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 0 when the track info dialog is being restored and 86400000, 24 hours in
        // milliseconds, otherwise; onRestart also passes 24 hours.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /*-----*\
     * Used to show the information to the user.
     * We must run this from the UI thread.
    \*-----*/
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item at once means a state save before the posted runnable runs no
        // longer records a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The caller may be a task callback off the main thread, so all dialog and field work
            // is posted to the UI handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Set the info.
                    String shoutcast = "";
                    // A null info or the empty value leaves the title alone and the shoutcast
                    // section empty, which onPrepareDialog then hides.
                    if (info != null && info != StreamInfo.empty()) {
                        // We got some stream info from the web radio stream.
                        String newline = System.getProperty("line.separator");
                        // With stream title "Jazz FM" and song "Blue", the dialog title becomes
                        // "Jazz FM", a blank line, then "Blue"; an empty song title leaves just
                        // "Jazz FM".
                        if (info.getSongTitle().length() > 0) trackInfoTitle =
                                item.title + newline + newline + info.getSongTitle();
                        else trackInfoTitle = item.title;
                        // Add the shoutcast text.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate,
                            info.bitrate);
                    } else {
                        // Failed to get any stream information. Just use
                        // the title.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";  // Does not apply to radio streams
                    trackInfoAlbum = "";  // Does not apply to radio streams
                    trackInfoYear = "";  // Does not apply to radio streams
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields into the views, so every field above must
                    // be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /*---*\
     * Set the shuffle mode and save it for later use.
     * We set both our and the audio service shuffle mode.
     * 'toastMessage' is an optional parameter that may be null.
    \*---*/
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Sets both the activity's and the service's playlist; after onServiceConnected these can
        // be the same object, which is harmless.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        // Save for later use.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name with a synchronous commit; getShuffleMode reads this value
                // before any playlist's own mode, so it wins after a restart.
                editor.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
                editor.commit();
            }
        }

        // Show the message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /*---*\
     * Set the repeat mode and save it for later use.
     * If 'toastMessage' is not null, we show a toast containing
     * the message.
    \*---*/
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set in audio service.
        if (audioService != null) audioService.setRepeatMode(mode);
        // Set in the playlist.
        if (playlist != null) playlist.repeatMode = mode;
        // Save for later use.
        SharedPreferences prefs = getAppPreferences();
        // Unlike shuffle, repeat reaches the service through its setRepeatMode method and not
        // through its playlist's field.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_NAME, mode.name());
                editor.commit();
            }
        }
        // Show the message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /*-----*\
     * Display a confirmation dialog with OK and Cancel buttons.
     * Both buttons use 'clickHandler'; canceling uses 'cancelHandler'.
    \*-----*/
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        // The click handler tells OK from Cancel by BUTTON_POSITIVE and BUTTON_NEGATIVE; back
        // press or an outside touch goes only to cancelHandler, so callers reset their pending
        // state in both.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /*---*\
     * Show/hide the play and pause buttons based on the audio state.
    \*---*/
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and our playlist is the service's; playback of another
        // playlist leaves the play button showing here.
        boolean isPlaylistActive = playing && isPlaylistActive();

        // Each button is looked up only while still null; if the layout lacks it, nothing changes.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylistActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylistActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /*---*\
     * Compare the URL with the most recent one known to have bad HTML.
     * Returns 'true' if it is non-null and not the known bad one.
    \*---*/
    private boolean isNewHtml(String html) {
        // With lastBadHtml null, any non-null URI counts as new; with lastBadHtml equal to the
        // URI, the metadata fetch is skipped.
        return html != null && !html.equals(lastBadHtml);
    }

    /*---*\
     * Asks the user to allow changing system settings.
     * 'requestType' is the request ID passed to requestSetAs(), and
     * 'position' is the index of the item to set as the sound.
    \*---*/
    private void requestWriteSettings(int requestType, int position) {
        // Save the request type and the index to set as a ringtone.
        pendingRequest = requestType;
        // Kept so onActivityResult can retry requestSetAs once the user returns from the settings
        // screen.
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent ringtoneIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app itself
                            // rather than the general list.
                            ringtoneIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            // The result arrives in onActivityResult().
                            startActivityForResult(ringtoneIntent,
                                WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            });
    }

    /*---*\
     * Show a Toast if the message is non-null and has a length > 0.
    \*---*/
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text, then only its text is changed and it is
            // shown again.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*-----*\
     * Set the toolbar title color and apply it to the other controls.
    \*-----*/
    private void applyToolbarColors(int color) {
        // Set the main toolbar controls.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeResId));
        } else {
            textColor = color;
        }
        // Set the content controls.
        accentColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeResId),
                    textColor);
        // SRC_IN recolors each icon with textColor while keeping its shape from the alpha channel;
        // a missing view is skipped.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /*---*\
     * Asks the ringtone service to set the item as the specified sound.
     * 'type' is the ringtone type (1=ringtone, 2=notification sound,
     * and 4=alarm sound).
    \*---*/
    private void setAsRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index, not a live
        // stream, and for the ringtone type a phone radio; each failure ends with a long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones can only be set on devices with a phone radio.
                        if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, its playlist folder and the ringtone type go to
                        // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Can't do stream URLs.
                        String text = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /*---*\
     * Sets the text for the current time.
    \*---*/
    private void setCurrentTime(String text) {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /*-----*\
     * Starts playing the selected item.
    \*-----*/
    private void playTrack(int position) {
        // The index is set on our playlist first, so the service receives it already pointing at
        // the chosen track.
        if (playlist != null) playlist.setCurrentIndex(position);
        // Reads the item from the adapter at the same position; nothing plays if there is no
        // adapter or no bound service yet.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // playerType is set to 3 and autoplay turned off at this hand-off, as at the others in
            // this class.
            audioService.playerType = 3;
             audioService.setAutoPlay(false);
            // Start the service and make sure we're bound to it.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear the title view so a new one will be found for the
            // now playing text.
            trackTitleView = null;
            // audioService stays set after onStop unbinds and after onServiceDisconnected, so this
            // branch rebinds in those cases; onServiceConnected then calls updateNowPlaying.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // If we're already bound, update the now playing text.
            updateNowPlaying();
        }
    }

    /*---*\
     * Sets the text for the title.
    \*---*/
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so a later restore or the Stopped
        // check sees the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*-----*\
     * Get the string for the type of ringtone.
    \*-----*/
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Any type other than the three RingtoneManager constants throws
                // IllegalArgumentException.
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
    }

    /*-----*\
     * Gets the analytics event name.
    \*-----*/
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*-----*\
     * Expands the playlist.
    \*-----*/
    private void expandPlaylist() {
        // The application context is used so the intent does not hold this activity.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264139_PlaylistManager.class);
        // The playlist description is built here and put in the manager's static slot before the
        // service starts; the resource ids travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264139/radio_playlist_1041433_437239_264139";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264139_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids for files, titles, descriptions and track types; onCreate builds from
        // the same four arrays.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264139_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264139_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264139_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264139_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist, under the same file name that
        // loadPlaylist uses.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress ends on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in
        // onStop.
        beginRefreshProgress();
    }

    /*-----*\
     * Creates or updates the list adapter and refreshes the view.
    \*-----*/
    private void refreshList() {
        // Set or update the list.
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as listener and the row layout; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio264139));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Update the list view.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we have an autoplay track, play it.
        if (playlist != null && audioService != null) {
            // Plays when the service is stopped, or when it is paused while holding a playlist
            // other than ours; paused on our playlist stays paused. Example: autoPlayTrack 2 with
            // the service stopped plays index 2, then autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoStart) {
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist))
                    playTrack(0);
            } else return;
            autoStart = false;
        }
    }

    /*-----*\
     * Gets the shared preferences for this application.
    \*-----*/
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                SHARED_PREFS_NAME,
                MODE_PRIVATE);
    }

    /*---*\
     * Get the current shuffle mode.
    \*---*/
    private Playlist.ShuffleMode getShuffleMode() {
        // Order of sources: the saved preference, then our playlist's mode, then the service's,
        // and SEQUENTIAL only when none of these exists.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String modeName = (prefs != null ? prefs.getString(PLAYLIST_MODE_PREF_NAME, null) : null);
        // valueOf throws IllegalArgumentException for a saved name that matches no constant.
        if (modeName != null) mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /*-----*\
     * Saves the current list's top item and
     * other state info in this activity's shared preferences.
    \*-----*/
    private void savePosition() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int itemFirst =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example an empty list, and
            // is stored as 0.
            if (itemFirst == RecyclerView.NO_POSITION) itemFirst = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_NAME, itemFirst);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF_NAME, playlist.playerState
                                .name());
                        // The player state and current index are saved only when a playlist
                        // exists; the list index is saved regardless.
                        editor.putInt(CURRENT_TRACK_PREF_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*---*\
     * Determines if our playlist is the one the audio service is using.
    \*---*/
    private boolean isPlaylistActive() {
        // The central test for whether UI and broadcasts should follow the service; false while
        // unbound or without a playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*---*\
     * Determine if the WRITE_SETTINGS permission has been granted.
    \*---*/
    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install time, so it counts as
        // granted there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /*---*\
     * Determine if the device has a cellular radio.
     * It still could be on a WiFi network at the moment.
    \*---*/
    private boolean isCellular() {
        // A missing telephony manager counts as cellular, so the ringtone option and type are not
        // blocked in that case.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null ? true : mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*---*\
     * Start and stop the progress shown on the refresh action.
    \*---*/
    private void beginRefreshProgress() {
        // If the action is not ready, start the progress
        // when the options menu is created.
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress; the flag is cleared
            // because the request has been honored.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Kept in instance state and read in onCreateOptionsMenu, so progress requested before
            // the menu exists still appears.
            startProgressWhenReady = true;
        }
    }

    private void endRefreshProgress() {
        // The flag is cleared even without a menu item, so a menu built later does not start the
        // progress.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /*---*\
     * Updates the 'now playing' text, the current time
     * and the play/pause buttons.
    \*---*/
    private void updateNowPlaying() {
        // Nothing is updated while the service holds a different playlist or is not bound.
        if (audioService == null || !isPlaylistActive()) return;
        if ( audioService.hasTrack()) {
            // The title is filled only when no title view is cached; playTrack and onStop null the
            // cache to force a fresh now-playing text.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Position -1 means unknown and shows "0:00"; otherwise TimeFormatter formats the
            // position.
            int position = audioService.getPosition();
            setCurrentTime(position != -1
                    ? TimeFormatter.format(position) :
                    "0:00");
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps at most one pending progress tick on this
                    // view; the first tick follows one second later.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        // Pass playing state; updatePlayPauseButtons also requires our playlist to be the active
        // one.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /*---*\
     * Saves the current playlist to a file.
    \*---*/
    private void savePlaylist() {
        // Saves through the same static playlist slot that expandPlaylist uses, and under the same
        // file name that loadPlaylist reads.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.SAVE", null,
                this, Radio264139_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio264139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Applies a loaded playlist to the audio service, keeping the
    // service's current track selected when the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign the playlist field to newPlaylist before calling. So when matches
                // reports that the service already holds it, the index search is skipped and only
                // the state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // If the service holds a different playlist, returning leaves the service
                    // untouched: no state copy and no setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the new playlist is searched by item, then by URI.
                    // Example: service index 4 but the current item now sits at 6 in the new list,
                    // so 6 is selected.
                    int selected = servicePlaylist.getCurrentIndex();
                    if (selected == -1 || !AudioItem.areSame(servicePlaylist.getItem(selected),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selected = newPlaylist.indexOf(currentItem);
                            if (selected == -1) {
                                selected = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(selected)) {
                        newPlaylist.setCurrentIndex(selected);
                    }
                }
                // Copies playback state so the new list shows the same playing or paused status.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new playlist here, with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Returns true if the cached file for the name exists.
    private boolean cachedFileExists(String name) {
        // A null or empty name, or no bound cache service, counts as not cached; otherwise the
        // service's file path is checked on disk.
        return audioCacheService != null && name != null && name.length() > 0
                && new File(audioCacheService.getFilePath(name)).exists();
    }

    // Stops blinking the current time and leaves it visible.
    private void stopBlinking() {
        // The view is forced visible because the blink may have stopped it while INVISIBLE.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time.
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Resets the seek bar and the current time.
    private void resetProgress() {
        // Looks up the seek bar if needed; the time text is reset even when the seek bar is
        // missing.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*---*\
     * Updates the seek bar and current time while playing.
    \*---*/
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing and stops otherwise; it
        // rides on the seek bar when present, else on the time text, and onStop removes it from
        // both.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // Position -1 shows "0:00"; the seek bar receives the raw value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(
                                progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /*---*\
     * Toggles the visibility of the current time while paused.
    \*---*/
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible; startBlinking runs it when
        // paused and stopBlinking ends it with the text visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ================================================================================
    // Inherited Methods
    // ================================================================================

    /*-----*\
     * AudioListAdapter.ContextMenuListener events
    \*-----*/
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the list position;
        // onContextItemSelected reads both back. Menu.FIRST is 1, so the groups are 1 to 4 and 6.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Use the item's title, if possible.
            if (item != null) {
                // Track info is offered only when the item exists; a null item gets a generic
                // header.
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtones can only be set on devices with a phone radio.
            if (ringtoneEnabled && isCellular())
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*-----*\
     * AudioListAdapter.ItemClickListener events
    \*-----*/
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
         // Analytics receives the type, the action and the activity name.
         Analytics.logEvent("Radio", "Play", "Radio264139");
    }

    /*-----*\
     * AndromoActivity events
    \*-----*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted permission replays the pending request,
        // which may then ask for the storage permission; a refusal clears it.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission was granted. Re-request setting the sound.
                if (pendingRequest != -1 && pendingIndex != -1)
                    requestSetAs(pendingRequest, pendingIndex);
            } else {
                // Permission not granted.
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        // Let the base class handle the rest.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands our playlist to the service and starts at its current index, or 0 without a
        // playlist, with player type 3 as an extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                 Analytics.logEvent("Radio", "Play", "Radio264139");
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whether or not our playlist is the active one.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If we are playing, send the service the 'prev' action.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // Error case.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // If we are playing, send the service the 'next' action.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // Error case.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on getShuffleMode, so the saved preference decides the current state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String strShuffleIsOn = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, strShuffleIsOn);
            } else {
                String strShuffleIsOff = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, strShuffleIsOff);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch(mode) {
                case OFF:
                    String strRepeatingCurrentSong =
                            getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, strRepeatingCurrentSong);
                    break;
                case ONE_TRACK:
                    String strRepeatingAllSongs =
                            getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, strRepeatingAllSongs);
                    break;
                case ALL_TRACKS:
                    String strRepeatIsOff =
                        getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, strRepeatIsOff);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 is passed to the
        // base class.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case Menu.FIRST + 5:
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case Menu.FIRST:
                // Ringtone.
                if (ringtoneEnabled) {
                    // On API 23 and later without write-settings access, the settings screen comes
                    // first and onActivityResult replays the request.
                    if (canWriteSettings()) requestSetAs(1, position);
                    else requestWriteSettings(1, position);
                }
                return true;
            case Menu.FIRST + 1:
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSetAs(2, position);
                    else requestWriteSettings(2, position);
                }
                return true;
            case Menu.FIRST + 2:
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSetAs(3, position);
                    else requestWriteSettings(3, position);
                }
                return true;
            case Menu.FIRST + 3:
                // Share.
                if (shareEnabled) {
                    // Builds the share text from getListeningText; if the item or playlist is
                    // missing, a toast with the matching error is shown instead.
                    Intent intent = null;
                    int message = 0;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String listeningTo =
                                    getListeningText(trackItem);
                            // If we couldn't get any useful information,
                            // just say the station name.
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                         StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else message = R.string.error_could_not_get_selected_item;
                    } else message = R.string.error_no_playlist;
                    if (intent == null) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    // Start the share activity.
                    if (intent != null) startActivity(intent);
                }
                return true;
            // Download, then play: the play PendingIntent carries the playlist id, the manager's
            // action prefix and a PendingIntent to reload the playlist, so playback can start from
            // the cache service.
            case 11:
                // Download, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents are not merged into one PendingIntent.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264139_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264139_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast, before any
                        // download is requested.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                         Analytics.logEvent("Radio", "Play", "Radio264139");
                    }
                }
                return true;
            // Queue a download for downloadable, non-live items; the unbound path sends DOWNLOAD
            // with AUTOPLAY false.
            case 12:
                // Queue a download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancel needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Play.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                 Analytics.logEvent("Radio", "Play", "Radio264139");
                return true;
            // Pause and stop act only when the item is the current one of the active playlist.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Clearing progress stops playback first if the item is playing, then resets its saved
            // position to 0; the list is redrawn only if something changed.
            case 18:
                // Clear the saved progress.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                         audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                 playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                             playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19:
                // Delete the cached item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264139_activity_title);

        // Inflate the stub containing the audio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton =
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton =
                (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True if the track info dialog was showing or being prepared.
        boolean restoringTrackInfo = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_NAME);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE_NAME);
            // A saved item means a fetch was pending; the restored progress dialog's
            // onPrepareDialog starts the fetch again.
            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE_NAME);
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE_STATE_NAME);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_NAME);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_NAME);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR_STATE_NAME);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_NAME);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESC_STATE_NAME);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE_NAME, 0);
            statusText =
                savedInstanceState.getString(STATUS_TEXT_STATE_NAME);
            // Puts back the last title text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_STATE_NAME);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_NAME);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A requested track is honored only on a fresh launch, so a rotation does not replay
            // it.
            autoPlayTrack = (savedInstanceState == null
                    ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Don't autostart if we just rotated.
        autoStart = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable playlist loads asynchronously; otherwise the
        // playlist is built at once from the resource arrays and shown.
        if (!Radio264139_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio264139_track_types,
                R.array.Radio264139_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load asynchronously.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo
                    ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264139/radio_playlist_1041433_437239_264139";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio264139_track_files,
                    R.array.Radio264139_track_titles, R.array.Radio264139_track_descriptions,
                    R.array.Radio264139_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                // Built synchronously, so refreshList can show it right away; autoplay waits for
                // the service.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // If this is a new activity (not a rotation), check
            // whether the playlist is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264139_track_types,
                    R.array.Radio264139_track_files);
            }
            // If we're actively expanding the playlist, start the
            // refresh progress.
            if (Radio264139_PlaylistManager.isExpanding(this)) {
                beginRefreshProgress();
            }
        }

        // Let the volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create/load the ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, layout);

        // Determine the orientation.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns the current rotation constant of the default display.
        if (display != null) rotation = display.getRotation();

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Both the OK button and cancel clear showingTrackInfo, so a rotation after closing
            // does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling stops the running task and removes the dialog, so the next fetch
                // builds a new one; without a task, cancelling only dismisses.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when disabled.
        if (showShareAction) {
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
        // If we need a refresh action, keep it and start the progress
        // if it was requested before the action was ready.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) beginRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu with a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and dropping the service reference keeps late callbacks from acting
        // on a destroyed activity.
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
        boolean processed = true;
        switch (item.getItemId()) {
            // The position is saved first so refreshList scrolls back to it once the expansion
            // arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                 Analytics.logEvent("Radio", "Refresh", "Radio264139");
                break;
            // Prefers the service's now-playing text unless it is the no_track string, adding the
            // URI for a remote item; falls back to our current item, then to the station name.
            // Example: now playing "Song" on a remote stream gives the listening_to text followed
            // by the URI.
            case R.id.share:
                String content = "";
                // Get the text to show them what station and track
                // they will be sharing.
                if (audioService != null &&  audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&  audioItem.isRemote()) {
                        if (content.length() > 0) content += ' ';
                        content += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    content = getListeningText(trackItem);
                }
                // If we couldn't get any useful information, just say the station name.
                if (content.length() == 0)
                    content = getString(R.string.listening_to,
                             StationNames.getName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                break;
            // Repeat choices need a playlist; without one, the base class handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else processed = false;
                break;
            // Shuffle changes are applied, but processed is false so the base class also sees the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // This choice only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                processed = false;
                break;
        }
        // Items not handled here go to the base class.
        return processed ? processed : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position current for the next onCreate or refresh.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on each showDialog and copies the saved fields into the views; nothing is
                // done while the dialog is not meant to show.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each show their heading, line and
                // text only when non-empty, and are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the content height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A local copy keeps the item for the callbacks even after the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless the URI failed before; a known bad
                    // URI opens the dialog at once with empty info.
                    if (item.type.isLiveStream()) {
                        // A web radio stream: get its stream metadata.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int responseCode) {
                                    // Only codes -3 and -1 mean the server has no info for it.
                                    if (responseCode == -3 || responseCode == -1)
                                        lastBadHtml = html;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    // Other items use a track info listener that clears the pending state and
                    // posts the dialog update to the UI thread.
                    trackInfoItem = item;
                    TrackInfoListener trackInfoListener =
                        new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (trackInfo != null) {
                                        trackInfoTitle = trackInfo.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;

                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                    // Assets are read through a file descriptor under the playlist folder; folder
                    // "tracks" with URI "a.mp3" opens "tracks/a.mp3", and an empty folder uses the
                    // URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String uriString = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uriString : uriString;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything not a live stream or asset is read from its URI.
                    RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no item, a progress dialog restored by the system after the fetch has ended
                // is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove leftover progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the request types from requestSetAs; a grant sets the sound for
            // pendingIndex, a denial does nothing.
            case 1:  // Ringtone
                // If permission was granted, set the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:  // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:  // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the saved request and index.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to the activity, an EXPANDED status triggers a new expansion and SAVED
        // triggers a load with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, which is what onCreate uses to detect
        // it.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE_NAME, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_STATE_NAME, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE_NAME, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE_NAME, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE_NAME, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE_NAME, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE_NAME, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE_NAME, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE_NAME, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_STATE_NAME, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_STATE_NAME, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE_NAME, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE_NAME, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get the player options.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the playback service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The service is only bound here, not started; BIND_AUTO_CREATE creates it if needed,
            // with player type 3 as an extra.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Returns at once if the service is not yet bound; onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist only while the manager is not already saving or expanding.
        if (playlistExpandable && !Radio264139_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding leaves audioService set; onStart binds again and onServiceConnected replaces
        // it.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopBlinking();
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        // Dropping the cached views makes the next start look them up again and refresh the
        // now-playing title.
        trackTitleView = null;
        seekBar = null;
        // Make sure the progress indicator is removed.
        endRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch, leaving the controls' background as is; the title color is applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every screen of this activity uses the audio_main layout, which contains the stub and
        // the recycler.
        setContentView(R.layout.audio_main);
    }

    /*-----*\
     * Connection to the playback service.
    \*-----*/
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The later checks allow audioService to be null if the reference returns nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Resumes blinking if our playlist is paused, since onStop stopped it.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Give the service our playlist, or take the service's
            // playlist if it matches ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that matches ours, we adopt its
                // instance and point the adapter at it; an empty or missing one is replaced by
                // ours; a different one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                         audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                }
                // A requested track wins over autoStart. Both are cleared so refreshList doesn't
                // start playback again. As in refreshList, playback starts only when the service
                // is stopped, or paused on a different playlist.
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isNewPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStart = false;
                    return;
                }
                if (autoStart) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isNewPlaylist))
                        playTrack(0);
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /*-----*\
     * Connection to the audio cache service.
    \*-----*/
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The file is selected before the load is requested, and each connection repeats both
            // steps.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.requestLoad("Radio264139_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and listener are cleared; audioCacheService keeps its last value.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /*-----*\
     * Listen for audio cache service messages.
    \*-----*/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*-----*\
     * Listen to audio service messages (state change,
     * error, etc.)
    \*-----*/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages about other playlists are ignored, so this screen follows only its own
            // playback.
            String action = intent.getAction();
            // Ignore any messages if our playlist isn't the active one.
            if (!isPlaylistActive()) return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE"));
                switch (state) {
                    // While preparing, the title shows the new track, pause is offered, blinking
                    // stops and progress resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Reset the seek bar if it wasn't already cleared.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already reads no_track, which keeps
                    // the placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused offers play and blinks the time text until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Update the list so any context menu states update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped, a non-placeholder title is blanked,
                // matching the Stopped case.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                    AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(
                    getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /*-----*\
     * Listen for ringtone service messages.
    \*-----*/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*-----*\
     * Listen for playlist manager messages.
    \*-----*/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // haveSamePlaylist is computed before the playlist is replaced: true when the service
            // has none or holds the old one.
            if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean haveSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Every playlist that arrives gets the repeat mode of the one it replaces (OFF if
                // none) and the shuffle mode from getShuffleMode, overwriting whatever modes it
                // carried.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio264139_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList so autoplay there sees the new
                    // playlist in the service; the loaded list is then saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was on our old playlist or had none, it takes the new one
                    // even if syncServicePlaylist skipped it.
                    if (haveSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts blinking for a paused track after the new list is applied.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean haveSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio264139_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (haveSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends even if no playlist came back.
                endRefreshProgress();
            } else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only an expansion error ends the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /*-----*\
     * Brings the cache states of the playlist items up to date
     * with the cached files and the player state.
    \*-----*/
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and reads the activity's fields directly; the return value
            // tells onPostExecute whether to redraw.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReadable = NetworkState.isWifi();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if ( audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An item marked cached loses the mark when storageReadable is
                                // false or its file is gone.
                                if ( cacheItem.cached) {
                                    if (!(storageReadable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are queued again when downloads are allowed, only
                                // if downloadable and not live.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: streaming, playing or
                            // paused; neither playing nor paused leaves it as is.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached marks are reconciled; play states are not
                    // touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if ( audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if ( cacheItem.cached) {
                                    // A cached item whose file is readable and present needs no
                                    // change.
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.markCached(uri, false);
                                } else {
                                    // Items neither cached nor DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or no change skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
