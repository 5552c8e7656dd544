/*
 * Screens send intents through startService, and onStartCommand routes each action to
 * onPlayAction, pause, stopPlayback or a next or previous move. Every new track goes through
 * chooseTrack and then playTrack, which builds a fresh MediaPlayer and prepares it asynchronously;
 * onPrepared starts it and onCompletion picks what follows by the playlist's repeat and shuffle
 * modes. Each state change passes through setState, which raises or drops the foreground
 * notification and broadcasts the new state, keeping state, player and notification in step. A
 * play request for a playlist not yet held waits in the pending fields until a manager calls
 * onPlaylistLoaded, which moves to the main thread before touching them.
 */
package com.dalroren.radio.al.alam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a station's playlist through MediaPlayer. The station screens bind to it,
 * hand it their playlist and drive it with the play, pause, stop, next and previous actions
 * (started with startService). It reports its state, position, now-playing text, track changes
 * and errors as local broadcasts, and shows a notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state, sent by name in the STATE extra of BROADCAST_STATE_CHANGED.
     */
    public enum PlaybackState {
        /**
         * Stopped goes to Preparing in playTrack, Preparing to Playing in onPrepared, and Playing
         * and Paused swap through pause and resume; a release or a failure returns to Stopped.
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The actions onStartCommand dispatches on; any other action falls through and does nothing.
     */
    public static final String ACTION_PLAY = "com.dalroren.radio.al.alam.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.dalroren.radio.al.alam.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.dalroren.radio.al.alam.audio.action.STOP";
    public static final String ACTION_NEXT = "com.dalroren.radio.al.alam.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.dalroren.radio.al.alam.audio.action.PREVIOUS";

    /**
     * Sent only through broadcast(), so each of these carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.broadcast.ERROR";

    /**
     * STATE carries a PlaybackState name and SEEK_POSITION milliseconds; PLAYLIST_ID,
     * PLAYLIST_LOAD_INTENT and TITLE are read only from PLAY requests, and TRACK_INDEX is read
     * from PLAY requests and sent in TRACK_CHANGED.
     */
    public static final String EXTRA_STATE = "com.dalroren.radio.al.alam.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.dalroren.radio.al.alam.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.dalroren.radio.al.alam.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_POSITION = "com.dalroren.radio.al.alam.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.dalroren.radio.al.alam.extra.TITLE";

    /**
     * Channel id created in onCreate on Android O and later and used by every notification built
     * here.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The running service, which the playlist managers' static calls reach. Set and cleared on the
     * main thread.
     */
    private static AudioService instance;

    /**
     * The kind of screen driving the player, as the PLAYER_TYPE extra gives it. It goes back out
     * with every state broadcast.
     */
    public int playerType;

    /**
     * Handed to every client from onBind.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A new player for each track, null between a release and the next playTrack; the callbacks
     * compare against it to drop calls from a player already replaced.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setPlaylist from a bound screen or by playlistArrived; while it is null, play without
     * a new PLAYLIST_ID, next and previous do nothing.
     */
    private Playlist playlist;
    /**
     * Set before its player is prepared and not cleared by a stop; onPlayAction compares its uri
     * to decide between resuming and restarting.
     */
    private AudioItem currentItem;
    /**
     * Never null, because setNowPlayingText turns null into an empty string.
     */
    private String nowPlayingText = "";

    /**
     * A play request for a playlist this service does not hold yet: the id of that playlist and
     * the track to play once its manager hands it over. Only kept while autoPlay is on.
     */
    private String pendingPlaylistId;
    /**
     * -1 names no particular track; playlistArrived then plays track 0.
     */
    private int pendingTrack = -1;
    /**
     * Set by a PLAY request that has to wait for its playlist, and cleared when that playlist
     * arrives or by setAutoPlay(false).
     */
    private boolean autoPlay;

    /**
     * Tracks that have ended in a row since the listener last chose one.
     */
    private int tracksEnded;

    @Override
    public void onCreate() {
        super.onCreate();

        // onPlaylistLoaded reaches the service only through this field, so a manager's report that
        // comes while it is null is dropped.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification needs an existing channel, so the channel is created
        // before any startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts the playback notification without sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding screen may name its player type; without the extra the earlier value stays.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action does nothing, and START_NOT_STICKY keeps the system
        // from restarting the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;

        // Read before the action runs, so the state broadcasts that action causes already carry
        // the new type.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            onPlayAction(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf ends the started service, but while screens stay bound it keeps running
            // until they unbind.
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // A missing or empty playlist ignores next and previous.
            if (playlist != null && playlist.size() > 0) {
                // chooseTrack rather than playTrack, so a manual skip restarts the count in
                // tracksEnded.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                chooseTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                chooseTrack(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released without setState, so no Stopped broadcast is sent from here.
        releasePlayer();
        // Cleared only when it still points here, so a newer instance set by its own onCreate is
        // kept.
        if (instance == this)
            instance = null;

        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist, or its current track without one. A paused track asked
     * for again (the same uri) resumes, and a track already playing goes on. A PLAYLIST_ID naming
     * a playlist this service does not hold sends PLAYLIST_LOAD_INTENT to its manager; the track
     * plays when the manager reports the playlist loaded.
     */
    private void onPlayAction(Intent intent) {
        // -1 when absent, which below becomes the current track or track 0.
        int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Another playlist, or none held yet: its manager must load it before anything plays, and
        // whatever is playing now carries on meanwhile.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                autoPlay = true;

                // The title stands as now-playing text while the playlist loads.
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null)
                    setNowPlayingText(title);

                try {
                    // The manager answers through onPlaylistLoaded, which plays pendingTrack once
                    // the ids match.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent will never load the playlist, so nothing is left pending
                    // and playlistArrived will reject it.
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        if (playlist == null)
            return;

        // Example: with current index 2 of 5, track 2 plays; a current index the playlist rejects
        // as invalid falls back to 0.
        if (track < 0)
            track = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;

        AudioItem item = playlist.getItem(track);
        // Matched by uri, so the same address at another index counts too; a Preparing or Playing
        // track goes on untouched and a Paused one resumes. An index without an item falls through
        // to chooseTrack, which stops the player.
        if (item != null && currentItem != null && item.uri != null && item.uri.equals(currentItem.uri)
                && state != PlaybackState.Stopped) {
            // The index still follows the request so that next and previous move on from it.
            playlist.setCurrentIndex(track);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }

        chooseTrack(track);
    }

    /**
     * Plays a track the listener chose, from which the tracks that follow are counted.
     */
    private void chooseTrack(int index) {
        // Reset so onCompletion counts ended tracks from this choice; for example a shuffled
        // playlist of 4 stops after 4 tracks end in a row.
        tracksEnded = 0;
        playTrack(index);
    }

    /**
     * Stops any current track and prepares the playlist's track at index. An index outside the
     * playlist stops the player.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        // Released first, so at most one player exists at a time.
        releasePlayer();
        // Stopping here leaves currentItem and the playlist index as they were.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = item;

        // TRACK_CHANGED goes out before the new player exists, so screens learn the index before
        // sound starts.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);

        // An empty or missing title falls back to the uri; this comes before setState(Preparing)
        // so the notification built there already shows the new text.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // Assets are read through a file descriptor into the package file; any other uri goes
            // to MediaPlayer as given.
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                // folder leaves the uri alone.
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;

                // openFd throws for an asset stored compressed, which ends in the catch below like
                // a missing file.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Offset and length pick this asset's bytes out of the shared package file.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed whether or not setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            // Preparing is set before prepareAsync, which returns at once; onPrepared or onError
            // follows later through this thread's looper.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player already replaced is ignored.
        if (mp != player)
            return;

        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track is played again under RepeatMode.ONE_TRACK. Otherwise the playlist moves
     * on by its shuffle and repeat rules; without repeat the player stops after the last track,
     * or, shuffled, once as many tracks have ended as the playlist holds.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;

        // Without a playlist there is nothing to follow with, so the player stops.
        if (playlist == null) {
            stopPlayback();
            return;
        }

        int index = playlist.getCurrentIndex();
        // Counted before the checks, repeats of one track included, since those go through
        // playTrack and do not reset it.
        tracksEnded++;
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // playTrack rather than chooseTrack, so the ended count keeps growing.
            playTrack(index);
        } else if (playlist.repeatMode == Playlist.RepeatMode.OFF
                && (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE? tracksEnded >= playlist.size()
                        : index == playlist.size() - 1)) {
            // Example with 4 tracks: sequential stops when index 3 ends; shuffled stops once
            // tracksEnded reaches 4, whichever tracks those were. stopSelf also ends the started
            // service.
            stopPlayback();
            stopSelf();
        } else {
            // The playlist's advance picks the next index, and playTrack keeps the ended count
            // running.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error from a replaced player is ignored; returning true marks the error handled, so
        // MediaPlayer does not go on to call onCompletion.
        if (mp == player)
            failed(currentItem);

        return true;
    }

    /**
     * Stops the player and reports the track that could not be played.
     */
    private void failed(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);

        // The message names the track by its title, or by its uri when the title is empty.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        broadcast(error);
    }

    private void pause() {
        // Only a playing track pauses; Preparing, Paused and Stopped ignore the request.
        if (state != PlaybackState.Playing)
            return;

        player.pause();
        setState(PlaybackState.Paused);

        // Sent after setState(Paused), since getPosition answers -1 unless the state is Playing or
        // Paused.
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(position);
    }

    private void resume() {
        // Reached only from onPlayAction in the Paused state, where a player is always held.
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Stops the current track, so that it starts again from its beginning.
     */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Does nothing without a player; the field is nulled so no later call reaches a released
        // player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        // Stopped drops foreground and removes the notification; every other state reposts it
        // through startForeground, which also refreshes its icon and text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";

        // Only broadcast here; the notification picks up the new text at the next setState.
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // as well to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the now-playing text. It opens the screen that owns the playlist
     * (the playlist's id is that screen's class name), which then joins the playback.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null)
            open.setClassName(this, playlist.id);
        // If the class does not resolve to an activity, the app's launch intent opens instead;
        // without either the notification has no content intent.
        if (open.getComponent() == null || open.resolveActivity(getPackageManager()) == null)
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent contentIntent = null;
        if (open != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent
            // carrying these extras.
            open.putExtra("fromNotification", true);
            contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Paused shows the pause icon and is the only state whose notification is not ongoing.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Called by a playlist manager when it has loaded a playlist, on any thread. The playlist
     * plays when a play request is waiting for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper because managers call from any thread while the pending fields
        // and the player are used on the main thread; instance is read when the post runs, so a
        // service destroyed in between drops the report.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playlistArrived(loaded);
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a playlist, on any thread. It is handled
     * as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playlistArrived(Playlist loaded) {
        // Ignored unless a play request is waiting and the ids match, so a load nobody asked to
        // play leaves the held playlist alone.
        if (loaded == null || !autoPlay || pendingPlaylistId == null
                || !pendingPlaylistId.equals(loaded.id))
            return;

        int track = pendingTrack;
        // The pending fields are cleared before playing, so a second report of the same playlist
        // does not restart it.
        pendingPlaylistId = null;
        autoPlay = false;

        setPlaylist(loaded);
        // -1 means no track was named, and track 0 plays.
        chooseTrack(track >= 0 ? track : 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the player a playlist. A track that is playing goes on until the next action.
     */
    public void setPlaylist(Playlist playlist) {
        // Replaces the held playlist at once; next, previous and completion use it from then on.
        this.playlist = playlist;
    }

    /**
     * Whether a playlist the player is waiting for starts playing when its manager hands it over.
     * A screen that takes over the player turns this off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Clearing the id makes a load still in flight fail the checks in playlistArrived.
        if (!autoPlay)
            pendingPlaylistId = null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped; onCompletion reads it from the playlist at each
        // track end.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /**
     * Whether a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * The track last played, or null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the current track in milliseconds, or -1 without a playing or paused track.
     */
    public int getPosition() {
        // Preparing and Stopped also give -1, even while a player exists.
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused))
            return -1;

        return player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
