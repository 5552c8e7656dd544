/*
 * Runs a radio screen that shows a playlist in a RecyclerView and hands it to a bound
 * AudioService, which does the playing. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by Radio264141_PlaylistManager. The manager replies through local
 * broadcasts that PlaylistManagerReceiver handles, and playback changes come back the same way
 * through AudioServiceReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so broadcasts reach this screen only between those two calls. Ringtone,
 * notification and alarm requests from the row menu pass through the write-settings and
 * storage-permission steps before SetRingtoneService is started, and track-info lookups run as
 * background tasks whose results fill a dialog.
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
 * Acts as its own listener for the player buttons and for the adapter's row taps and long-presses.
 * Every row event therefore arrives here carrying the row position, which later steps use as the
 * index into playlist.
 */
@SuppressWarnings("SameParameterValue")
public class Radio264141 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Used as the analytics category for every Play and Refresh event and returned by
     * getActivityTypeForAnalytics; getEventName derives its lowercase event name from it.
     */
    private static final String EVENT_TOPIC = "Radio";
    /**
     * Name of the saved playlist file. The same name goes into every load, save and expand
     * request, and into the load PendingIntent built for download-then-play, so all of them read
     * and write one file.
     */
    private static final String SP264141_FILENAME = "Radio264141_playlist.json";

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained at the start of onCreate. onStart registers every receiver with it and onStop
     * unregisters them from it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcaster;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the platform's managed dialogs, which onCreateDialog and onPrepareDialog switch on.
     * The progress dialog (3) is shown while a lookup runs, and each completion path removes it
     * and shows the info dialog (2).
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Background colour taken from onToolbarSwatchReady and also applied to the player bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * receivers compare it with the no_track string to decide whether to blank the title after a
     * stop.
     */
    private String statusText;

    // The audio service.
    private AudioService audioService;

    // Type of player to use.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioBinding is set when a bind is requested and audioServiceBound when the connection
     * arrives. onStart binds only when both are false, so a second bind is not asked for while the
     * first is still pending; onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioBinding;

    // Audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * autoPlay is set in onCreate only for a fresh start that was not launched from a
     * notification. Whichever of updateList and onServiceConnected first finds both a playlist and
     * a service consumes it and clears it.
     */
    private boolean autoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers only
     * those that are null, and onStop unregisters them and sets them to null, so repeated start
     * and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One day in milliseconds: 1000 × 60 × 60 = 3,600,000 per hour, × 24 = 86,400,000. It is sent
     * as the maximum age of the saved playlist file; onCreate sends 0 instead while track info was
     * showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISEC = 1000 * 60 * 60 * 24; // 24 hours.

    private TrackInfoLoader trackInfoLoader;
    private View trackInfoView;
    /**
     * Declared volatile so that a write from the lookup's error callback, on whichever thread it
     * runs, is seen by later reads here. onPrepareDialog compares a stream's uri with it to decide
     * whether to skip the network lookup. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
     * Every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. While it is non-null, onSaveInstanceState stores it as
     * GettingTrackInfo, and onCreate then treats a lookup as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * This field and the five after it hold the text of the info dialog's sections.
     * onPrepareDialog hides the heading, rule and text of any section whose string is null or
     * empty, and all six survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is read from the live view in onSaveInstanceState,
     * reset to 0 for each new lookup, and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be up. OK and cancel clear it, it is saved with the
     * instance state, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which changes made here act on the very object
     * the service plays.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a request to start the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshItem is found, and the flag is saved so
     * it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the playlist is expandable; when false, the refresh item is removed from the
     * menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Whether the playlist comes from expandable sources, as decided by Playlist.isExpandable in
     * onCreate. onStop saves the list and onRestart refreshes it only when this is set.
     */
    private boolean playlistExpandable;

    /**
     * Request code for the system write-settings page. onActivityResult matches on it to resume a
     * held ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The ringtone request held across the permission and settings round trips. The group is the
     * row-menu group id (1 ringtone, 2 notification, 3 alarm) and the track is the row index. -1
     * means nothing is held, and every decline, cancel and result path resets both to -1.
     */
    private int pendingGroup = -1;
    private int pendingTrack = -1;


    /**
     * For the topic "Radio" this returns "radio_event".
     */
    private static String getEventName() {
        return EVENT_TOPIC.toLowerCase() + "_event";
    }

    /**
     * Builds the text to share for one item. For example, title Song with no album, artist Band
     * and year 1999 gives "Song (Band, 1999)"; adding album Live gives "Song (Live, Band, 1999)".
     * A remote item then gets a space and its uri appended. With no title the uri alone is used,
     * and a null item gives an empty string. Every case is wrapped in the listening_to format
     * string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // present; otherwise the bare title is used.
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }

                // The title branch always leaves text non-empty, so the uri is added after a
                // separating space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a sound: it checks the storage write permission. If the permission
     * is already held, the sound is set at once for the held group. Otherwise the permission is
     * requested, with an explanation dialog first when the platform says one is due. The group
     * number doubles as the permission request code, so onRequestPermissionsResult can map the
     * answer back to ringtone, notification or alarm.
     */
    private void requestSetSound(int group, int track) {
        pendingGroup = group;
        pendingTrack = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog asks for the permission only on OK; Cancel, back or a
                // touch outside clears the held request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later than the assignment above, so
                                // pendingGroup still holds the group and serves as the request
                                // code.
                                ActivityCompat.requestPermissions(Radio264141.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        }
        else {
            // Here the permission is already granted. Any held group other than 1 to 3 falls
            // through, and nothing is set.
            int groupId = pendingGroup;
            switch (groupId) {
                case 1:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared once the sound has been handed to setRingtone, so a later permission result
            // cannot repeat it.
            pendingGroup = -1;
            pendingTrack = -1;
        }
    }

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation read in onCreate; it stays -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Passed to StationNames.getName when building the fallback share text.
     */
    int stationId = -1;
    /**
     * Row to start playing, taken from the launching intent's AutoPlayTrack extra on a fresh start
     * only; -1 means none. It takes priority over autoPlay, and both are cleared after the first
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * White at 0xDF alpha until applyColors replaces them with the toolbar theme's or swatch's
     * colours.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * These flags gate both the row-menu entries and their handlers. No code here changes them, so
     * of the menu actions only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    // Whether the current time is shown on the next blink step.
    private boolean blinkVisible = false;

    /**
     * Created during construction on the UI thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused: showToast replaces its text and shows it again instead of creating a
     * new one.
     */
    private Toast toast = null;

    /**
     * Sends the playlist manager a LOAD request for the saved file, with maxAgeMillis as the
     * maximum-age extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second of these leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.action.LOAD", null,
                this, Radio264141_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", SP264141_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as the RecyclerView no-position value of -1, are ignored. Otherwise
     * the row is played and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TOPIC, "Play", "Radio264141");
    }

    /**
     * Builds the long-press menu. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry also requires a telephony radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with no item still gets a menu, titled generically and without the
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: share and refresh are removed when their flags are
        // off.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept because the spinner is shown by expanding this item's
            // action view. A spinner requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes true as the third argument to the base class's three-argument menu builder.
        boolean baseResult = super.onCreateOptionsMenu(inflater, menu, true);
        return baseResult;
    }

    /**
     * If the menu does not exist yet, the request is stored in startProgressWhenReady and carried
     * out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored request is cleared even when there is no menu item, so a later menu build does
     * not start a spinner that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean baseResult = super.onPrepareOptionsMenu(menu);
        return baseResult;
    }

    /**
     * Shuffle items apply the mode but leave handled false, so the base class also receives them.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so updateList can scroll back to it once the
                // refreshed list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        EVENT_TOPIC, "Refresh", "Radio264141");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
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
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text plus a remote item's uri. It
            // falls back to the screen list's current item, and finally to the station name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningToText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        // Anything not handled above is passed to the base class, whose result becomes the return
        // value.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Applies the mode to the screen list and to the service's list, which may be the same object.
     * The mode's name is then stored under PLAYLIST_MODE, which getPlaylistMode reads first.
     * commit() writes synchronously before the method returns. A non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // Save preference.
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat, stored under REPEAT_MODE. The service is told through its own
     * setRepeatMode rather than by writing its list directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set playlist repeat mode. Tell service to update from playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save preference.
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lookup order: stored preference, then the screen list's mode, then the service's mode, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getSettings();
        String name = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), and, when a playlist exists, its player
     * state and current index, in the activity preferences. updateList scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll position and runs the one-time autoplay.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                       playlist, R.layout.audio_list_row_radio264141);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            if (playlist != null && audioService != null) {
                // Autoplay starts only when the service is stopped, or is paused on a list that is
                // not the same playlist; a service paused on this list is left alone. Example:
                // with autoPlayTrack 2 and a stopped service, row 2 plays. In every case both
                // flags are cleared here.
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean needInitialize =
                            playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !needInitialize)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean needInitialize =
                            playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !needInitialize)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }
    }

    /**
     * True when the service's list is the same playlist as the screen's. The playback UI and the
     * service broadcasts act only when this holds.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is playing this playlist. It shows the elapsed time (0:00
     * for position -1 or when there is no track) and, while playing, schedules progressUpdater one
     * second later. Removing the pending callback first keeps only one copy ticking.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // trackTitleView is null after onStop and after playTrack, so at those points the
                // title is fetched again from the service.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up on first use and kept until onStop.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist is handed over through a static setter, not through the intent, so it must be
     * set before startService. The manager replies with PLAYLIST_SAVED, which the receiver accepts
     * without further action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.action.SAVE", null,
                this, Radio264141_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", SP264141_FILENAME);
        Radio264141_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a playlist shell (asset path, stored shuffle mode, repeat OFF, this class's name as
     * id) and registers it as the manager's current playlist. The resource array ids for files,
     * titles, descriptions and types are sent so the manager can fill it, and SAVE_AFTER_EXPANDING
     * asks it to write the file afterwards. The reply is PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264141_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio264141/radio_playlist_1041433_437239_264141";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandedPlaylist = expander.build();

        Radio264141_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264141_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264141_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264141_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264141_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", SP264141_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reports the same topic string that is used for the analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TOPIC;
    }

    /**
     * Used when the app may not write system settings. A confirm dialog leads to the system page
     * for this package, and onActivityResult resumes with the held group and track.
     */
    private void requestWriteSettings(int group, int track) {
        pendingGroup = group;
        pendingTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // When user returns, onActivityResult() is called. Continue there.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Before API 23 there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as not capable. Without a TelephonyManager the device is taken
     * to be capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }

        return capable;
    }

    /**
     * Request codes 1 to 3 are the group ids that requestSetSound used. On a grant the sound is
     * set for pendingTrack; other codes go to the base class. The held request is cleared after
     * every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Start again.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Start again.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Start again.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingTrack = -1;
    }

    /**
     * Runs on return from the write-settings page. If writing is now allowed, the held pair goes
     * back through requestSetSound, which may still ask for the storage permission; if not, the
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                int groupId = pendingGroup;
                int trackIndex = pendingTrack;
                if (groupId != -1 && trackIndex != -1) {
                    requestSetSound(groupId, trackIndex);
                }
            }
            else {
                pendingGroup = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream and,
     * for TYPE_RINGTONE only, a phone radio. Each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Exactly one of play and pause is shown; pause appears only when the flag is true and the
     * service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean haveTracks = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (haveTracks) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveTracks) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null argument gives false, so a live stream with no uri goes straight to the item-only
     * info.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean result;
        if (html == null) {
            result = false;
        }
        else {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * This runs when a live-stream fetch finishes or is skipped. The dialog change is posted so it
     * runs on the handler's thread. StreamInfo.empty() is compared by reference: that exact
     * instance means "no metadata", and then the title and description come from the item alone.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing trackInfoItem means onSaveInstanceState no longer records this lookup as
        // pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio264141.DIALOG_GETTING_TRACK_INFO);
                    // Only the exact instance returned by StreamInfo.empty() counts as no data; a
                    // null also leads to item-only info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, with two line separators between them.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // "Online" when status is non-zero. Then come current and unique
                        // listeners, peak, maximum and bitrate, one line each, joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups never fill artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio264141.DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Handles the player bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set playlist in service.
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value sent in every PLAYER_TYPE extra in this
                    // class.
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Playback starts from the list's current index, or from 0 when there is no
                    // list.
                    int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(
                            EVENT_TOPIC, "Play", "Radio264141");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, the service moves to the previous track
                // itself; otherwise only the on-screen selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle using the stored mode and shows a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the screen list's mode,
                // or from OFF when there is no list.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, and saved
     * state is restored before the source of the playlist is chosen. If the manager is already
     * loading or expanding, only the flags and the spinner are set up; an expandable list is
     * loaded from file; any other list is built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264141_activity_title);

        View view = findViewById(R.id.music_controls);
        if (view != null) {
            // Set resource and ID of a ViewStub in an XML layout
            // before calling inflate() to set up player controls.
            ViewStub stub = (ViewStub) view;
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved pending item means a lookup was running, which later makes the playlist
                // load ignore the one-day age limit.
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title bar text straight away instead of waiting for the service.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = savedInstanceState == null && !fromNotification;

        // A request already running in the manager is not repeated; its broadcast will deliver the
        // playlist.
        if (Radio264141_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh start, because on recreation both flags were restored
                // from the saved state.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio264141_track_types, R.array.Radio264141_track_files);
            }
            if (Radio264141_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264141_track_types,
                    R.array.Radio264141_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When the info dialog was up or a lookup was pending, the age limit sent is 0
                // instead of one day.
                boolean ignoreMaxAge =
                        (showingTrackInfo ||
                                gettingTrackInfo);
                long maxAge = ignoreMaxAge ? 0 : PLAYLIST_MAX_AGE_MILLISEC;
                loadPlaylist(maxAge);
            }
            else {
                // A list that is not expandable is built at once from the four resource arrays and
                // shown immediately; no manager round trip takes place.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Radio264141/radio_playlist_1041433_437239_264141";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Radio264141_track_files, R.array.Radio264141_track_titles,
                        R.array.Radio264141_track_descriptions, R.array.Radio264141_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updateList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The platform creates each managed dialog once per id and then reuses it; the content is set
     * in onPrepareDialog. Closing the info dialog with OK or cancel clears showingTrackInfo, which
     * onSaveInstanceState records.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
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
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the task and removes the
                        // dialog, so the next lookup starts with a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog this fills each section from the stored fields. For the progress dialog
     * it is where the lookup starts, chosen by item type: live streams use StreamInfoTask unless
     * their uri equals lastBadHtml, assets use AssetInfoTask, and everything else uses
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Each section shows its heading, divider and text together, or hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read into a final local so the callbacks below keep the item even after the field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        // Kept non-null while the task runs, so a recreation in the meantime saves
                        // it as pending.
                        trackInfoItem = item;
                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 mean the server has no info for it.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        // The uri equals lastBadHtml (or is null), so the network request is
                        // skipped and item-only info is shown.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A non-empty tag title wins, otherwise the item title is
                                        // used. A null info leaves album, artist and year empty,
                                        // which hides those sections.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Radio264141.DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = uri;
                            // Assets in a playlist folder are opened as folder/uri; for example
                            // folder music and uri a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + uri;
                            }

                            // openFd throws IOException for a missing or compressed asset, which
                            // leads to the item-only dialog below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no item to look up, the progress dialog is removed straight away.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Always written, even when null, so a restored activity never keeps a stale value.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view because the dialog's scroll is not tracked while the
                // user scrolls.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position whenever the screen leaves the foreground.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup and drops the service reference before the activity goes away, so
        // neither is used after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When an expandable list comes back from the background, the manager's last status decides
     * what happens: EXPANDED expands again from resources, SAVED reloads the file with the one-day
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264141_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISEC);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check player/stream type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection fills audioService
            // when the connection arrives.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // The five playback broadcasts that AudioServiceReceiver reacts to.
            filter.addAction("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; onServiceConnected calls this again once it is.
        updatePlaybackUi();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds, unregisters the receivers, stops the blink and the progress
     * ticks, and clears the cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio264141_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            // audioBinding is cleared too, so the next onStart binds again.
            audioBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cleared so that updatePlaybackUi and setTrackTitle look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list, the new list
        // is still handed over, but no index or state is carried.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match the screen list and is not the same
                // playlist as the new one, the method returns without handing anything over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at row 4 and its row 4 is still its current item, so
                    // row 4 carries over. Otherwise the current item is looked up in the new list
                    // by identity, then by uri, and a miss leaves the new list's index unchanged.
                    int track = serviceList.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(serviceList.getItem(track),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes the service's playback state, so the rows draw the right play
                // or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The list is handed over, with player type 3, in every case that gets this far.
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time visible when blinking stops, even if the timer last hid it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Receives the manager's results. LOADED and EXPANDED both swap in the manager's current
     * playlist, carry over the repeat and shuffle modes, hand it to the service and refresh the
     * rows. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list or is on the list being replaced, meaning the
                // service should follow the new one. It is computed before playlist is reassigned.
                boolean restartService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    restartService =
                            (serviceList == null ||
                                    serviceList.isSamePlaylist(playlist));
                }
                // Repeat keeps the mode of the playlist being replaced (OFF if none), and shuffle
                // keeps the current mode.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle is read through getPlaylistMode, so the stored preference wins over the
                // outgoing list's mode.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio264141_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // The manager's object becomes the screen list itself, not a copy.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updateList();

                    // Saving right after a load rewrites the file with the playlist as it now
                    // stands, including the modes set above.
                    savePlaylistToFile();
                    // audioService is non-null here, because restartService can only be true when
                    // a service was present.
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service sits paused on this list, the time starts blinking to show
                    // the pause.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restartService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    restartService =
                            (serviceList == null ||
                                    serviceList.isSamePlaylist(playlist));
                }
                // Same repeat and shuffle carry-over as for LOADED, but the expanded list is not
                // saved here, because the expand request already asked the manager to save it.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expandedPlaylist = Radio264141_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updateList();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after any expansion reply, even one that carried no playlist.
                stopRefreshAnimation();
            } else if ("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.Radio264141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string names no constant. Only ERROR_EXPANDING
                    // has an effect: it stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing the screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing is shown like playing: pause button, title from the service, time
                    // reset to 0:00 and no blinking.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // A pause shows the play button and starts the time blinking until playback or
                    // a stop ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The seek bar is looked up here if needed so the reset reaches it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so their play-state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated; the position extra defaults to
                // 0.
                if (seekBar != null) {
                    int playbackPosition =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setTimeText(TimeFormatter.format(playbackPosition));
                }
                else {
                    int time =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked instead while the
                // service is stopped and the title is not already no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {

                // A service error message replaces the title; a null message leaves the title as
                // it was.
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Every title change goes through here, so statusText always matches what the view shows.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when the connection to the service has been established,
         * giving us the service object we can use to interact with the service.
         *
         * @param className Name of the class that has been connected to.
         * @param binder IBinder used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder is cast to ServiceBinder, and the service comes from its stored
            // reference.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;

            // Refreshes the bar now that the service is known, since the call made in onStart may
            // have run before the service was available.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the screen's list with autoplay
                // off. A service already on the same playlist becomes the source: its list
                // replaces the screen's and the adapter's.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay after binding follows the same rule as updateList: an explicit
                // AutoPlayTrack wins over playing from track 0, and playback starts only when the
                // service is stopped, or paused on another list. Both flags are cleared so it
                // happens once.
                boolean needInitialize = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !needInitialize)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !needInitialize)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        /**
         * Called when the connection to the service has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };


    /**
     * Sets the current index, then checks through the adapter that the row exists; an absent row
     * returns before the service is touched. The service then gets the list and a play intent
     * carrying TRACK_INDEX. If it is not bound, the same intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that updatePlaybackUi fetches the new track's title from the service.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioBinding = true;
                // Binding with the play intent lets onServiceConnected refresh the UI once the
                // connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Connection to the cache service. On connect it selects the shared cache file, then asks for
     * this screen's cache file to be loaded, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the connection to the service has been established,
         * giving us the service object we can use to interact with the service.
         *
         * @param className Name of the class that has been connected to.
         * @param binder IBinder used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264141_cache.dat");
        }

        /**
         * Called when the connection to the service has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnecting also drops the track info loader.
            trackInfoLoader = null;
        }
    };

    /**
     * The item id is the row position set when the row menu was built; -1 goes straight to the
     * base class. The group id picks the action. Groups 1 to 3 check canWriteSettings first: if
     * allowed they go to requestSetSound, otherwise to the settings page.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 0 leaves handled false, so the base class receives it.
            case 0:
                break;
            case 1: {
                if (ringtoneAllowed) {
                    // The storage permission step happens later, inside requestSetSound.
                    if (canWriteSettings()) {
                        requestSetSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case 4: {
                // Shares the long-pressed row's text, or shows a toast when the row or the
                // playlist is absent.
                Intent shareIntent = null;
                if (shareContextEnabled) {
                    int messageId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = getListeningToText(audioItem);
                            // The fallback to the station name applies only when the built text is
                            // empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            }
            case 6: {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            }
            // Download-then-play. A PendingIntent that plays this row and another that reloads the
            // saved playlist are built, and the play one goes to the cache service: directly when
            // bound, otherwise through a DOWNLOAD intent with autoplay on.
            case 11: {
                boolean playItem = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams take part.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264141_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio264141_PlaylistManager.createLoadIntent(
                                this, SP264141_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingPlay = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // If no PendingIntent is obtained, a toast is shown and no download is
                        // started.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                playItem = true;
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                                playItem = true;
                            }
                        }
                    }
                }
                // The Play event is logged only when a download was actually handed over.
                if (playItem) {
                    // Tracking code.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(
                            EVENT_TOPIC, "Play", "Radio264141");
                }
                handled = true;
                break;
            }
            // Queues a download without playing: directly when the cache service is bound,
            // otherwise through a DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Both groups simply play the row and log a Play event.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        EVENT_TOPIC, "Play", "Radio264141");

                handled = true;
                break;
            }
            // Pauses only when the row is the current track of the service's own playlist.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSamePlaylist(serviceList) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            // Stops only when the row is the current track of the service's own playlist.
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSamePlaylist(serviceList) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            // Stops playback if this row is current, and resets its saved progress to 0 in the
            // cache. The rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSamePlaylist(serviceList) &&
                                    playlist.isCurrentIndex(trackIndex);
                    boolean stopUpdate = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        stopUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            stopUpdate = true;
                        }
                    }
                    if (stopUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        // Anything unhandled goes to the base class, whose result becomes the return value.
        if (!handled) {
            boolean result = super.onContextItemSelected(item);
            if (result) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * While the service plays, this reposts itself every second, on the seek bar when there is
     * one, otherwise on the time view; posting on a view runs it on the UI thread. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Starts the runnable, runs in the UI thread.
         */
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Callback after 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Callback after 1 second.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time view on each blink step.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Starting with blinkVisible false, the first tick hides
            // the time and the next shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * In the background, reconciles the cache service's records with the files on disk for each
     * row. With the player bound it also requeues QUEUED downloads when downloading is allowed,
     * marks stale PLAYING or STREAMING rows STOPPED, and records the current row's live state. It
     * returns true when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            Radio264141 activity = this.activity;
            boolean result = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Whether the network is wifi gates the file checks below; whether downloading is
                // allowed gates requeuing.
                boolean available = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                boolean isPlaylist = false;
                AudioItem currentItem = null;
                AudioItem item = null;
                String uri = null;
                String filePath = null;
                int maxItem = 0;
                if (activity.audioService != null) {

                    // The current item is compared only when the service plays this list;
                    // otherwise every row is compared with AudioItem.empty().
                    isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    maxItem = activity.playlist.size();
                    for (int i = 0; i < maxItem; i++) {
                        // Checked once per row so that a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // File checks run only while on wifi; otherwise fileExists
                                    // stays false and a cached entry is unmarked.
                                    if (available && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        filePath =
                                                activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry that is not marked cached becomes cached
                                    // when its file exists, or NONE when it does not. Either way
                                    // the result counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (available && activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            filePath =
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item on this list is set to STOPPED.
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update state if this item is current.
                            if (isPlaylist && isCurrent) {
                                // Playing maps to STREAMING or PLAYING according to isStreaming,
                                // and paused maps to PAUSED; any other state leaves the record
                                // alone.
                                boolean updateState = false;
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    updateState = true;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    updateState = true;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (updateState) {
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check that cached items exist.
                    boolean fileExists = false;
                    // Without a bound player only the file checks run, with the same rules as
                    // above.
                    maxItem = activity.playlist.size();
                    for (int i = 0; i < maxItem; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    fileExists = false;
                                    if (available &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        filePath =
                                                activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (available &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            filePath =
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        Radio264141 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never redraws, even when it changed records before stopping.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264141_activity_title);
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
        // Passes "material" as the second argument to the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the player bar's colour unchanged. The text colour always goes on
     * to applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }
        applyColors(text);
    }

    private void applyColors(int text) {
        // With -1 the toolbar theme's text colour is used; if there is no theme, primaryColor
        // keeps its current value.
        if (text == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor =
                        ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            primaryColor = text;
        }
        secondaryColor = primaryColor;

        // secondaryColor becomes the theme's accent derived from primaryColor. Only primaryColor
        // is applied below, tinting play, pause, stop, title and time.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(toolbarContext, primaryColor);

        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
