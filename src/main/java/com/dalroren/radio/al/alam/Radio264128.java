/*
 * Runs a radio-style player screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback, sends it play, pause, stop, next and previous commands as service intents, and
 * mirrors the service's state in the transport controls. Playlists are either built straight from
 * resource arrays or handled by Radio264128_PlaylistManager, which loads, expands and saves them
 * and reports back by local broadcast. The receivers registered in onStart and removed in onStop
 * take each new playlist and keep the service's copy aligned with it. Most control updates happen
 * only while the service holds this screen's playlist, as checked by isCurrentPlaylistPlaying. A
 * long-press menu offers a track info dialog, sharing, and setting a track as ringtone,
 * notification or alarm sound once permissions are granted, with the pending choice kept in two
 * fields across the permission round trips.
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
 * <p>A class for streaming audio from a list of web-hosted media files. It's
 * basically a radio player.</p>
 */

public class Radio264128 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Station index used for the default share text.
     */

    int stationId = -1;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen registered
     * under the "material" key can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Whether the playlist is expandable.
     */

    private boolean playlistExpandable;

    /**
     * Configure the context menu (长按列表音频弹出菜单).
     */

    private boolean shareEnabled = true;
    /**
     * Together with shareEnabled, these flags gate the long-press menu. onCreateItemContextMenu
     * adds an entry only when its flag is true, and the ringtone entry also needs phone service.
     * onContextItemSelected checks the flag again before acting. With the values set here, only
     * sharing and, for rows that have an item, track info are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * always-shown action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Filled by checkOrientation from the default display's getRotation(). It stays -1 until
     * onCreate has run that method, and also if no display is returned.
     */
    int displayRotation = -1;

    /**
     * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved across recreation. When it is restored as true, onCreate loads the playlist with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * URL that isDifferentFromLastBad compares against: a live stream whose URI equals it skips
     * the stream-info fetch and shows empty info. It is volatile, so a write from any thread is
     * seen by the UI thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState captures it only
     * while the dialog is showing, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by setTrackInfo. onPrepareDialog hides a section's
     * heading, divider and value whenever the matching string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * look up the dialog's child views.
     */
    View trackInfoView;
    /**
     * Track whose info is being fetched. It is set when the menu choice is made and cleared when
     * the fetch ends or is cancelled. It is saved as a Parcelable, so a recreated activity can see
     * that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Rotation and auto-play state.
     */

    private boolean retainingInstance;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected or updatePlaylistView first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none. When set, it takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    /**
     * 播放器按钮.
     */

    private ImageButton playButton;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons. Play and pause always get opposite
     * visibility, so at most one of them shows.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Status text.
     */

    private String statusText;

    /**
     * 音频列表.
     */

    protected RecyclerView playlistView;
    /**
     * Also read by savePlaybackState for the first fully visible row, which updatePlaylistView
     * scrolls back to.
     */
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Null before the menu is created and when the refresh item has been removed;
     * startRefreshAnimation and stopRefreshAnimation check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the toolbar keeps its refresh item. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation requested while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;

    /**
     * 音频列表项.
     */

    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private TrackInfoLoader cacheHelper;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * 音频服务.
     */

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or unbind.
     * bindRequested keeps onStart from binding a second time while an earlier bind is still
     * pending. onStop resets both together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

    /**
     * Colors for the transport controls.
     */

    private int themeColor = -0x20000001;
    /**
     * themeColor tints the transport buttons and texts, and applyToolbarColors derives accentColor
     * from it. Both keep these starting values until that method runs.
     */
    private int accentColor = -0x20000001;
    /**
     * The last background color from onToolbarSwatchReady that was not -1.
     */
    private int swatchColor;

    /**
     * 本地广播管理.
     */

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. A start/stop pair therefore never leaves two
     * registrations behind.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * 进度条.
     */

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * The next visibility the blink runnable applies to the time text. It flips on every run, so
     * the text alternates between shown and hidden while paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Calls the runnable below between start and stop. It is started for the paused state and
     * stopped for the other states and in onStop. In the receiver's non-paused cases, the time
     * view is then made visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handler, used to post runnables to UI thread.
     */

    private final Handler handler = new Handler();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must provide R.id.recycler, which onCreate uses without a null check, and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Remember the current display rotation.
     */

    private void checkOrientation() {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null; displayRotation then keeps its previous value.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * On create options menu.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // After inflating, the menu is pruned. Share is pinned or removed according to
        // shareMenuVisible. Refresh is kept only when needRefresh is set, and its reference is
        // captured so that a deferred animation (progressWhenReady) can start now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // initialize menu item references
        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The pruned menu and the inflater go to the base class's three-argument overload, whose
        // result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * On prepare options menu.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * On options item selected.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled by this switch set handled, so the base class is skipped. Shuffle items,
        // and repeat items when there is no playlist, leave it false, so
        // super.onOptionsItemSelected still receives them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // The go-to-current-track item only shows a toast saying there is no current
                // track; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;

                // Saves the list scroll position and current track first, so that
                // updatePlaylistView can scroll back there when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                // The results of these two calls are discarded; the event is logged with fixed
                // strings.
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264128");
                break;

            case R.id.share:
                handled = true;
                // Share text is chosen in this order. First comes the service's now-playing text,
                // unless it is empty or the no_track string, followed by the URI of a remote
                // current item. Then comes the local playlist's current item through
                // buildNowPlayingText, and last the station name for stationId. For example,
                // now-playing "Song" with a remote item at URI U gives the listening_to text for
                // "Song" followed by " U".
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means nothing is selected in the local list, so this
                    // branch is skipped.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // The station fallback covers an empty result from the service branch and the case
                // of a missing or unselected local playlist.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // ACTION_SEND with text/plain lets the system offer any app that accepts shared
                // text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.repeat_mode_all:
                // Repeat items only count as handled when there is a playlist; setRepeatMode also
                // updates the service and the stored preference.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle changes reach the local and service playlists and are stored even when
                // there is no playlist. No toast appears because the message is null.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // The stop command goes to the service as an explicit intent with the
                    // service's own stop action, so the service handles it like any other command.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        boolean result = true;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * On controls 'OnClick' handler.
     */

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    // When the service holds this playlist, previous is sent to the service.
                    // Otherwise only the local cursor moves and the list is redrawn so the
                    // highlight follows, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // MANUAL tells Playlist.advance that the user asked for the step; how
                            // repeat and shuffle affect it is decided inside Playlist.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        // This playlist is handed to the service before the play intent is sent,
                        // so the service plays from it. Player type 3 is set both on the service
                        // field and in the intent extra.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        // Playback starts at the local current index, or at 0 when there is no
                        // playlist. An index of -1 from a playlist with nothing selected is passed
                        // on unchanged.
                        if (playlist != null) trackIndex = playlist.getCurrentIndex();
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264128");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes, starting from getPlaylistMode, so the
                    // stored preference decides the current state. A toast names the new mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // a null mode counts as OFF, so the first tap then selects ONE_TRACK.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // starts that track through playTrack.
        if (position < 0) return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264128");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
        // decodes. An invalid position gets no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item; the sound and share
                    // entries are added whether or not it does.
                    int trackInfoGroup = 6;
                    menu.add(trackInfoGroup, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires phone service, matching the check in
                // setTrackAsSound.
                if (ringtoneEnabled && hasPhoneService()) {
                    int soundGroup = 1;
                    menu.add(soundGroup, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    int soundGroup = 2;
                    menu.add(soundGroup, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    int soundGroup = 3;
                    menu.add(soundGroup, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    int shareGroup = 4;
                    menu.add(shareGroup, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Pending sound request (request code and track index).
     */

    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that setSoundWithSettingsPermission uses for the system
        // write-settings screen. If the permission is granted now, the pending sound request moves
        // on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    int id = pendingRequestCode;
                    int position = pendingRequestArg;
                    setSoundWithStoragePermission(id, position);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // Every result, including code 50 after it is handled above, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On request permissions result.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound requests from setSoundWithStoragePermission and
        // map to sound types 1, 2 and 4. For example, a granted alarm request (3) calls
        // setTrackAsSound(track, 4). A denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRequestArg, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRequestArg, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRequestArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, handled or not, so a later result
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Menu item selected.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id selects the action. An id of -1 carries
        // no row, so the base class handles it.
        boolean handled = true;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // When canWriteSettings is false, sound actions first need the write-settings
                // permission. setSoundWithSettingsPermission sends the user to the system screen,
                // and onActivityResult then continues with the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, id);
                    } else {
                        setSoundWithSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, id);
                    } else {
                        setSoundWithSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, id);
                    } else {
                        setSoundWithSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";

                    if (playlist != null) {
                        // A null item is reported with a toast instead of sharing.
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case 6:
                if (playlist != null) {
                    // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts
                    // the fetch for trackInfoItem.
                    AudioItem trackInfoItem = playlist.getItem(id);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.trackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a downloadable, non-live track and arranges playback once it is done. The
            // cache service receives a PendingIntent that wraps a PLAY intent to AudioService.
            // That intent carries the track index, player type 3, the playlist id, the manager's
            // action prefix and the title when present. It also carries a second PendingIntent
            // that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    final AudioItem transferItem = playlist.getItem(id);
                    if ((transferItem != null) && transferItem.isDownloadable() && !transferItem.type.isLiveStream()) {
                        final String url = transferItem.uri;

                        // Set up PendingIntent to use for broadcast (after download finishes)

                        int actionRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = transferItem.title;

                        // Push player/tracklist specific information into the PlaylistManager intent

                        Intent startAudioIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", id);
                        startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264128_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio264128_PlaylistManager.createLoadIntent(this, "Radio264128_playlist.json");
                        // Separate request codes from RequestCodes.next() keep these
                        // PendingIntents from being matched with earlier ones created for an equal
                        // intent.
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        startAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent downloadIntent = PendingIntent.getService(this, actionRequestCode, startAudioIntent, 0);
                        if (downloadIntent != null) {
                            // A bound cache service gets a direct call. Otherwise the same
                            // download is requested with a DOWNLOAD intent that names the play
                            // PendingIntent as its autoplay target. The two paths pass different
                            // autoplay values: false in the direct call and true in the intent.
                            if (cacheService != null) {
                                boolean startingPlay = false;
                                boolean pinItem = true;

                                cacheService.download(url, startingPlay, pinItem, downloadIntent);
                            } else {
                                Intent downloadAudioIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", url);
                                downloadAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(downloadAudioIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264128");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Only queues a download, with no playback afterwards; the intent path sends
                // AUTOPLAY false.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(downloadItem.uri);
                        } else {
                            Intent downloadAudioIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                            boolean startingPlay = false;
                            downloadAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", startingPlay);
                            startService(downloadAudioIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only through a bound cache service; there is no intent path for
                // it.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 14:
            // Both groups simply play the row and log the play event.
            case 15:
                playTrack(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264128");
                break;

            case 16:
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the playlist the service holds. Autoplay is switched off first, then the command
                // is sent as an intent.
                if ((audioService != null) && (playlist != null)) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playItem = (matches && playlist.isCurrentIndex(id));
                    if (playItem) {
                        audioService.playerType = 3;
                        boolean autoStart = false;
                        audioService.setAutoPlay(autoStart);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playItem = (matches && playlist.isCurrentIndex(id));
                    if (playItem) {
                        audioService.playerType = 3;
                        boolean autoStart = false;
                        audioService.setAutoPlay(autoStart);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Resets a track's saved position to 0. If the track is the one playing, playback
                // is stopped first. The list is redrawn only when something changed, which without
                // a cache service happens only for the playing track.
                if ((audioService != null) && (playlist != null)) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playItem = (matches && playlist.isCurrentIndex(id));
                    boolean needRefresh = false;
                    if (playItem) {
                        audioService.playerType = 3;
                        boolean autoStart = false;
                        audioService.setAutoPlay(autoStart);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            int position = 0;
                            cacheService.updateProgress(playlist.getUri(id), position);
                        }
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(id), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the track's cached copy, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent deleteAudioIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAudioIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", deleteItem.uri);
                            startService(deleteAudioIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Request external storage write permission, then set the track as a sound.
     * @param requestCode 1 - ringtone, 2 - notification, 3 - alarm.
     * @param itemId The index of the track to perform the action on.
     */

    private void setSoundWithStoragePermission(final int requestCode, final int itemId) {
        // The request is stored first so the asynchronous permission callbacks can finish it;
        // onRequestPermissionsResult reads pendingRequestArg.
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first.
            // OK asks for the permission with the pending code, while Cancel, any other button or
            // Back drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264128.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {      // Back button is pressed
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // The sound request number doubles as the permission request code, so
                // onRequestPermissionsResult can map it back.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once, with request code 3
            // (alarm) translated to sound type 4. The pending request is then cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(itemId, 1);
                    break;

                case 2:
                    setTrackAsSound(itemId, 2);
                    break;

                case 3:
                    setTrackAsSound(itemId, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Request setting write permission.
     * @param requestCode 1 - ringtone, 2 - notification, 3 - alarm.
     * @param itemId The index of the track to perform the action on.
     */

    private void setSoundWithSettingsPermission(final int requestCode, final int itemId) {
        // Records the request, then asks for confirmation before opening the system write-settings
        // screen for this package with request code 50. The result arrives in onActivityResult;
        // Cancel or Back drop the request.
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI that names the app
                        // whose permission the user can change.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {      // Back button is pressed
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * On create.
     * @param savedInstanceState The activity's previously frozen state, if there was one.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // activity title

        setToolbarTitle(R.string.Radio264128_activity_title);

        // transport controls

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub. With setInflatedId(NO_ID), the inflated view
            // keeps the id from its own layout. If inflation returns nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and is wired to this activity's
        // onClick; a missing button is skipped.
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

        // playlist

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // status

        boolean track3PlayerOpened = false;
        // Restores dialog and refresh state. track3PlayerOpened becomes true if the info dialog
        // was showing or a fetch was under way, which later sets the playlist load's maximum age
        // to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            track3PlayerOpened = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                track3PlayerOpened = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the last status text again before the service connects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honored only on a fresh launch, so a rotation does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not opened from a notification auto-plays the first track once both the
        // service and the playlist are ready.
        boolean createdForPlay = (savedInstanceState == null) && !fromNotification;
        autoPlayOnStart = createdForPlay;

        // build the playlist from files, or load it from storage, and expand it

        if (!Radio264128_PlaylistManager.isLoading(this)) {
            // If the manager is not already loading, an expandable playlist is loaded from its
            // saved file. The maximum age is one day (24*60*60*1000 = 86,400,000 ms), or 0 when
            // track info state was restored. A non-expandable playlist is built directly from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264128_track_types, R.array.Radio264128_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = (!showingTrackInfo && !track3PlayerOpened) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, source, modes and id match those in expandPlaylist, so both routes
                // describe the same playlist; the id is this class's name.
                expander.path = "Radio264128/radio_playlist_1041433_437239_264128";
                expander = expander.fromResources(this, R.array.Radio264128_track_files, R.array.Radio264128_track_titles,
                        R.array.Radio264128_track_descriptions, R.array.Radio264128_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        } else {
            // While a load is already running, its result arrives through PlaylistManagerReceiver.
            // Only a fresh launch recomputes expandability here, because saved state has already
            // restored it otherwise. An expansion in progress resumes the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264128_track_types, R.array.Radio264128_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio264128_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set up audio output stream and ads

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads go into contentAdLayout; onDelayedAdLoad repeats this call later.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // screen layout

        checkOrientation();

        // control colors

        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Create dialog.
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while that
        // info is fetched. Both use the managed-dialog API, so showDialog creates each dialog once
        // and onPrepareDialog refreshes it every time it is shown.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later recreation does not reopen it.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next showDialog(3) builds it fresh. If no task is running,
                        // nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Prepare dialog.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is true.
            // Each section (artist, album, year, stream status, description) is shown with its
            // text when that text is non-empty; otherwise the section is hidden along with its
            // heading and divider.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView labelText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (labelText != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            labelText.setText(trackInfoTitle);
                        } else {
                            labelText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout, once the
                                // ScrollView has measured its content and the restored offset can
                                // be reached.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams use StreamInfoTask unless their URL equals
            // lastBadHtml, in which case empty stream info is shown at once. Assets are read
            // through a file descriptor, and every other item uses RemoteInfoTask. Each callback
            // object receives this activity and the item.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackInfoItem.uri)) {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;

                        TrackLoadCallback listener = new TrackLoadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    TrackInfoReceiver callback = new TrackInfoReceiver(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String itemPlaylistFolder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when it has one; for example,
                            // folder "music" with uri "a.mp3" opens "music/a.mp3".
                            if ((itemPlaylistFolder != null) && !"".equals(itemPlaylistFolder)) {
                                uri = itemPlaylistFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable for the item is posted to the handler.
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so an error toast runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new ErrorToastTask(this));
                }
            }
        }
    }

    /**
     * Show the track info dialog for a stream.
     * @param item The stream item.
     * @param info The stream information.
     */

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch state is cleared right away, and the UI steps are posted to the handler so
        // they run on its thread in order: remove the progress dialog, fill the fields, reset the
        // scroll, then mark and show dialog 2.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from a stream's information.
     * @param item The stream item.
     * @param info The stream information.
     */

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Real info is anything other than the shared StreamInfo.empty() instance, compared by
        // reference. It puts the song title under the item title after a blank line: "Station" and
        // "Song" become "Station", two line separators, then "Song". It also builds a five-line
        // status block: online or offline, current and unique listeners, peak listeners, maximum
        // listeners and bitrate.
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without info, only the title is shown, and the status section is hidden because its
            // text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so those sections are hidden; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Return whether the URL differs from the last one that failed.
     * @param url The stream URL.
     * @return True or false.
     */

    private boolean isDifferentFromLastBad(String url) {
        // A null URL never counts as different, so it skips the fetch. For example, url "u" with
        // lastBadHtml null gives true, and equal strings give false.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * 页面销毁前.
     */

    @Override
    protected void onDestroy() {
        // Stop any pending asynchronous tasks & services

        if (infoTask != null) {
            // Cancels a running info fetch and drops the item and service references before the
            // base class finishes destroying the activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Broadcast receiver for messages from service.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls follow only the
            // playback of this activity's playlist.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for
                // null or for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the slider and the time text to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing resyncs the time and title from the service. That sync also
                        // schedules the once-a-second progress updates while the service reports
                        // playing.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the title, unless it already shows no_track, which is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so the playing-row highlight stays correct.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in seconds and drives both the slider and the time
                    // text; without a slider, only the text changes.
                    int seconds = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.format(seconds));
                } else {
                    int seconds = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message; a missing message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for setting sound messages.
     */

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
     * Broadcast receiver for PlaylistManager messages.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results for this screen. Loaded and expanded playlists replace
            // the current one, a failed load triggers an expansion, and an expansion error stops
            // the refresh animation.
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is decided before the playlist is replaced, while playlist still refers
                // to the old one.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));    // match either new or old
                // Every loaded playlist keeps the current repeat mode and takes the shuffle mode
                // from getPlaylistMode. Modes saved inside the loaded file are not kept.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio264128_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist becomes this screen's playlist. The service's copy is
                    // realigned to it, the list is redrawn, and the playlist is saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updatePlaylistView();
                    savePlaylist();

                    // When the service had no playlist or had the old one, it is pointed at the
                    // new list.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Afterwards the controls are resynced, and if the service is paused on this
                    // playlist, the time text blinks.
                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));    // match either new or old
                // Takes the playlist the same way as PLAYLIST_LOADED but without an explicit save,
                // because expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio264128_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updatePlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh animation always ends.
                stopRefreshAnimation();
            } else if ("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Statuses are PlaylistStatus names; only ERROR_EXPANDING has a visible effect.
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio caching messages.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 音频播放服务
     */

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder selector = (ServiceBinder)binder;
            // Takes the service from the binder's serviceReference, then syncs the controls before
            // any playlist handover.
            audioService = (AudioService)selector.serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();

            if ((audioService != null)) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // When the service already holds a non-empty copy of this playlist, the screen takes
            // the service's instance so both share one current index. An empty or missing service
            // playlist is replaced by this one. A non-empty, different playlist is left alone.
            // Service autoplay is switched off in both of the first two cases.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        boolean autoStart = false;
                        audioService.setAutoPlay(autoStart);

                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    boolean autoStart = false;
                    audioService.setAutoPlay(autoStart);
                }

                // Auto-play runs here or in updatePlaylistView, whichever first has both service
                // and playlist. It starts only if the service is stopped, or paused on a different
                // playlist, so music that is already playing is not interrupted. The flags are
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * 音频缓存服务
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder selector = (ServiceBinder)binder;
            cacheService = (AudioCacheService)selector.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264128_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Update seek slider.
     */

    private final Runnable progressUpdater = new Runnable() {
        public final void run() {
            // Reads the position in seconds and shows it, or 0:00 and progress -1 when the service
            // reports -1. While playing, it reposts itself after 1000 ms on the slider if there is
            // one, or else on the time view, so removeCallbacks on that view can end the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On start.
     */

    @Override
    protected void onStart() {
        // Call up to base class

        super.onStart();

        // Get player type

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, if it isn't already bound

        if (!serviceBound && !bindRequested) {
            // The START intent is used only for binding, and BIND_AUTO_CREATE creates the service
            // if needed. bindRequested stays true until onStop, so another onStart cannot bind
            // twice.
            bindRequested = true;
            final int defaultPlayerType = 3;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", defaultPlayerType);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver for service messages

        if (audioServiceReceiver == null) {
            // Each filter lists every action its receiver compares against; an action left out
            // here would never reach the receiver.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync UI

        syncPlaybackUi();
    }

    /**
     * On stop.
     */

    @Override
    protected void onStop() {
        super.onStop();

        // Stop any pending asynchronous tasks & services

        if (playlistExpandable) {
            // An expandable playlist is saved unless a save is already running, so the latest
            // order and current track persist.
            if (!Radio264128_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service, if it is connected

        if (serviceBound) {
            // Unbinds only when bound; resetting bindRequested lets the next onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect broadcast receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
            // Removing progressUpdater from both views ends the 1000 ms repost chain.
            seekBar.removeCallbacks(progressUpdater);
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Clean up UI references

        titleView = null;
        // These views are nulled so that setTrackTitle and the receivers look them up again after
        // restart; titleView being null also makes syncPlaybackUi fetch the title.
        seekBar = null;

        // Collapses the refresh item and clears any deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * On user leaving.
     */

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty

    }

    /**
     * Activity has become fully or partially visible.
     */

    @Override
    protected void onResume() {
        // Call up to base class

        super.onResume();
    }

    /**
     * On pause.
     */

    @Override
    protected void onPause() {
        // Call up to base class

        super.onPause();

        // Save current state

        savePlaybackState();

        // Flag that rotation no longer in progress

        retainingInstance = false;
    }

    /**
     * On restart.
     */

    @Override
    protected void onRestart() {
        // Call up to base class

        super.onRestart();

        // Start refreshing if needed

        if (playlistExpandable) {
            // Returning to a stopped screen refreshes ads and resyncs the playlist according to
            // the manager's last status. After an expansion it expands again; after a save it
            // reloads with a one-day maximum age. Any other status does nothing.
            AdManager.refresh();

            PlaylistStatus status = Radio264128_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long playlistMaxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(playlistMaxAgeMillis);
            }
        }
    }

    /**
     * On save instance state.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save dialog state information

        if (trackInfoItem != null) {
            // Saved only while a fetch is pending; onCreate treats its presence as an open track
            // info state.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // These keys must match the reads in onCreate, including "LastBad7Html" exactly as
        // spelled.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * On restore instance state.
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flag that the instance is being retained.
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Channel selected.
     * @param index The index of the track to play.
     */

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor always moves. Playback starts only if the adapter has an item at
            // that index and the service exists; otherwise nothing more happens.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The playlist and settings go to the service before the PLAY intent, which
                // carries only the track index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                boolean autoStart = false;
                audioService.setAutoPlay(autoStart);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

                startService(intent);

                titleView = null;       // (force re-finding view in case layout changed)

                // Update UI

                if (!serviceBound) {
                    // If not yet bound, binds with the same PLAY intent, and onServiceConnected
                    // then syncs the UI; otherwise the UI is synced now.
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Bring the service's playlist in line with an updated version of the playlist.
     * @param updatingPlaylist The updated playlist.
     */

    private void updateServicePlaylist(Playlist updatingPlaylist) {
        // Keeps the service playing the same track when its playlist is replaced by an updated
        // copy. A service copy that already matches playlist needs no realignment. A copy of a
        // different playlist causes a return without touching the service. When the service has no
        // playlist, the new one is set without realignment.
        if ((audioService != null) && (updatingPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatingPlaylist)) {
                        return;
                    }

                    // Find the item to adjust to

                    int newTrackIndex = -1;

                    // First, the service playlist's current index is kept if its item is still the
                    // one the service is playing; for example, index 2 holding the playing item
                    // keeps 2.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex != -1) {

                        // Check whether the track at currentTrackIndex is the one that AudioService has

                        AudioItem currentItem = servicePlaylist.getItem(currentTrackIndex);
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (AudioItem.areSame(currentItem, serviceItem)) {
                            newTrackIndex = currentTrackIndex;
                        }
                    }

                    // Otherwise scan for the item

                    if (newTrackIndex == -1) {
                        // Otherwise the updated list is searched for the service's current item,
                        // first as an item and then by URI. For example, if the playing track is
                        // now fifth, indexOf gives 4 and that index becomes current. An invalid
                        // index, such as -1 when nothing is found, leaves the cursor alone.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newTrackIndex = updatingPlaylist.indexOf(serviceItem);

                            // Fall back to matching by URL

                            if (newTrackIndex == -1) {
                                newTrackIndex = updatingPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    if (updatingPlaylist.isValidIndex(newTrackIndex)) {
                        updatingPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Adjust state

                updatingPlaylist.playerState = audioService.getState();
            }

            // Update the service

            audioService.setPlaylist(updatingPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Save playlist.
     */

    private void savePlaylist() {
        // The playlist travels through a static field on Radio264128_PlaylistManager, which is set
        // before the SAVE intent starts; the intent itself carries only the file name.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.action.SAVE", null, this, Radio264128_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264128_playlist.json");
        Radio264128_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expand playlist.
     */

    private void expandPlaylist() {
        // Builds the base playlist with the same path, modes and id as onCreate's direct build,
        // but without the resource arrays that onCreate reads, and publishes it to the manager.
        // The intent passes the array ids so the manager can fill the playlist and save it after
        // expanding. The result returns through PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264128_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264128/radio_playlist_1041433_437239_264128";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.id = this.getClass().getName();

        Playlist thePlaylist = expander.build();
        Radio264128_PlaylistManager.setCurrentPlaylist(thePlaylist);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264128_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264128_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264128_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264128_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264128_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Load a playlist.
     * @param maxAgeMillis The maximum age millis.
     */

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved file, passing maxAgeMillis unchanged: one day from
        // onCreate and onRestart, or 0 from onCreate after restored track info state. The result
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264128.PlaylistManager.action.LOAD", null, this, Radio264128_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264128_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Build the "Now playing..." string.
     * @param item The AudioItem instance.
     * @return The string.
     */

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title followed by a bracketed list of the non-empty album, artist and year,
        // adds the URI for remote items, and always wraps the result in listening_to. For example,
        // title "T" with no album, artist "A" and year "Y" on a local item gives "T (A, Y)"; a
        // remote item adds a space and its URI. A title-less item falls back to its URI, and a
        // null item to an empty string inside the wrapper.
        String shareText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                shareText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                shareText = item.uri;
            }
        }
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Animate.
     */

    void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress. Before the menu exists, the
        // request is remembered in progressWhenReady instead.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop animating.
     */

    void stopRefreshAnimation() {
        // Collapses the item if it is present and always clears the deferred request, so a later
        // menu creation does not restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Ask corresponding service for its track time/duration info.
     */

    private void syncPlaybackUi() {
        // Update time text

        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            // Acts only while the service holds this playlist. The title is fetched only when
            // titleView is null, which is the case before the first lookup and after playTrack or
            // onStop cleared it; otherwise broadcasts keep it current.
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seconds = audioService.getPosition();
                String text = (seconds != -1) ? TimeFormatter.format(seconds) : "0:00";
                setTimeText(text);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single progressUpdater chain even when
                        // this method is called repeatedly.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Sync or reset play state controls

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Get playlist mode.
     * @return The playlist mode.
     */

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes first from the preference, then from the playlist's own mode, then from
        // the service, and finally defaults to SEQUENTIAL. Because setPlaylistMode writes the
        // preference, the stored value wins after any toggle. A stored name must be a ShuffleMode
        // constant, or valueOf throws.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Set playlist mode.
     * @param mode The new mode.
     * @param message The message to show.
     */

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode to the local playlist, to the service's playlist (which may be the same
        // object) and to the "PLAYLIST_MODE" preference. commit writes synchronously, so the next
        // getPlaylistMode sees the new value.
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

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode.
     * @param mode The new mode.
     * @param message The message to show.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the local playlist and stores it under
        // "REPEAT_MODE". A toast appears only for a non-empty message; menu items pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Initialize and use toast.
     * @param message The toast message.
     */

    private Toast toast = null;

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Get application preferences.
     * @return The application preferences.
     */

    private SharedPreferences getAppPreferences() {
        // A shared file for the shuffle and repeat preferences. savePlaybackState and
        // updatePlaylistView use getPreferences, which is a separate per-activity file.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Save playback state.
     */

    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            // Stores the first fully visible row, or 0 when the layout manager returns -1 because
            // no row is fully visible. It also stores the playlist's player state and current
            // index. updatePlaylistView reads "listIndex" back.
            int itemIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * Update playlist view.
     */

    private void updatePlaylistView() {
        // Without a list view nothing happens, not even auto-play.
        if (playlistView == null) return;

        // The adapter is created once, with this activity as click and context-menu listener and
        // this screen's row layout; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            AudioListAdapter.ItemClickListener itemClickListener = this;
            AudioListAdapter.ContextMenuListener contextMenuListener = this;
            playlistView.setAdapter(new AudioListAdapter(this, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row_radio264128));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll row saved by savePlaybackState, using 0 when none was saved.
            int itemIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(itemIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean playing;
            // Auto-play after the list is built only starts a track when the service is stopped,
            // or is paused on a different playlist. Either way, both auto-play flags are consumed.
            if (autoPlayTrack >= 0) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Show a confirmation dialog.
     * @param message The message to show.
     * @param listener The on-click listener.
     * @param cancelListener The on-cancel listener.
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel and tells them apart by its which argument;
        // cancelListener covers Back and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Return whether or not the service's current playlist is the same playlist as playing.
     * @return True or false.
     */

    private boolean isCurrentPlaylistPlaying() {
        // True whenever both the service and the playlist exist and the service holds the same
        // playlist, whatever its playback state.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Return whether the cached file for a given name exists.
     * @param filename The cached file name.
     * @return True or false.
     */

    private boolean isCachedFileAvailable(String filename) {
        // False without a bound cache service or for a null or empty name; otherwise checks
        // whether a file exists at the path the service gives for that name.
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Set the UI for Play and Pause.
     * @param showPause True show the pause button, else false.
     */

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when requested and the service holds this playlist. For example,
        // showPause true for another playlist still shows play.
        boolean sameList = (showPause && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (sameList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (sameList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Apply the control color to the transport buttons and texts.
     * @param colorWithAlpha The color, or -1 to use the toolbar theme's color.
     */

    private void applyToolbarColors(int colorWithAlpha) {
        // With -1, the primary color of the toolbar theme is used if the theme attribute resolves;
        // otherwise themeColor keeps its current value. Any other value is used as given.
        // accentColor starts from themeColor and is replaced by the theme's accent, with
        // themeColor as the default, when the theme resolves.
        if (colorWithAlpha == -1) {

            // Adjust colors by toolbar theme

            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorWithAlpha = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = colorWithAlpha;
            }
        } else {
            themeColor = colorWithAlpha;
        }

        // Adjust accent color

        accentColor = themeColor;

        // Adjust accent color by toolbar theme

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int defaultColor = themeColor;
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), defaultColor);
        }

        // Set button and text colors

        ImageView playView = (ImageView)findViewById(R.id.play);
        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color; the title and time texts get the same color.
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when toolbar background color is set. Used to set the background color and the control
     * color for the transport controls.
     * @param swatchColor The toolbar background color.
     * @param accentColor The color for the controls.
     */

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Set transport controls background color to the selected color

        if (swatchColor != -1) {
            // A swatch of -1 leaves the controls' background unchanged. The controls are then
            // tinted with accentColor, and an accentColor of -1 falls back to the theme color.
            this.swatchColor = swatchColor;

            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.swatchColor);
            }
        }

        // Set button color to default or match the accent color

        applyToolbarColors(accentColor);
    }

    /**
     * Set a track as ringtone, notification or alarm sound.
     * @param audioItemIndex The item in the playlist to make into a song.
     * @param soundTypeId 1 - ringtone, 2 - notification, 4 - alarm.
     */

    private void setTrackAsSound(int audioItemIndex, int soundTypeId) {
        AudioItem item = null;

        // Checks run in order: external storage is mounted, the index is valid with an item, the
        // item is not a live stream, and ringtones have phone service. Each failure shows a toast.
        // soundTypeId must be 1, 2 or 4, because getSoundTypeName throws for other values where
        // the type name is needed.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundTypeId)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(audioItemIndex)) {
                item = playlist.getItem(audioItemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundTypeId)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasPhoneService = hasPhoneService();
                if (!hasPhoneService && (soundTypeId == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, its playlist folder and the sound type.
                // Its outcome is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundTypeId);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return whether or not the device has cellular phone service.
     * @return True or false.
     */

    private boolean hasPhoneService() {
        // Only a manager reporting PHONE_TYPE_NONE counts as no phone service; a missing manager
        // counts as having service.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Return whether or not the app may write system settings.
     * @return True or false.
     */

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before API 23 (M) there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Get the name of a given sound type.
     * @param soundTypeId 1 - ringtone, 2 - notification, 4 - alarm.
     * @return The sound type name.
     */

    private String getSoundTypeName(int soundTypeId) {
        int resId;

        // Sound type ids are 1, 2 and 4, not the request codes 1, 2 and 3. Any other value throws
        // IllegalArgumentException.
        switch (soundTypeId) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeId);
        }

        return getString(resId);
    }

    /**
     * Get the event prefix for analytics notifications.
     * @return The event prefix for analytics notifications.
     */

    private static String getEventPrefix() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Show status message.
     * @param text The message to display.
     */

    private void setTrackTitle(String text) {
        // Records the text in statusText, which onSaveInstanceState keeps and the receivers
        // compare with no_track, then shows it if the title view can be found.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Show position text.
     * @param text The formatted position text.
     */

    private void setTimeText(String text) {
        // The time view is found lazily and kept; the blink runnable and progressUpdater use the
        // same field.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Brings the cache states of the playlist's items up to date.
     */

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since every step reads the playlist and services through it.
         */
        Radio264128 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each playlist item's cache record with the files on storage and with the
            // service's playback. It returns whether any record changed, so onPostExecute can
            // redraw. A playlist and a cache service are required, and the loop stops early once
            // the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // storageAvailable decides whether cached files count as present, and
                // networkAvailable whether queued downloads are resumed.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty(), and the service-state update below is skipped because
                    // samePlaylist is false.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isServiceItem = playlistItem.isSameAs(serviceItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached loses the mark when its file is gone or
                                // storageAvailable is false. A DOWNLOADED record gains the mark if
                                // its file is present and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.markCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again when networkAvailable is true. A
                                // record still PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; it is left alone when stopped.
                            if (samePlaylist && isServiceItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and changed is set for every
                    // record that was unmarked, marked or reset.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because this AsyncTask is untyped and returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged set of records skips the redraw.
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
