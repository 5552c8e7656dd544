package com.dalroren.radio.al.alam;

/**
 * Listener that shows the track info dialog once the track info for an {@link AudioItem}
 * has been retrieved.
 */
final class Radio265008$16 implements TrackInfoListener {

    /**
     * Associated {@link Radio265008} instance.
     */
    final Radio265008 owner;

    final AudioItem item;

    Radio265008$16(Radio265008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dismisses the progress dialog used for track info retrieval, fills the track info
     * fields of the {@code owner} and displays the track info dialog.
     *
     * @param trackInfo new track info or {@code null} if none available
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // The dialog is removed first, so it never stays open behind the track info dialog.
        owner.removeDialog(3);

        owner.clearTrackInformation();

        owner.trackInfoTitle = item.title;
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {
            // Empty strings rather than null, so the owner's fields are always set after this
            // callback.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here, with or without track info.
        owner.trackInfoShoutcast = "";

        // Description
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInformation();
        owner.showingTrackInfo = true;

        // ensure that the player screen is displayed
        owner.showPlayerScreen();

        // Shown last, after the fields are refreshed and the player screen is visible, so the
        // dialog shows the new values.
        owner.showDialog(2);
    }
}
