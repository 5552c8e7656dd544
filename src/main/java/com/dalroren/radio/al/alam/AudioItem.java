/*
 * Holds one playlist track: its address, its kind and its display texts, none of them null after
 * construction. TrackType.parse chooses the kind from a name or, failing that, from the address.
 * The is methods answer playback and download questions from the kind and address. isSameAs and
 * areSame compare every field, and the Parcelable methods write and read the fields in one fixed
 * order.
 */
package com.dalroren.radio.al.alam;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset path relative to the playlist folder, or an
 * http address), what kind of track it is, and the texts the screens show for it.
 * Parcelable, so a track can travel in an Intent or a saved Bundle.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a station's track_types array names ("asset", "remote", "stream").
     */
    public enum TrackType {
        /** A file packed in the app's assets, under the playlist folder. */
        ASSET,
        /** A whole file on a web server, which can be downloaded and cached. */
        REMOTE,
        /** A live stream on a web server: it has no end and is never downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track_types entry. An empty or unknown entry takes the kind its address
         * implies: an http address is a remote file, anything else an asset.
         */
        public static TrackType parse(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return isWebAddress(uri) ? REMOTE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Nulls become "" and a null type becomes ASSET, so the other methods can call length and
        // equals without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.ASSET;
        this.artist = "";
        this.album = "";
        this.year = "";
        this.genre = "";
    }

    /** An item that stands for no track: no address, no texts. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a whole file on a web server, the only kind that can be downloaded and cached. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && uri.length() > 0;
    }

    /** True when the track is fetched from the network, so its address means something to others. */
    public boolean isRemote() {
        // True for both REMOTE and STREAM with a non-empty address.
        return type != TrackType.ASSET && uri.length() > 0;
    }

    /** True when both items hold the same track with the same texts. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year) && TextUtils.equals(genre, other.genre);
    }

    /** {@link #isSameAs(AudioItem)} that takes nulls: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isWebAddress(String uri) {
        if (uri == null)
            return false;
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by its name, and createFromParcel turns it back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three strings are read as uri,
            // title and description, as they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            // Set after construction, because the constructor fills these fields with "".
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
