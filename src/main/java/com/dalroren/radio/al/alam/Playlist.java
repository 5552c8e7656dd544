/*
 * Keeps a station's tracks with a cursor on the current one, and moves the cursor either in list
 * order or through a dealt shuffled order. PlaylistExpander gathers the tracks from resource
 * arrays, fetching m3u and pls files over HTTP on a worker thread while another thread may cancel;
 * build() then copies them into a Playlist. PlaylistLoader writes a Playlist's fields and tracks,
 * with a save time, as JSON to a private file and reads them back. The shuffled order is never
 * saved, so a loaded playlist deals a new one on its first move.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with the track the player is on, its shuffle and repeat modes and a
 * little metadata. Playlists are built from a station's resource arrays by a
 * {@link PlaylistExpander}, which also expands m3u and pls playlists found there into their
 * tracks, and are saved to and loaded from a private file by a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Read only by advance and previous: SHUFFLE walks the dealt order, and SEQUENTIAL walks the
     * list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Kept and saved with the playlist; advance and previous never read it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on to another track. */
    public enum AdvanceReason {
        /** The listener asked for the next track. */
        MANUAL
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource {
        /** Built by the app from the station's resources. */
        AUTOMATIC
    }

    /** The playlist's identity: the name of the screen class that owns it. */
    public String id;
    /** The asset folder of the playlist's asset tracks, which are named relative to it. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String category;
    public String image;
    public String version;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the player was doing with the playlist when a screen last took it over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied from the list given to the constructor, so later changes to the caller's list don't
     * reach it; nothing in this class adds or removes tracks afterwards.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index: setCurrentIndex rejects anything else, and advance and previous
     * only produce indexes inside the list.
     */
    private int currentIndex = -1;
    /** The order a shuffled playlist plays in, and where in it the current track stands. */
    private int[] order;
    /**
     * -1 while no track of the current order has been played. Otherwise order[orderPosition] is
     * the current track for as long as keepOrder finds the order consistent.
     */
    private int orderPosition = -1;
    /** The order before the current one, so that previous can step back into it. */
    private int[] lastOrder;
    private final Random random = new Random();

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the track at index, or null when there is none. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the current track, -1 when no track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an index outside the playlist leaves no track chosen. */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks setCurrentIndex(5) or setCurrentIndex(-2) gives -1. The next
        // advance then starts at 0 in order, or at the start of a freshly dealt order when
        // shuffled.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is chosen and currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    /** The index of the first track that is the same as item, -1 when there is none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, not by address as indexOfUri does, so the two
            // lookups can give different answers.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The index of the first track at address uri, -1 when there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has no address.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track. In order, the track after the last is the first. Shuffled, the
     * playlist plays every track once in a random order, then deals a new order that does not
     * start with the track just played. A manual advance always moves on, whatever the repeat
     * mode: repeating one track, or stopping at the end, is the player's part when a track ends.
     */
    public void advance(AdvanceReason reason) {
        // An empty playlist does not move, and its current index stays -1.
        if (items.isEmpty())
            return;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Runs first so that a current track set from outside, through setCurrentIndex,
            // restarts the shuffled order at that track.
            keepOrder();
            int position = orderPosition + 1;
            // A finished round deals a new one. For example, order [2,0,1] at position 2 ends on
            // track 1; if the new deal is [1,2,0], the swap below turns it into [0,2,1].
            if (position >= order.length) {
                int last = currentIndex;
                lastOrder = order;
                order = deal(-1);
                // Stops a new round from starting with the track just played. A one-track playlist
                // can't avoid it and keeps replaying track 0.
                if (order.length > 1 && order[0] == last) {
                    order[0] = order[order.length - 1];
                    order[order.length - 1] = last;
                }
                position = 0;
            }
            orderPosition = position;
            currentIndex = order[position];
        } else {
            // Example with 3 tracks: -1 goes to 0, 1 goes to 2, and 2 wraps to 0.
            currentIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % items.size();
        }
    }

    /**
     * Moves back to the track before the current one: the one played before it when shuffled,
     * the one above it in order. Before the first comes the last (of the shuffled order).
     */
    public void previous() {
        if (items.isEmpty())
            return;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            keepOrder();
            // At the start of an order, steps back into the previous round, as long as the track
            // count has not changed since that round was dealt.
            if (orderPosition <= 0 && lastOrder != null && lastOrder.length == order.length) {
                order = lastOrder;
                // Set one past the end so that the decrement below lands on the previous round's
                // last entry.
                orderPosition = order.length;
            }
            // Only one round back is kept, so a second step back past the start wraps within the
            // current order.
            lastOrder = null;
            // From position 0 or -1 with no earlier round to return to, this wraps to the last
            // entry of the current order.
            orderPosition = orderPosition <= 0 ? order.length - 1 : orderPosition - 1;
            currentIndex = order[orderPosition];
        } else {
            // Example with 3 tracks: 0 or -1 goes to 2, and 2 goes to 1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Deals a new shuffled order when there is none yet, or when the current track left it. */
    private void keepOrder() {
        // The order is kept only if it covers every track and still points at the current track;
        // before anything is played, it is kept only while no track is chosen.
        boolean inOrder = order != null && order.length == items.size()
                && (orderPosition < 0 ? currentIndex < 0 : order[orderPosition] == currentIndex);
        if (!inOrder) {
            lastOrder = null;
            order = deal(currentIndex);
            // The current track heads the new order at position 0. With no track chosen, the
            // position is -1, so the next advance plays order[0].
            orderPosition = currentIndex < 0 ? -1 : 0;
        }
    }

    /** A random order of all the tracks, starting with first when it is a track. */
    private int[] deal(int first) {
        // first is left out here and put back at the front after the shuffle, so it is never
        // shuffled away from position 0.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != first)
                rest.add(i);
        }
        Collections.shuffle(rest, random);
        // When first is -1 it matches no index, so all tracks are shuffled and none is moved to
        // the front.
        if (isValidIndex(first))
            rest.add(0, first);
        int[] dealt = new int[rest.size()];
        for (int i = 0; i < dealt.length; i++)
            dealt[i] = rest.get(i);
        return dealt;
    }

    /** True when other is this very playlist object. */
    public boolean matches(Object other) {
        // Identity only; isSamePlaylist is the check that survives a reload.
        return other == this;
    }

    /**
     * True when other is the same playlist, perhaps in another version: a playlist keeps its id
     * when it is expanded, saved and loaded again.
     */
    public boolean isSamePlaylist(Object other) {
        // A playlist whose id is null matches nothing, not even itself.
        return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
    }

    /** Makes sure the class is ready before playlists are compared; loading the class does it. */
    public static void prepare() {
    }

    /**
     * True when the station's tracks hold a playlist to expand: a track that is not an asset
     * and whose address names an m3u or pls file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A missing type is passed as null, so AudioItem.TrackType.parse decides from the
            // address alone, just as add does.
            String type = i < types.length ? types[i] : null;
            if (AudioItem.TrackType.parse(type, files[i]) != AudioItem.TrackType.ASSET
                    && isPlaylistAddress(files[i]))
                return true;
        }
        return false;
    }

    static boolean isPlaylistAddress(String uri) {
        // Drops any query or fragment first. For example, " List.M3U?id=7#a" becomes "list.m3u",
        // which matches.
        String path = uri.trim().toLowerCase(Locale.US);
        int end = path.length();
        for (char mark : new char[] {'?', '#'}) {
            int at = path.indexOf(mark);
            if (at >= 0 && at < end)
                end = at;
        }
        path = path.substring(0, end);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Builds a playlist from a station's tracks: four parallel arrays of addresses, titles,
     * descriptions and track types. {@link #expand} also fetches each m3u or pls playlist among
     * the tracks over HTTP and puts its tracks in its place; it runs on a worker thread and can
     * be cancelled from another.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first add call, RUNNING during one, and FINISHED between calls.
         * CANCELLED and FAILED are final: begin refuses to leave them, and build returns null.
         */
        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Applied separately to connecting and to each read, so a slow server can take longer than
         * 15 seconds in total.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        /** The folder the built playlist's asset tracks are in. */
        public String path;
        public String title;
        public String description;
        public String author;
        public String category;
        public String image;
        public String version;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so the worker's loops see a cancel from another thread without taking the lock.
         */
        private volatile State state = State.PENDING;
        /**
         * The fetch under way, published so cancel can disconnect it from another thread; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        /** An expander for the playlist of the screen context. */
        public PlaylistExpander(Context context) {
            // The id is the screen's class name, which is the playlist id described on
            // Playlist.id.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Adds the tracks named by the four string arrays, as they are, without expanding any. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // Passes expand as false, so m3u and pls addresses are kept as plain tracks.
            add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Adds the tracks, each m3u or pls playlist among them replaced by the tracks it lists.
         * Those take the playlist track's type and description, and their own titles where the
         * playlist gives them. A playlist that can't be fetched or lists no track fails the
         * expansion, and {@link #build()} then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            if (!begin())
                return;
            try {
                // The loop re-reads the state on every track, so a cancel stops it between tracks
                // even when no fetch is running.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    // A track with no matching title or description gets an empty string. A type
                    // is looked up only when the types array reaches that index.
                    String file = files[i].trim();
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, file);
                    if (expand && type != AudioItem.TrackType.ASSET && isPlaylistAddress(file)) {
                        List<AudioItem> listed = fetch(file, title, description, type);
                        // A fetch cut off by a cancel may return a partial list; it is dropped
                        // here rather than added.
                        if (state == State.RUNNING)
                            items.addAll(listed);
                    } else {
                        items.add(new AudioItem(file, title, description, type));
                    }
                }
            } catch (IOException ex) {
                // The catch runs before the finally block, so FAILED is set first and the
                // end(FINISHED) that follows leaves it alone.
                end(State.FAILED);
            } finally {
                end(State.FINISHED);
            }
        }

        /** Starts adding tracks, unless the expansion was cancelled or has failed. */
        private synchronized boolean begin() {
            // FINISHED is allowed here, so a later fromResources or expand call appends to the
            // tracks already gathered.
            if (state == State.CANCELLED || state == State.FAILED)
                return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void end(State end) {
            // Changes the state only from RUNNING, so a CANCELLED set by another thread, or a
            // FAILED set just before, is never overwritten.
            if (state == State.RUNNING)
                state = end;
        }

        /** Fetches the playlist at address and reads its tracks. */
        private List<AudioItem> fetch(String address, String title, String description,
                AudioItem.TrackType type) throws IOException {
            URL url = new URL(address);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before the state check below, so a cancel can always reach this
            // connection: either the check sees the cancel, or cancel finds the connection and
            // disconnects it.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                if (state != State.RUNNING)
                    return Collections.emptyList();
                // getResponseCode performs the request. Any status of 400 or above fails the whole
                // expansion through the IOException.
                if (http.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                // The base of relative entries is the address the server finally answered from.
                url = http.getURL();
                List<String> lines = new ArrayList<String>();
                // Decodes as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                try {
                    // Lines are trimmed here, so the parsers below never see leading or trailing
                    // spaces.
                    for (String line = reader.readLine(); line != null && state == State.RUNNING; line = reader.readLine())
                        lines.add(line.trim());
                } finally {
                    reader.close();
                }
                List<AudioItem> listed = isPls(address, lines)
                        ? readPls(url, lines, title, description, type)
                        : readM3u(url, lines, title, description, type);
                // An empty result fails the expansion only while it is still running. After a
                // cancel, the empty list is simply returned and then dropped by add.
                if (listed.isEmpty() && state == State.RUNNING)
                    throw new IOException("No tracks in " + address);
                return listed;
            } finally {
                // Cleared before disconnecting, so a later cancel never touches a connection that
                // is already finished.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * The first non-blank line decides the format. Only when every line is blank does the
         * address decide, for example "x.pls?id=1", which contains ".pls".
         */
        private static boolean isPls(String address, List<String> lines) {
            for (String line : lines) {
                if (line.length() > 0)
                    return line.equalsIgnoreCase("[playlist]");
            }
            return address.toLowerCase(Locale.US).contains(".pls");
        }

        /** m3u: one address a line; "#EXTINF:length,title" names the line after it; other # lines are comments. */
        private static List<AudioItem> readM3u(URL base, List<String> lines, String title, String description,
                AudioItem.TrackType type) throws IOException {
            List<AudioItem> listed = new ArrayList<AudioItem>();
            String name = null;
            for (String line : lines) {
                // Case-insensitive match on the 8 characters of the prefix.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Morning Show" gives "Morning Show". A line without a comma
                    // clears the name.
                    name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries such as "a/b.mp3" are resolved against base. A malformed
                    // entry throws MalformedURLException, an IOException that fails the expansion.
                    // Without an EXTINF name, the track takes the title of the playlist track.
                    listed.add(new AudioItem(new URL(base, line).toString(),
                            TextUtils.isEmpty(name) ? title : name, description, type));
                    // An EXTINF name applies to the next address only.
                    name = null;
                }
            }
            return listed;
        }

        /** pls: "FileN=address" entries, with "TitleN=title" naming them. */
        private static List<AudioItem> readPls(URL base, List<String> lines, String title, String description,
                AudioItem.TrackType type) throws IOException {
            List<String> keys = new ArrayList<String>();
            List<String> addresses = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0)
                    continue;
                // Keys are lowercased, so "File1" and "file1" are the same entry. Lines without
                // '=', such as "[playlist]", were skipped above.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                // Matches keys such as "file1"; a bare "file" key is skipped. The part after the
                // prefix is the entry's number.
                if (key.startsWith("file") && key.length() > 4) {
                    keys.add(key.substring(4));
                    addresses.add(value);
                } else if (key.startsWith("title") && key.length() > 5) {
                    // Stored as number=title. For example, "Title2=Intro" becomes "2=Intro" and
                    // later names the entry from "File2".
                    titles.add(key.substring(5) + "=" + value);
                }
            }
            List<AudioItem> listed = new ArrayList<AudioItem>();
            for (int i = 0; i < addresses.size(); i++) {
                String name = title;
                for (String entry : titles) {
                    // The last matching TitleN line wins. An empty title is ignored, so the track
                    // keeps the playlist track's title.
                    if (entry.startsWith(keys.get(i) + "=") && entry.length() > keys.get(i).length() + 1)
                        name = entry.substring(keys.get(i).length() + 1);
                }
                // Entries keep the order of their FileN lines in the file, not the order of their
                // numbers.
                listed.add(new AudioItem(new URL(base, addresses.get(i)).toString(), name, description, type));
            }
            return listed;
        }

        /** The playlist built so far; null when the expansion was cancelled or failed. */
        public Playlist build() {
            // Gives whatever has been gathered so far; it can be called while another add is still
            // running.
            if (state == State.CANCELLED || state == State.FAILED)
                return null;
            // The Playlist constructor copies the gathered tracks, so later adds don't change a
            // playlist already built.
            Playlist playlist = new Playlist(id, path, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.version = version;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /** Stops the expansion, from any thread; a fetch under way is cut off. */
        public void cancel() {
            synchronized (this) {
                // Locked so that a begin or end running at the same moment can't overwrite
                // CANCELLED.
                state = State.CANCELLED;
            }
            // Read once into a local variable, because fetch may null the field between the test
            // and the call. Disconnecting makes a blocked read in fetch throw, ending the worker's
            // expansion.
            HttpURLConnection http = connection;
            if (http != null)
                http.disconnect();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a file in the app's private files and loads one back, with the time it
     * was saved, so that its owner can tell whether it is too old. Another thread may cancel a
     * load by setting {@link #state} to {@link LoaderState#CANCELLED}.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the read loop without a lock.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in filename. A missing file throws FileNotFoundException, one
         * that can't be read or isn't a saved playlist another IOException. A cancelled load
         * stops without a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader loads only once: any state other than PENDING, including a finished save,
            // makes this a no-op.
            if (state != LoaderState.PENDING)
                return;
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The state is checked after each 8 KiB block, so a cancel stops reading part
                    // way through the file.
                    for (int n = in.read(buffer); n >= 0 && state == LoaderState.RUNNING; n = in.read(buffer))
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A cancelled read returns with no playlist and no exception, and leaves the state
                // CANCELLED.
                if (state != LoaderState.RUNNING)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // The timestamp is required: a file without one throws JSONException here, before
                // the playlist field is changed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that lands during parsing keeps CANCELLED even though playlist is
                // already set; getPlaylist then hides it.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, ex);
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        /** The loaded playlist, or the one given to save; null when none was loaded. */
        public Playlist getPlaylist(Context context) {
            // After a cancel this gives null, even if a playlist was read or was given to save.
            return state == LoaderState.CANCELLED ? null : playlist;
        }

        /** Writes the playlist to filename, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            // Runs from any state, even after a finished load, and leaves FINISHED or FAILED
            // behind.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = toJson(playlist);
                // Stamped only after toJson succeeds, so a playlist that can't be written keeps
                // the earlier timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any file already saved under this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist can't be written: " + filename, ex);
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // With org.json, putting a null value removes the key, so null fields are simply
            // absent from the file; text() reads them back as null.
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("image", playlist.image);
            json.put("version", playlist.version);
            if (playlist.source != null)
                json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // The current index is saved, but the shuffled order and its position are not.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("genre", item.genre);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                // optString gives an empty string for an absent key, so an artist, album, year or
                // genre saved as null loads back as "".
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                item.genre = entry.optString("genre");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "folder"), items);
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.image = text(json, "image");
            playlist.version = text(json, "version");
            String source = text(json, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // An index outside the loaded tracks becomes -1, as does a file with no index.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String name) throws JSONException {
            // isNull is true both for an absent key and for JSON null, so either case gives null
            // here rather than the empty string optString would.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
