/*
 * Tests Playlist on its own. PlaylistExpander builds it from generated remote tracks, advance and
 * previous move through it under the repeat and shuffle modes, and PlaylistLoader writes it to a
 * private file and reads it back. Lookups by index, item and URI are checked at and beyond the
 * list's ends.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size remote tracks at loopback URLs with an empty descriptions array, which the
     * expander accepts even though it is shorter than files.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander("Radio264104", "Radio264104/list")
                .expand(files, titles, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheShuffleMode() {
        Playlist list = playlist(4);
        // A new playlist has no current track, and the first advance goes to index 0.
        assertEquals(-1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("past the last comes the first", 0, list.getCurrentIndex());
        list.previous();
        assertEquals("before the first comes the last", 3, list.getCurrentIndex());
        // With ONE_TRACK repeat, a MANUAL advance still moves on: from 3 it wraps to 0, as it
        // would without repeat.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual advance leaves a repeated track", 0, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        Set<Integer> played = new HashSet<Integer>();
        played.add(2);
        // Starting at 2, this makes 19 advances. The start plus three advances fill the first
        // pass, and each later group of four is another pass. At i = 4, 8, 12 and 16 the set must
        // hold all four tracks before it is cleared, and the check after the loop covers the fifth
        // pass.
        for (int i = 1; i < 4 * 5; i++) {
            if (i % 4 == 0) {
                assertEquals("every track plays once a pass", 4, played.size());
                played.clear();
            }
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(4, played.size());
        int now = list.getCurrentIndex();
        list.advance(Playlist.AdvanceReason.MANUAL);
        int next = list.getCurrentIndex();
        assertTrue("a new pass does not start with the track just played", now != next);
        // In shuffle, previous follows the play history rather than index - 1.
        list.previous();
        assertEquals("previous goes back to the track played before", now, list.getCurrentIndex());
    }

    @Test
    public void indexesOutsideThePlaylistHoldNoTrack() {
        Playlist list = playlist(2);
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        assertNull(list.getItem(2));
        assertNull(list.getUri(-1));
        // An index outside 0..size-1 leaves the playlist with no current track.
        list.setCurrentIndex(5);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertFalse(list.isCurrentIndex(-1));

        // The parcel round trip makes a separate object, so indexOf finds it by content. After its
        // title changes, only indexOfUri still finds it.
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel(list.getItem(1)));
        assertEquals(1, list.indexOf(copy));
        copy.title = "Other";
        assertEquals(-1, list.indexOf(copy));
        assertEquals(1, list.indexOfUri(copy.uri));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(copy, null));
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTimeAndState() throws IOException {
        Playlist list = playlist(3);
        list.title = "Station";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The loaded copy passes isSamePlaylist but not matches, so the two comparisons are not
        // interchangeable.
        assertTrue(loaded.isSamePlaylist(list));
        assertFalse(loaded.matches(list));
        assertEquals("Radio264104/list", loaded.folder);
        assertEquals("Station", loaded.title);
        assertNull(loaded.author);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(2).isSameAs(list.getItem(2)));
        // A remote track read back from the file still reports that it can be downloaded.
        assertTrue(loaded.getItem(2).isDownloadable());

        // Truncated JSON makes load throw IOException, marks the loader as failed, and leaves
        // getPlaylist returning null.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
            assertNull(broken.getPlaylist(context));
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already set to CANCELLED reads a valid file without throwing, yet returns no
        // playlist.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "saved.json");
        assertNull(cancelled.getPlaylist(context));
    }

    private static Parcel parcel(AudioItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        return parcel;
    }
}
