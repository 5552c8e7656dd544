/*
 * Runs one radio station's screen: a RecyclerView playlist, play, pause and stop controls, a
 * track-info dialog, and context actions to share, download, cache or set a track as a sound.
 * Playback runs in AudioService, which this activity binds in onStart and unbinds in onStop;
 * commands go out as service intents, and state comes back as local broadcasts to
 * AudioServiceReceiver. The playlist is either built straight from resource arrays or loaded and
 * expanded by Radio264217_PlaylistManager, which replies through PlaylistManagerReceiver. The
 * playlist, the bound service and the one-shot autoPlay and autoPlayTrack requests are shared by
 * these paths. A start request is served by whichever of onServiceConnected and refreshList first
 * sees both a playlist and a service.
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

/**
 * Acts as its own click listener for the control buttons, and as the adapter's row-click and
 * context-menu listener, so every user action on this screen arrives through a method of this
 * class.
 */
public class Radio264217 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    private static final String PACKAGE_NAME = "com.dalroren.radio.al.alam";
    private static final String STATION_NAME = "Radio264217";
    /**
     * Used as the prefix of the per-station cache file that cacheConnection asks the cache service
     * to load, giving "Radio264217_cache.dat".
     */
    private static final String DATA_PLAYLISTS_FOLDER = "Radio264217";
    /**
     * Same file name passed to the playlist manager for load, save and expand, and baked into the
     * reload PendingIntent for download-then-play, so all these paths read and write one saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio264217_playlist.json";

    /**
     * Passed to StationNames.getName only when share text has to fall back to the station name.
     */
    int stationId = -1;

    /**
     * Holds the menu action (1 ringtone, 2 notification, 3 alarm) and the row it applies to while
     * a permission screen or dialog is open; -1 in both means nothing is pending, and every
     * cancel, deny or completion path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState captures it,
     * onCreate restores it, onPrepareDialog re-applies it, and trackInfoScrollYReset sets it to 0
     * whenever fresh info is shown.
     */
    int scrollY;

    /**
     * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it,
     * and the result callbacks set it to null once they have an answer.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It goes into the saved-instance bundle, so after
     * recreation onCreate treats the info as still showing, and onPrepareDialog for PROGRESS_DLG
     * starts a lookup for it.
     */
    AudioItem pendingTrack;

    /**
     * Dialog content view inflated in onCreateDialog and filled in by onPrepareDialog; it stays
     * null until the track-info dialog is first created.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose info query failed with code -1 or -3; differsFromLastBad checks
     * it so that stream is shown without a new query. It is volatile so a write from the
     * stream-info listener is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * These strings are the contents of the track-info dialog; both result paths set all of them
     * before showDialog(TRACK_INFO_DLG), and they round-trip through the instance-state bundle.
     */
    String trackTitle;
    String album;
    String artist;
    String year;
    String shoutcast;
    String description;

    /**
     * Starting values only; applyToolbarColor replaces both once it runs from onCreate and again
     * from onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. Receivers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * True when the track resources need the playlist manager to expand them. It picks the load
     * path in onCreate, whether onRestart reloads, and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Track index from the AUTO_PLAY_TRACK_EXTRA of a fresh launch, or -1. When it is set it wins
     * over autoPlay.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlay;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and cleared with serviceBound in onStop;
     * onStart checks both so a bind still in flight is not issued a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * These flags gate both the context-menu entries in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean retained;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshItem is that
     * item once the menu exists. progressWhenReady asks for the spinner to start as soon as the
     * menu appears.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private boolean progressWhenReady;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop so no sync runs against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean showShareAction = true;

    /**
     * Callers may run this off the main thread, so all view and dialog work is posted to the
     * handler. The task and pending-track fields are cleared first, so a new info request is not
     * mistaken for the finished one.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DLG);
                    String status = "";
                    // StreamInfo.empty() is compared by reference as the "no details" marker. Both
                    // null and none() fall back to the bare item title with an empty status.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio A" and song title "Song B" give "Radio A", a
                        // blank line, then "Song B"; an empty song title leaves just "Radio A".
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        // A status of 0 counts as offline and any other value as online. The
                        // following lines append the listener counts, the peak, the maximum and
                        // the bitrate, one per line.
                        boolean online = info.status != 0;
                        status = getString(online ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline;
                        status += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    shoutcast = status;
                    // Stream details do not carry artist, album or year, so these are blanked;
                    // otherwise values from an earlier file track would still show in the dialog.
                    artist = "";
                    album = "";
                    year = "";
                    description = item.description;
                    trackInfoScrollYReset();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    differsFromLastBad(item.uri);
                }
            });
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service holds the
     * same playlist by isSamePlaylist. Broadcast handling and the prev/next routing depend on this
     * test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the refresh ActionView if the menu is already loaded, or tells
     * onCreateOptionsMenu() to start it when the menu is loaded.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Clearing the flag stops onCreateOptionsMenu from expanding the action view a second
            // time.
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the refresh ActionView if the menu is already loaded, and cancels
     * any pending start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * This synchronizes the UI when returning from other activities.
     */
    private void syncPlayerUi() {
        // Does nothing unless the service is playing this playlist, so another station's state
        // never reaches these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only re-fetched when the cached view reference was dropped, as
                // playTrack and onStop do, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 from the service means there is no position yet, and it is
                // shown as "0:00".
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the pending runnable before posting keeps a single one-second
                    // progress chain running, however often this method is called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Returns false for a null url, so an item without a uri is never queried. Example: a url
     * equal to lastBadHtml returns false and showTrackInfo is called with empty info instead.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * A swatchColor of -1 means "use the toolbar theme's text color". If the theme has no
     * toolbar_theme attribute either, themeColor keeps its previous value. The accent is derived
     * from the themed context with themeColor as its fallback. Only the play, pause and stop icons
     * and the title and time text are tinted here.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Stores the pending action first so onActivityResult can resume it. Pressing OK opens the
     * system write-settings screen for this package with request code 50. Cancel, the back key or
     * a tap outside the dialog clears the pending values.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirm wires the same listener to both buttons, so the button is told apart
                // here by which.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, listener, cancelListener);
    }

    /**
     * Before API 23 the write-settings check does not exist, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 50: // MANAGE_WRITE_SETTINGS
                // The user may come back without granting access, so the permission is checked
                // again. A grant resumes through setAsAudio, which next asks for storage
                // permission.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsAudio(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the menu type 1, 2 or 3 that setAsAudio used when requesting, and it
        // is mapped here to the RingtoneManager constants 1, 2 and 4. Example: code 3 with a grant
        // calls setRingtone with TYPE_ALARM.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached after every branch, default included, so a denied or foreign result also ends
        // the pending action.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order: external storage is mounted, the row is valid, the track is not a live
     * stream, and a ringtone needs a phone. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type; its answer comes back as
     * a broadcast.
     */
    private void setRingtone(final int position, final int type /*1 = RingtoneManager.TYPE_RINGTONE, 2 = TYPE_NOTIFICATION, or 4 = TYPE_ALARM*/) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPause(final boolean playing) {
        // Example: the service is playing another station's list, so playing is true but
        // thisPlaylist is false and the play button stays visible.
        final boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, with the item's year
     * held in the local named shoutcast. Example: title "T", empty album, artist "A", year "1999"
     * gives "T (A, 1999)". Remote items then get their uri appended. With no title the uri alone
     * is used. The result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String shoutcast = audioItem.year;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlaying += shoutcast;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                if (audioItem.isRemote()) {
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The single listener receives both OK and Cancel, and the cancel listener covers dismissal by
     * back or outside tap, so callers must handle all three outcomes.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast object is reused, so fast repeated toggles replace the text on screen instead of
     * queuing several toasts. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets the mode on both the local list and the service's list, so it takes effect even when
     * they are different objects. It then stores the enum name under PLAYLIST_MODE, which
     * getPlaylistMode reads. The menu passes null to change the mode silently.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The service gets the repeat mode through its own setter, while the local list's field is set
     * directly.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }


    /**
     * Moves the playlist cursor, then looks the item up through the adapter, so refreshList must
     * have installed one. Nothing is sent unless the service reference exists. The playlist is
     * handed over before the play intent so the service starts the right list at TRACK_INDEX.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) :
            null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached view makes syncPlayerUi look it up again and set the new track's
            // title.
            trackTitleView = null;
            // The service reference outlives onServiceDisconnected, which only clears
            // serviceBound, so this branch binds again and lets onServiceConnected sync the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Accepts only RingtoneManager types 1, 2 and 4; any other value throws
     * IllegalArgumentException. type is reused to hold the string resource id before the lookup.
     */
    private String getSetTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    /**
     * If there is no TelephonyManager the device is treated as having a phone; only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * type here is the menu type 1, 2 or 3, not a RingtoneManager constant, and it doubles as the
     * permission request code so onRequestPermissionsResult can map it back. When permission is
     * still missing the pending values stay set until that result arrives; when it is already
     * granted they are cleared right after the sound is set.
     */
    private void setAsAudio(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        int permissions = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissions != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals type here, so the same 1, 2 or 3
                                // request code reaches onRequestPermissionsResult.
                                int requestCode = pendingType;
                                ActivityCompat.requestPermissions(Radio264217.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                final String message = getString(R.string.file_save_permission_request);
                showConfirm(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtone(index, 1 /* RingtoneManager.TYPE_RINGTONE */);
                    break;
                case 2:
                    setRingtone(index, 2 /* RingtoneManager.TYPE_NOTIFICATION */);
                    break;
                case 3:
                    // Menu type 3 maps to RingtoneManager.TYPE_ALARM, which is 4.
                    setRingtone(index, 4 /* RingtoneManager.TYPE_ALARM */);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * Commands go to the service as intents through startService rather than as direct calls, so
     * the service handles them the same way whatever sent them.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The list is given to the service before playing; with no list the play
                        // intent asks for index 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        eventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264217");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When this list is playing the service moves tracks. Otherwise only the local
                    // cursor moves, and the adapter redraws so the new current row shows.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Reads the stored mode rather than the list's field, so the toggle follows
                    // the value the user last saved.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or no mode yet.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context items carry the playlist position as their item id and the action as their group id,
     * as added in onCreateItemContextMenu. Groups 11 to 19 act on downloads, the cache and
     * playback. Every group handled here returns true, even when a precondition quietly skips the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog for
        // PROGRESS_DLG then starts the actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(PROGRESS_DLG);
                }
            }
            return true;
        }
        boolean played = false;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // From API 23 setting a system sound needs write-settings access first;
                    // requestWriteSettings resumes with setAsAudio once that access is granted.
                    if (canWriteSettings()) {
                        setAsAudio(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsAudio(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsAudio(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-then-play: this builds a PendingIntent that plays the row in
                        // AudioService. It carries the playlist id, the manager's action prefix
                        // and a second PendingIntent that reloads the saved playlist file. Each
                        // PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264217_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264217_PlaylistManager.buildLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flag 0 means an existing matching PendingIntent is reused rather than
                        // replaced.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise an
                            // explicit DOWNLOAD intent starts it with the same uri and autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues the download with no autoplay, with the same bound-or-intent
                            // fallback as the download-and-play case.
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                played = true;
                break;
            case 16:
                // Pause and stop only apply when this row is the service's current track in this
                // very list, so a menu on another row cannot affect other playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Resets saved progress to 0. When the row is the current track, playback is
                // stopped first so the service does not go on reporting progress for it. The list
                // redraws only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (played) {
            eventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264217");
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView is set up before any path can call refreshList. Saved state is restored before
     * the playlist load decision that reads it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264217_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View findView = stub.inflate();
            if (findView == null) {
                stub.setVisibility(View.GONE);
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

        // This local shadows the field: the field gets the saved flag, and the local is also true
        // when a pending lookup was saved. Together they decide the playlist age limit below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showing;
            showingTrackInfo = showing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            description = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch reads AUTO_PLAY_TRACK_EXTRA; after recreation it is -1, so the
            // request is not replayed.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        // Opening from a notification or recreating the activity leaves autoPlay false, so neither
        // onServiceConnected nor refreshList starts track 0.
        autoPlay = savedInstanceState == null && !fromNotification;
        final int fileResId = R.array.Radio264217_track_files;
        // While the manager is already loading, no second load starts; the running load's
        // broadcast delivers the playlist.
        if (!Radio264217_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio264217_track_types,
                fileResId);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a recreation with the info dialog up or a lookup pending gives 0,
                // otherwise DAY_IN_MILLIS is passed as the age limit.
                long maxAgeMillis = this.showingTrackInfo || showingTrackInfo ?
                    0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable resources are built straight into a playlist here, with shuffle
                // from preferences and repeat OFF, and no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264217/radio_playlist_1041433_437239_264217";
                expander = expander.fromResources(this,
                        fileResId,
                        R.array.Radio264217_track_titles,
                        R.array.Radio264217_track_descriptions,
                        R.array.Radio264217_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the flags restored from the bundle are kept; only a fresh start
            // computes them, so the refresh item appears while the manager works.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264217_track_types,
                        fileResId);
                needRefresh = playlistExpandable;
            }
            if (Radio264217_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the toolbar theme's text color.
        final int basePrimaryColor = -1;
        applyToolbarColor(basePrimaryColor);
    }

    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * showDialog calls this only once per id until removeDialog runs; per-show contents are filled
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DLG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill the sections and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case PROGRESS_DLG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only acts when a lookup is running. removeDialog drops the dialog, so
                        // the next showDialog builds a new one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DLG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The manager gets the file name and the age limit; its answer is handled by
     * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, this,
                Radio264217_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set. Its handle is kept for the spinner
        // methods, and a spinner requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // Repeat choices count as handled only when a playlist exists. Shuffle choices apply the
        // mode but leave handled false, so the base class still sees them.
        switch (itemId) {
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Scroll position and player state are saved before expansion replaces the list,
                // so refreshList can restore the position afterwards.
                savePrefs();
                expandPlaylist();
                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264217");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowListeningText = "";
                // The share text prefers the service's now-playing text unless it is the no_track
                // placeholder, and appends the stream uri for remote items. Otherwise it uses the
                // current playlist row, and last of all the station name.
                boolean playing =
                        (audioService != null && audioService.hasTrack());
                if (playing) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowListeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        nowListeningText += (nowListeningText.length() > 0 ? " " : "") +
                                audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowListeningText = getListeningText(playlist.getCurrentItem());
                }
                if (nowListeningText.length() == 0) {
                    String stationName = StationNames.getName(this,
                            stationId);
                    nowListeningText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        boolean result = handled || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Receives broadcasts from AudioService when it starts playing, pauses,
     * resumes playing, stops, or finishes playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears as soon as preparing starts, and the blinking
                        // paused time is stopped and left visible.
                        updatePlayPause(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when a real title is showing; a null title or
                        // the no_track placeholder is left as it is.
                        if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPause(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A paused track makes the elapsed time blink until the next state change
                    // stops the timer.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row playing indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Missing position extras count as 0; the seek bar moves only if it was looked up,
                // and the time text always updates.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. When the service is stopped and
                // a real title is still showing, the title is blanked instead of taking the new
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Errors appear in the title line; a broadcast without a message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService when it finishes setting a ringtone or
     * error encountered.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from Radio264217_PlaylistManager when a playlist is loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Counts as playing when the service has no list yet or holds this same list, so
                // the new list object is handed to it.
                boolean wasPlaying = audioService != null && (
                    audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list keeps the current repeat mode and gets the stored shuffle mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedList = Radio264217_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    // The new list takes over before syncServicePlaylist, which copies the
                    // service's current track and state into it and then hands it to the service.
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager so the saved file
                    // matches what is on screen.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // Rebinding the UI to a new list can miss a paused state, so blinking is
                    // restarted here when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // With no usable saved list, the list is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Handles the end of expansion the same way as a load, but without saving, because
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // is stopped.
                boolean wasPlaying = audioService != null && (
                    audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedList = Radio264217_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
                // Do nothing
            } else if (ERROR_BROADCAST.equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the STATUS extra to be a PlaylistStatus name; only
                    // ERROR_EXPANDING leads to any action, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the result of binding to Radio264217 audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service is reached through the binder's serviceReference. serviceBound is set
            // before syncPlayerUi so later playTrack calls take the sync path instead of binding
            // again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty copy of this list, its object is adopted
                // so the screen and the service share one cursor and one state. An empty or absent
                // service list is replaced with this screen's list.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack takes precedence over autoPlay, and both are one-shot. Either plays
                // only if the service is stopped, or paused on another list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Handles the result of binding to Radio264217 cache audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Selects the cache file, then asks for this station's cache file to be loaded, always
            // in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad(DATA_PLAYLISTS_FOLDER + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Drops trackInfoLoader along with the cache binding.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Callers that stop the timer set
     * the view visible themselves, because stopping may leave it hidden.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    }
    );

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION) or the
     * list is empty, for refreshList to scroll back to. The player state and current index are
     * stored too when a playlist exists.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * When the service's list differs from this screen's list by matches but is the same playlist
     * by isSamePlaylist, the current track is carried over. A list with another identity causes an
     * early return, so it is not handed to the service.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches(this.playlist)) {
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the item being
                    // played. Otherwise the current item is searched for in the new list by
                    // equality and then by uri. Example: service index 3 holds X but Y is playing,
                    // and Y is at 5 in the new list, so 5 is used.
                    int currentTrackIndex = svcPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = playlist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state so rows can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * One preferences file holds the shuffle and repeat choices; it is separate from
     * getPreferences, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and must be a ShuffleMode constant name; without one the mode comes
     * from the playlist, then the service, and SEQUENTIAL is the last resort.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ?
                Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Refreshes the position once a second and posts itself again only while the service is
     * playing, on the seek bar if it exists or else on the time view. onStop removes it from both
     * views.
     */
    private Runnable progressRunnable = new Runnable() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere
        // takes effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3 creates the service if needed, because
        // BIND_AUTO_CREATE is used. The serviceBinding flag blocks a second bind while this one is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // keep a second onStart from registering it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is ended
        // while the activity is in the background.
        savePrefs();

        retained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded but unsaved list is expanded again, and a saved list is reloaded
        // if it is younger than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264217_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate, including "LastBad7Html" as written.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored scrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", shoutcast);
        outState.putString("TrackInfoDescription", description);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);


        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written on stop unless the manager is already saving it.
        if (playlistExpandable) {
            boolean saving = Radio264217_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropped view references are looked up again after a restart, and syncPlayerUi re-fetches
        // the title because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none, and the controls keep their background. textColor is passed
        // on, and -1 there makes applyToolbarColor fall back to the theme color.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callbacks do not post to a destroyed
        // activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The first call creates the adapter with this activity as item-click and context-menu
     * listener; later calls only swap the playlist. The saved scroll row is restored, then any
     * pending one-shot start is served under the same rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_radio264217));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264217");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, which is
        // how onContextItemSelected decodes it. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static String eventPrefix() {
        // Always returns "radio_event".
        String eventPrefix = "Radio".toLowerCase() + "_event";
        return eventPrefix;
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, this,
                Radio264217_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current-playlist slot, so it is published
        // before the SAVE intent starts.
        Radio264217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null,
                getApplicationContext(), Radio264217_PlaylistManager.class);
        // Builds an empty playlist with the path, id and modes, and publishes it as current; the
        // manager fills it from the four resource arrays passed below. It is then saved because
        // SAVE_AFTER_EXPANDING is set. The spinner stops on PLAYLIST_EXPANDED or on
        // ERROR_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264217/radio_playlist_1041433_437239_264217";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Radio264217_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264217_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264217_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264217_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264217_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the main thread, and reports whether anything changed so the list can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264217 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] paramList) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // Cached files count as usable only on Wi-Fi, so off Wi-Fi every cached or downloaded
            // entry is unmarked or reset by the branches below.
            boolean isStationCaching = NetworkState.isWifi();
            boolean isAutoDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // A list the service is not playing gets an empty placeholder item, so no row is
                // treated as current.
                AudioItem curItem = sameList ? activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String fromUri = item.uri;
                    boolean isCurItem = item.isSameAs(curItem);
                    if (activity.audioCacheService.isAvailable(fromUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        // Example: an entry marked cached whose file name is "a.mp3" but whose
                        // file is gone gets markCached(false), and changed becomes true.
                        if (cacheItem.cached) {
                            String fileName = cacheItem.fileName;
                            boolean stationCaching = isStationCaching &&
                                    activity.audioCacheService != null &&
                                    fileName != null &&
                                    fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(fileName))).exists();
                            if (!stationCaching) {
                                activity.audioCacheService.markCached(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            String fileName = cacheItem.fileName;
                            boolean stationCaching = isStationCaching &&
                                    activity.audioCacheService != null &&
                                    fileName != null &&
                                    fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(fileName))).exists();
                            if (stationCaching) {
                                activity.audioCacheService.markCached(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;    // stale visual state
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are queued again when automatic downloads are allowed,
                        // except live streams and non-downloadable items.
                        if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                                && !(sameList && isCurItem)) {
                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's entry is set to STREAMING or PLAYING while it plays, and
                    // to PAUSED when paused; a stopped service leaves it alone.
                    if (sameList && isCurItem) {
                        CacheItem.CacheState state;
                        AudioCacheService service;
                        if (activity.audioService.isPlaying()) {
                            state = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            service = activity.audioCacheService;
                            service.setItemStatus(fromUri, state);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                            service = activity.audioCacheService;
                            service.setItemStatus(fromUri, state);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service, only the cached and downloaded reconciliation runs; rows
                // in other states are skipped without counting as a change.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String fromUri = item.uri;
                        if (activity.audioCacheService.isAvailable(fromUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                String fileName = cacheItem.fileName;
                                boolean stationCaching = isStationCaching &&
                                        activity.audioCacheService != null &&
                                        fileName != null &&
                                        fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(fileName))).exists();
                                if (stationCaching) {
                                    continue;
                                }
                                activity.audioCacheService.markCached(fromUri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String fileName = cacheItem.fileName;
                                boolean stationCaching = isStationCaching &&
                                        activity.audioCacheService != null &&
                                        fileName != null &&
                                        fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(fileName))).exists();
                                if (stationCaching) {
                                    activity.audioCacheService.markCached(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;    // stale visual state
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            boolean changed = ((Boolean) resultObject).booleanValue();
            // The list redraws only if the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void trackInfoScrollYReset() {
        scrollY = 0;
    }

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int TRACK_INFO_DLG = 2;
    private static final int PROGRESS_DLG = 3;

    private TrackInfoLoader trackInfoLoader;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, shoutcast, description) shows its heading, rule and
        // text when its value is non-empty, and hides all three otherwise. An empty title shows
        // track_has_no_title.
        if (id == TRACK_INFO_DLG) {
            // A dialog restored by the system after trackInfoView was lost, or one already
            // dismissed, is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView trackTitleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitleView != null) {
                String trackTitle = this.trackTitle != null &&
                        this.trackTitle.length() > 0 ?
                        this.trackTitle :
                        getString(R.string.track_has_no_title);
                trackTitleView.setText(trackTitle);
            }
            String artist = this.artist;
            View artistHeadingLayout =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (artist != null && artist.length() > 0) {
                if (artistHeadingLayout != null) {
                    artistHeadingLayout.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(artist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingLayout != null) {
                    artistHeadingLayout.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            String album = this.album;
            View albumHeadingLayout =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (album != null && album.length() > 0) {
                if (albumHeadingLayout != null) {
                    albumHeadingLayout.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView!= null) {
                    albumView.setText(album);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingLayout != null) {
                    albumHeadingLayout.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            String year = this.year;
            View yearHeadingLayout =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (year != null && year.length() > 0) {
                if (yearHeadingLayout != null) {
                    yearHeadingLayout.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(year);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingLayout != null) {
                    yearHeadingLayout.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            String shoutcast = this.shoutcast;
            View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcast != null && shoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(shoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            String description = this.description;
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (description != null && description.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(description);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old height.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DLG) {
            AudioItem requestedItem = pendingTrack;
            if (requestedItem == null) {
                // Delay because the current dialog is still active (it's about
                // to be dismissed), and Dialog will ignore a call to removeDialog()
                // made while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(PROGRESS_DLG);
                        }
                    });
                }
                return;
            }
            final AudioItem item = requestedItem;
            // Live streams query the stream for its details unless this uri already failed, in
            // which case the dialog opens with empty details.
            if (requestedItem.type.isLiveStream()) {
                if (differsFromLastBad(item.uri)) {
                    pendingTrack = item;
                    StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                        public void onStreamInfo(StreamInfo result) {
                            showTrackInfo(item, result); // it sets trackInfoTask to null
                        }

                        public void onError(String url, int code) {
                            // Remember a stream whose server has no info so it is not queried
                            // again.
                            if (code == -3 || code == -1) {
                                lastBadHtml = item.uri;
                            }
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                pendingTrack = item;
                // File tracks show the item's title and description plus any artist, album and
                // year found; a null result leaves those three empty.
                final TrackInfoListener listener = new TrackInfoListener() {
                    public void onTrackInfo(final TrackInfo result) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(PROGRESS_DLG);
                                    trackTitle = item.title;
                                    shoutcast = "";
                                    artist = result != null ? result.artist : "";
                                    album = result != null ? result.album : "";
                                    year = result != null ? result.year : "";
                                    description = item.description;
                                    trackInfoScrollYReset();
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DLG);
                                }
                            });
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = requestedItem.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path)) {
                            fileName = path + "/" + fileName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(PROGRESS_DLG);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Any other track is read from its uri by RemoteInfoTask, with the same
                    // listener.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{requestedItem.uri});
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here may
     * touch views.
     */
    private final Handler handler = new Handler();

    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Example: this yields "com.dalroren.radio.al.alam.Radio264217.PlaylistManager.action.LOAD".
     * All of these names must match the ones the playlist manager uses, or the intents and
     * broadcasts will not meet.
     */
    private static final String PLAYLIST_MANAGER_LOAD_ACTION =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED_BROADCAST =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST =
            PACKAGE_NAME + "." + STATION_NAME + "." +
                    "PlaylistManager.broadcast.ERROR";

}
