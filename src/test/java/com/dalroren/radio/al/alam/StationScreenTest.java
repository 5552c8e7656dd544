/*
 * Drives station screens as a user would and checks them through the shared AudioService, the
 * dialogs they open and the preferences they write. setUp builds a single AudioService and
 * registers its binder, so every screen that binds during a test reaches that same instance.
 * Robolectric only records started services, so the tests hand those intents to onStartCommand
 * themselves and then advance the main looper to let playback prepare. Each screen opened through
 * open is added to a list that tearDown closes. For the track info test, serveStream runs a local
 * HTTP server on the stream's fixed address.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A station screen as a user meets it: opened from the home screen, bound to AudioService, its
 * one track a live stream on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * The application the tests run in; its shadow records started services and activities and
     * takes permission grants.
     */
    private Application app;
    private ServiceController<AudioService> audioServiceController;
    /**
     * The single service instance every screen binds to during a test; assertions read the
     * player's state from it.
     */
    private AudioService audioService;
    /** The screens a test opened, closed after it so that none stays registered for broadcasts. */
    private final List<ActivityController<? extends Activity>> screens =
            new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Read from the app's resources, so it follows whatever address the build configures; the file
     * tracks are built by appending names to it.
     */
    private String streamUrl;
    /**
     * Null until serveStream binds it; it must be stopped in tearDown, because the next test binds
     * the same port.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        streamUrl = app.getString(R.string.station_stream_url);
        audioServiceController = Robolectric.buildService(AudioService.class).create();
        audioService = audioServiceController.get();
        // Without this, a screen's bindService would not connect to audioService, and what the
        // screen shows would not reflect the state these tests check.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @After
    public void tearDown() {
        // First, so that the fixed port is free for the next test whatever follows.
        if (server != null)
            server.stop(0);
        // The order pause, stop, destroy matches what a device does when a screen is closed, so
        // each screen's teardown callbacks run.
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        // Destroyed last, after the screens that bound to it.
        audioServiceController.destroy();
    }

    @Test
    public void openedFromTheHomeScreenListsItsTracks() {
        Radio264104 station = openFromHome("Radio 264104");

        assertEquals("Radio 264104", station.getTitle().toString());
        RecyclerView recycler = (RecyclerView)station.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        // The single row is the live stream; its title is the station's title followed by "live".
        assertEquals("Radio 264104 live", rowTitle(recycler.getChildAt(0)));
    }

    @Test
    public void aTappedTrackPlaysThroughAudioService() {
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 100 ms; without it,
        // the shadow player could not prepare the stream URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 100));
        Radio264104 station = openFromHome("Radio 264104");
        // Opening the screen may already have started the service; clearing the record makes the
        // next started service the one the tap caused.
        shadowOf(app).clearStartedServices();

        ((RecyclerView)station.findViewById(R.id.recycler)).getChildAt(0).performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, AudioService.class), play.getComponent());
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", -1));
        // The intent is handed over here, because Robolectric does not run started services
        // itself.
        audioService.onStartCommand(play, 0, 1);
        // 200 ms covers the player's 100 ms preparation delay, so by the assertions the service is
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(audioService.isPlaying());
        assertEquals(streamUrl, audioService.getCurrentItem().uri);
        assertEquals("Radio 264104 live", ((TextView)station.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theTrackInfoDialogShowsTheStreamsInfo() throws Exception {
        // Started before the screen opens, so the background lookup finds the server already
        // answering.
        serveStream("3,1,10,100,2,128,Some Artist - Some Song");
        Radio264104 station = openFromHome("Radio 264104");

        chooseFromContextMenu(((RecyclerView)station.findViewById(R.id.recycler)).getChildAt(0),
                app.getString(R.string.audio_context_menu_track_info));
        // The lookup runs in the background and opens the dialog when it is done.
        for (int waited = 0; !station.showingTrackInfo && waited < 10000; waited += 10) {
            Thread.sleep(10);
            idle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog joins its lines with the platform separator, so the expected text is built
        // with it too.
        String separator = System.getProperty("line.separator");
        assertEquals("Radio 264104 live" + separator + separator + "Some Artist - Some Song",
                ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        String shoutcast = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The 3, the 2 and the 128 from the served status line reappear here as listeners, unique
        // listeners and bitrate.
        assertTrue(shoutcast, shoutcast.startsWith("The stream is online" + separator + "Listeners: 3 (2 unique)"));
        assertTrue(shoutcast, shoutcast.endsWith("Bitrate: 128 kbps"));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() {
        Radio264104 station = openFromHome("Radio 264104");

        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);

        Playlist playlist = audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The modes are stored as enum names under this file and these keys, so they outlive the
        // screen.
        SharedPreferences prefs = app.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Switching back checks that the second choice overwrites both the playlist and the stored
        // values.
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(station).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    /**
     * The screens ship with the ringtone entry switched off, and a live stream can't be a
     * ringtone: the test switches the entry on and hands the screen, as its playlist manager
     * does, a playlist whose track is a file.
     */
    @Test
    public void aTrackSetAsRingtoneReachesSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio264104 station = openFromHome("Radio 264104");
        // Set by reflection because the field is private.
        Field ringtoneAllowed = Radio264104.class.getDeclaredField("ringtoneAllowed");
        ringtoneAllowed.setAccessible(true);
        ringtoneAllowed.setBoolean(station, true);
        // Ends in a file name, so it counts as a file track, not the stream.
        String song = streamUrl + "song.mp3";
        // The arrays run in parallel, one entry per track: address, title, description and a
        // fourth field passed as "remote".
        Radio264104_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(station)
                .expand(new String[] {song}, new String[] {"A song"}, new String[] {""}, new String[] {"remote"})
                .build());
        // This broadcast makes the screen pick up the playlist just set on its manager.
        LocalBroadcastManager.getInstance(station).sendBroadcast(
                new Intent("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        View row = ((RecyclerView)station.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("A song", rowTitle(row));

        chooseFromContextMenu(row, app.getString(R.string.audio_context_menu_ringtone));
        // The app may write the system settings, so the storage permission is asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(station).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded first, and the result is then delivered by hand, because
        // Robolectric does not call back after a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that the next started service is the one caused by the grant.
        shadowOf(app).clearStartedServices();
        station.onRequestPermissionsResult(shadowOf(station).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SetRingtoneService.class), set.getComponent());
        // The track reaches SetRingtoneService as a parcelable AudioItem carrying the file's
        // address.
        assertEquals(song, ((AudioItem)set.getParcelableExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                set.getIntExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /**
     * Radio264148's info for a file track shows, after its description, the media details read
     * from the file; a file that can't be read still opens the dialog, without them.
     */
    @Test
    public void aFileTracksInfoShowsItsMediaLines() throws Exception {
        String song = streamUrl + "song.mp3";
        String broken = streamUrl + "broken.mp3";
        // The shadows do not parse files: they are told what song.mp3 holds.
        DataSource source = DataSource.toDataSource(song);
        // Only song.mp3 gets metadata; broken.mp3 gets an exception, which covers the case of an
        // unreadable file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Locals");
        // In milliseconds: 185000 ms is 185 s, shown as 3:05 below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, "44100");
        // The value is shown unchanged as bits per second.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        // The two channels in this format show up as "Channels: 2".
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[0]);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("not an audio file"));
        // Opened directly, with no intent, because this test hands the screen its playlist itself.
        Radio264148 station = open(Radio264148.class, null).get();
        Radio264148_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(station)
                .expand(new String[] {song, broken}, new String[] {"A song", "Broken"},
                        new String[] {"Recorded live", "Damaged"}, new String[] {"remote", "remote"})
                .build());
        LocalBroadcastManager.getInstance(station).sendBroadcast(
                new Intent("com.dalroren.radio.al.alam.Radio264148.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        RecyclerView recycler = (RecyclerView)station.findViewById(R.id.recycler);

        Dialog dialog = showTrackInfo(station, recycler.getChildAt(0));
        String separator = System.getProperty("line.separator");
        // The description comes first, then a blank line, then one line for each media detail.
        assertEquals("Recorded live" + separator + separator + "Duration: 3:05" + separator
                + "Sample rate: 44100 Hz" + separator + "Bit rate: 128000 bps" + separator + "Channels: 2",
                ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("The Locals", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A song", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        ((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike a device, Robolectric shows a managed dialog again without preparing it: the
        // screen builds it anew.
        station.removeDialog(2);
        idle();

        dialog = showTrackInfo(station, recycler.getChildAt(1));
        assertTrue(dialog.isShowing());
        // For the broken file even the description line is hidden, and the dialog still opens.
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
        // The manager holds the playlist statically, so it is cleared to keep it from reaching
        // later tests.
        Radio264148_PlaylistManager.setCurrentPlaylist(null);
    }

    /** On every station screen, a file track's info shows the tags read from the file. */
    @Test
    public void aFileTracksInfoShowsItsTagsOnEveryScreen() throws Exception {
        String song = streamUrl + "song.mp3";
        DataSource source = DataSource.toDataSource(song);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Locals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Failing screens are collected rather than asserted one by one, so a single run names
        // them all.
        List<String> blank = new ArrayList<String>();
        for (ActivityInfo info : activities) {
            // Only class names ending in ".Radio" followed by digits count as station screens;
            // others, such as the home screen, are skipped.
            if (!info.name.matches(".*\\.Radio\\d+"))
                continue;
            ActivityController<? extends Activity> screen =
                    open(Class.forName(info.name).asSubclass(Activity.class), null);
            Activity station = screen.get();
            Method setPlaylist = null;
            // The setter is found by its shape (static, void, taking one Playlist), not by name;
            // if more than one method matched, the last one would be kept.
            for (Method method : Class.forName(info.name + "_PlaylistManager").getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers()) && parameters.length == 1
                        && parameters[0] == Playlist.class && method.getReturnType() == void.class)
                    setPlaylist = method;
            }
            setPlaylist.setAccessible(true);
            setPlaylist.invoke(null, new Playlist.PlaylistExpander(station).expand(new String[] {song},
                    new String[] {"A song"}, new String[] {""}, new String[] {"remote"}).build());
            LocalBroadcastManager.getInstance(station).sendBroadcast(new Intent("com.dalroren.radio.al.alam."
                    + station.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            idle();
            chooseFromContextMenu(((RecyclerView)station.findViewById(R.id.recycler)).getChildAt(0),
                    app.getString(R.string.audio_context_menu_track_info));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // At first the latest dialog is still the context menu, so this waits until a dialog
            // with an artist field is shown, for up to 10000 ms.
            for (int waited = 0; dialog.findViewById(R.id.artist_text) == null && waited < 10000; waited += 10) {
                Thread.sleep(10);
                idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            TextView artist = (TextView)dialog.findViewById(R.id.artist_text);
            TextView album = (TextView)dialog.findViewById(R.id.album_text);
            // A screen fails if the artist is hidden or either tag differs from what was
            // registered for the file.
            if (artist.getVisibility() != View.VISIBLE || !"The Locals".equals(artist.getText().toString())
                    || !"Live".equals(album.getText().toString()))
                blank.add(station.getClass().getSimpleName());
            dialog.dismiss();
            screen.pause().stop().destroy();
            // Removed because it is already destroyed, so tearDown does not destroy it a second
            // time.
            screens.remove(screen);
            // Clears the static playlist, so the next screen starts from its own list.
            setPlaylist.invoke(null, (Playlist)null);
        }
        assertEquals(new ArrayList<String>(), blank);
    }

    /**
     * Every station screen the manifest declares opens from the home screen and lists its tracks.
     * Opened with the player stopped, each starts playing. The playlist that the station's
     * manager hands over then takes the shuffle and repeat modes chosen before. The player plays
     * its second track from it, and that stays so when the screen is left and opened again from
     * the home screen: the screen joins the playlist, shows the track, and its fresh launch's
     * auto-play leaves the playing track alone.
     */
    @Test
    public void thePlayersPlaylistSurvivesOpeningTheScreenAgain() throws Exception {
        String[] files = {streamUrl + "one.mp3", streamUrl + "two.mp3", streamUrl + "three.mp3"};
        // Both the stream and the three files can be prepared, since the player plays the stream
        // first and a file later.
        for (String file : new String[] {streamUrl, files[0], files[1], files[2]})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int stations = 0;
        for (ActivityInfo info : activities) {
            if (!info.name.matches(".*\\.Radio\\d+"))
                continue;
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // The title is the activity's manifest label, which is the text the home screen lists.
            String title = app.getString(info.labelRes);
            Method setPlaylist = null;
            for (Method method : Class.forName(info.name + "_PlaylistManager").getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers()) && parameters.length == 1
                        && parameters[0] == Playlist.class && method.getReturnType() == void.class)
                    setPlaylist = method;
            }
            setPlaylist.setAccessible(true);

            ActivityController<? extends Activity> first = openFromHome(type, title);
            Activity station = first.get();
            RecyclerView recycler = (RecyclerView)station.findViewById(R.id.recycler);
            assertTrue(title + " lists its tracks", recycler.getAdapter().getItemCount() > 0);
            // Delivers the play request from the screen's launch; the asserts then check that it
            // was the stream.
            playStarted();
            assertTrue(title + " plays on opening", audioService.isPlaying());
            assertEquals(title, streamUrl, audioService.getCurrentItem().uri);
            // The modes are chosen before the playlist is handed over, and the handed playlist
            // must then take them.
            shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
            Playlist handed = new Playlist.PlaylistExpander(station)
                    .expand(files, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                            new String[] {"remote", "remote", "remote"})
                    .build();
            setPlaylist.invoke(null, handed);
            LocalBroadcastManager.getInstance(station).sendBroadcast(new Intent("com.dalroren.radio.al.alam."
                    + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            idle();
            assertEquals(title, Playlist.ShuffleMode.SHUFFLE, handed.shuffleMode);
            assertEquals(title, Playlist.RepeatMode.ALL_TRACKS, handed.repeatMode);
            // Row 1 is the second track, "Two".
            recycler.getChildAt(1).performClick();
            playStarted();
            assertEquals(title, files[1], audioService.getCurrentItem().uri);
            first.pause().stop().destroy();
            screens.remove(first);

            // A fresh launch from home; its auto-play request is delivered by playStarted and must
            // not replace the track that is playing.
            station = openFromHome(type, title).get();
            playStarted();
            assertTrue(title, audioService.isPlaying());
            // The service must still hold the very object that was handed over, not a rebuilt
            // copy.
            assertSame(title, handed, audioService.getPlaylist());
            assertEquals(title, 3, ((RecyclerView)station.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals(title, files[1], audioService.getCurrentItem().uri);
            assertEquals(title, "Two", ((TextView)station.findViewById(R.id.track_title)).getText().toString());
            // The modes are stored in shared preferences, so resetting them and stopping playback
            // keeps them from carrying over to the next station in the loop.
            shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(station).clickMenuItem(R.id.repeat_mode_off);
            station.findViewById(R.id.stop).performClick();
            playStarted();
            setPlaylist.invoke(null, (Playlist)null);
            stations++;
        }
        // The loop must have reached 120 station screens; a manifest with any other number fails
        // here.
        assertEquals(120, stations);
    }

    @Test
    public void aScreenOutOfSightLeavesItsTimeAloneUntilItIsBack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            if (!info.name.matches(".*\\.Radio\\d+"))
                continue;
            String title = app.getString(info.labelRes);
            ActivityController<? extends Activity> screen =
                    openFromHome(Class.forName(info.name).asSubclass(Activity.class), title);
            playStarted();
            TextView time = (TextView)screen.get().findViewById(R.id.time_current);
            // Playing, the time moves each second.
            screen.pause().stop();
            String shown = textIn(1000, time);
            assertEquals(title + " out of sight", shown, textIn(2000, time));
            screen.restart().start().resume();
            // The left call runs first and each call moves the clock 1000 ms, so the texts differ
            // only if the time is updated once a second again.
            assertTrue(title + " back in sight", !textIn(1000, time).equals(textIn(1000, time)));
            // Paused, it blinks each half second.
            screen.get().findViewById(R.id.pause).performClick();
            playStarted();
            // Two reads half a second apart differ if the time is blinking; the result is kept so
            // the same behaviour can be required after the screen returns.
            boolean blinks = visibilityIn(500, time) != visibilityIn(500, time);
            screen.pause().stop();
            // A delay of 0 reads the visibility without moving the clock.
            int visibility = visibilityIn(0, time);
            assertEquals(title + " out of sight", visibility, visibilityIn(500, time));
            assertEquals(title + " out of sight", visibility, visibilityIn(500, time));
            screen.restart().start().resume();
            assertEquals(title + " back in sight", blinks, visibilityIn(500, time) != visibilityIn(500, time));
            // The player is stopped, so the next station opens with nothing playing.
            screen.get().findViewById(R.id.stop).performClick();
            playStarted();
            screen.pause().stop().destroy();
            screens.remove(screen);
        }
    }

    /** The view's text after the main thread has run for the given time. */
    private static String textIn(long millis, TextView view) {
        // The looper's clock is moved forward, so timed posts due within the span run before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return view.getText().toString();
    }

    private static int visibilityIn(long millis, TextView view) {
        // Same as textIn, but it reads visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return view.getVisibility();
    }

    private Radio264104 openFromHome(String title) {
        // A shortcut for the station most tests use.
        return openFromHome(Radio264104.class, title).get();
    }

    /** Opens the screen by tapping its title on the home screen. */
    private <T extends Activity> ActivityController<T> openFromHome(Class<T> screen, String title) {
        // The home screen goes through open too, so it is closed in tearDown.
        Activity home = open(HomeActivity.class, null).get();
        // The list is the first child of the content view.
        ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        // Keeps the last matching position; it stays -1 if the title is missing, and the assert
        // below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString()))
                position = i;
        }
        assertTrue(title + " is listed", position >= 0);
        // The position is also passed as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric only records the intent; the screen is then built from it, so it sees the
        // same extras a tap on a device would send.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        return open(screen, intent);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Runs the main-thread work the launch posted before the caller looks at the screen.
        idle();
        return controller;
    }

    /** Asks for the row's track info and waits for the dialog. */
    private static Dialog showTrackInfo(Radio264148 station, View row) throws InterruptedException {
        chooseFromContextMenu(row, RuntimeEnvironment.getApplication().getString(R.string.audio_context_menu_track_info));
        // The lookup runs in the background and opens the dialog when it is done.
        for (int waited = 0; !station.showingTrackInfo && waited < 10000; waited += 10) {
            Thread.sleep(10);
            idle();
        }
        // Returns the latest dialog even if the wait ran out, so the caller's asserts show what
        // was open.
        return ShadowDialog.getLatestDialog();
    }

    /** Hands AudioService what the screens asked of it, as the device does, and lets it play. */
    private void playStarted() {
        // Drains every recorded start; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, AudioService.class).equals(intent.getComponent()))
                audioService.onStartCommand(intent, 0, 1);
        }
        // The 200 ms covers the 100 ms preparation delay registered for each playable address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Long-presses the row and picks the context menu's entry with the given title. */
    private static void chooseFromContextMenu(View row, String title) {
        // Fails unless the row handles the long press, which opens the context menu as a dialog.
        assertTrue(row.performLongClick());
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        ListAdapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The menu's entries are MenuItem objects, matched by their shown title.
            if (title.equals(((MenuItem)entries.getItem(i)).getTitle().toString())) {
                // No view is passed; the menu acts on the position alone.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no entry has the title, which names the missing entry.
        throw new AssertionError("no " + title + " in the context menu");
    }

    private static String rowTitle(View row) {
        return ((TextView)row.findViewById(R.id.audio_row_title)).getText().toString();
    }

    /**
     * Serves the station's stream address like a Shoutcast server: the stream answers with ICY
     * headers, /7.html with the status line.
     */
    private void serveStream(final String statusLine) throws Exception {
        // The host and port are taken from the configured stream address, which the screen itself
        // uses.
        Uri address = Uri.parse(streamUrl);
        // The address is fixed by the setting: wait a while if another run on this machine has it.
        for (int tries = 0; server == null; tries++) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            } catch (BindException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        // HttpServer hands each request to the context with the longest matching path, so this
        // covers every path except /7.html.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The ICY name header makes the response look like a Shoutcast stream.
                exchange.getResponseHeaders().add("icy-name", "Radio 264104");
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // 1024 zero bytes stand as the stream body.
                respond(exchange, new byte[1024]);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The status line is wrapped in a bare HTML page.
                respond(exchange, ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8"));
            }
        });
        // Requests are answered on the server's own thread, so the screen's background lookup gets
        // an answer while the test thread sleeps between polls.
        server.start();
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // The status is sent with the exact body length, so the client knows where the response
        // ends.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the stream completes the exchange.
        out.close();
    }

    private static void idle() {
        // Runs all main-thread work that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
