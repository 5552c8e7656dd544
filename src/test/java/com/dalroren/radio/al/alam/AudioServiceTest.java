/*
 * Drives AudioService under Robolectric along the same paths the station screens use. setUp
 * registers a local broadcast receiver that sorts state, now-playing and error broadcasts into
 * three lists, creates the service, registers its binder for bindService and keeps the instance
 * the connection hands back. Each test sets a playlist, sends action intents through send and
 * start, and advances the main looper's clock with idle so that the shadow MediaPlayer prepares,
 * plays and completes on simulated time. Assertions read the service's getters after each step and
 * compare the collected broadcast lists at the end, so the receiver has to be registered before
 * any action is sent.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the station screens drive it: bound, handed a playlist, and sent the
 * play, pause, next and stop actions, with the screens' broadcast receiver listening.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Loopback addresses that are never fetched: setUp gives each one a ShadowMediaPlayer entry,
     * so the shadow player handles them on its simulated clock, ONE lasting 60000 ms and TWO 30000
     * ms.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private Application context;
    /**
     * controller owns the created service; service holds the instance obtained through binding,
     * which the tests drive and inspect.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Filled by the receiver in setUp in arrival order, each list holding one extra per broadcast,
     * so tests can compare whole sequences.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    /**
     * Intents started for services other than AudioService, such as the playlist manager's load
     * request, collected by start instead of being run.
     */
    private final List<Intent> loads = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = (Application)org.robolectric.RuntimeEnvironment.getApplication();
        // Duration 60000 ms and a 100 ms preparation delay, which is why the tests idle 200 ms
        // after a play before expecting Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(30000, 100));

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match,
        // since every category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Anything that is neither a state nor an error broadcast can only be the
                // now-playing text action, because the filter admits just these three.
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                else if (AudioService.BROADCAST_ERROR.equals(intent.getAction()))
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                else
                    texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }, filter);

        // One intent serves for building the service, for onBind and for bindService, so the
        // binder the connection receives is the one the created service produced.
        Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, context,
                AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        // Robolectric's bindService returns the binder registered here for this component, rather
        // than creating a second service instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), controller.get().onBind(bindIntent));

        // A one-element array lets the anonymous connection hand the service back out; the
        // connection callback is posted to the main looper, so bound[0] stays null until idle(0)
        // runs it.
        final AudioService[] bound = new AudioService[1];
        context.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference leads back to the service,
                // giving the test the same instance the screens would control.
                bound[0] = (AudioService)((ServiceBinder)binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(0);
        service = bound[0];
    }

    @Test
    public void playsPausesGoesNextAndStops() {
        assertNotNull(service);
        Playlist playlist = playlist("test", "One", ONE, "Two", TWO);
        service.setPlaylist(playlist);
        service.playerType = 3;

        // Track 0 goes in as EXTRA_TRACK_INDEX; right after the command the player is still
        // preparing, because the 100 ms preparation delay has not elapsed.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Five simulated seconds of playback put the paused position at 5000 ms or more; five more
        // seconds while paused must leave it exactly unchanged.
        idle(5000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertTrue(paused >= 5000);
        idle(5000);
        assertEquals(paused, service.getPosition());

        // With -1 no track index is sent, so next moves from index 0 to 1 and prepares TWO, which
        // again needs the 200 ms idle before it plays.
        send(service.getNextAction(), -1);
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Broadcast order for the whole run: next passes through Preparing again, and texts gets
        // one entry per track started, not one per state change.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing",
                "Stopped"), states);
        assertEquals(java.util.Arrays.asList("One", "Two"), texts);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void resumesRepeatsAndStopsAtTheEnd() {
        Playlist playlist = playlist("test", "One", ONE, "Two", TWO);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Ten seconds in, then paused; the second play with track 0 resumes at the paused position
        // rather than restarting the track, as the exact position match shows.
        idle(10000);
        send(service.getPauseAction(), -1);
        int paused = service.getPosition();

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());

        // With ONE_TRACK, 50500 ms covers the 50000 ms left of ONE plus 500 ms, so ONE restarts at
        // index 0 and is under a second in.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(50500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);

        // With repeat off, 60200 ms covers a full replay of ONE plus TWO's preparation, so the
        // playlist advances to index 1 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(60200);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // TWO lasts 30000 ms; when it ends with repeat off the service stops and stays on the last
        // index instead of wrapping to 0.
        idle(30200);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // shuffleMode is set directly on the playlist; from track 0 the test expects index 1 after
        // ONE's 60 s and a stop after TWO's 30 s.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 0);
        idle(60300);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(30200);
        assertTrue(service.isStopped());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void reportsTracksThatCannotPlay() {
        String bad = "http://127.0.0.1/bad.mp3";
        // The shadow player throws this IOException when the bad address is set as its data
        // source, so play fails at once, with no idling, and the error names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
        service.setPlaylist(playlist("test", "Bad", bad, "One", ONE));

        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(java.util.Arrays.asList("Unable to play Bad"), errors);

        // Next moves on to One, which plays; invoking the error listener with
        // MEDIA_ERROR_SERVER_DIED then fails it during playback, which must also stop the service
        // and report One.
        send(service.getNextAction(), -1);
        idle(200);
        assertTrue(service.isPlaying());
        ShadowMediaPlayer player = shadowOf(currentPlayer());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // LocalBroadcastManager delivers on the main looper, so idle(0) is needed before the error
        // list is read; start does the same after each command.
        idle(0);
        assertTrue(service.isStopped());
        assertEquals(java.util.Arrays.asList("Unable to play Bad", "Unable to play One"), errors);
    }

    /**
     * A play request for a playlist the service does not hold asks the playlist's manager to load
     * it, and plays when the manager reports that playlist loaded.
     */
    @Test
    public void playsAPlaylistOnceItsManagerLoadsIt() {
        // The pending intent targets the playlist manager by class name, so start collects the
        // service start it triggers into loads instead of calling onStartCommand.
        Intent load = new Intent("com.dalroren.radio.al.alam.PlaylistManager.action.LOAD")
                .setClassName(context, "com.dalroren.radio.al.alam.Radio264104_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "station");
        play.putExtra(AudioService.EXTRA_TITLE, "Two");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, load, 0));

        // The service holds no playlist with id station, so it sends the load intent and already
        // shows EXTRA_TITLE as its now-playing text.
        start(play);
        assertEquals(load.getComponent(), loads.get(0).getComponent());
        assertEquals("Two", service.getNowPlayingText());
        // With auto-play off, the loaded playlist with the awaited id is not installed.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist("station", "One", ONE, "Two", TWO));
        idle(200);
        assertNull(service.getPlaylist());

        // The repeated request sends a second load; a loaded playlist with another id is ignored
        // and the service stays stopped.
        start(play);
        assertEquals(2, loads.size());
        AudioService.onPlaylistLoaded(playlist("other", "One", ONE));
        idle(200);
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        // onPlaylistExpanded with the awaited id installs that same playlist object, selects
        // EXTRA_TRACK_INDEX 1 and plays it.
        Playlist station = playlist("station", "One", ONE, "Two", TWO);
        AudioService.onPlaylistExpanded(station);
        idle(200);
        assertSame(station, service.getPlaylist());
        assertSame(station.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    private MediaPlayer currentPlayer() {
        // The private player field is read by reflection, so renaming that field in AudioService
        // breaks this helper only at run time.
        return (MediaPlayer)org.robolectric.util.ReflectionHelpers.getField(service, "player");
    }

    private void send(String action, int track) {
        // A negative track leaves EXTRA_TRACK_INDEX off the intent, so the service chooses the
        // track itself.
        Intent intent = new Intent(action, null, context, service.getClass());
        if (track >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track);
        start(intent);
    }

    /**
     * Starts a service as a screen does, and hands the intents meant for AudioService to it.
     */
    private void start(Intent intent) {
        // Robolectric only records startService; the loop drains the recorded intents, including
        // any the service starts while handling one, and runs those for AudioService through
        // onStartCommand by hand.
        context.startService(intent);

        Intent started;
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName()))
                service.onStartCommand(started, 0, 1);
            else
                loads.add(started);
        }
        // Idling without advancing time delivers the work and broadcasts these commands posted
        // before the caller asserts.
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock and runs everything that falls due, including
        // the shadow player's preparation and completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A station's playlist of remote tracks, built as the screens build theirs.
     */
    private static Playlist playlist(String id, String... titlesAndUris) {
        // Arguments alternate title and address; integer division drops an odd trailing value.
        int count = titlesAndUris.length / 2;
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = titlesAndUris[2 * i];
            files[i] = titlesAndUris[2 * i + 1];
            types[i] = "remote";
        }

        // Every track is marked remote, with an empty string as the builder's second argument and
        // null entries in the third array.
        Playlist playlist = new Playlist.PlaylistExpander(id, "")
                .expand(files, titles, new String[count], types).build();
        // Index 0 is selected so that tests start from the first track.
        playlist.setCurrentIndex(0);
        return playlist;
    }
}
