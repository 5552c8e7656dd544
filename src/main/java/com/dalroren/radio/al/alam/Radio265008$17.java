package com.dalroren.radio.al.alam;

/**
 * {@link Runnable} which displays the track info dialog with only the title and description
 * of the {@link AudioItem}.
 */
final class Radio265008$17 implements Runnable {

    /**
     * Associated {@link Radio265008} instance.
     */
    final Radio265008 owner;

    final AudioItem item;

    Radio265008$17(Radio265008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dismisses the progress dialog and displays the track title and description
     * (see {@link AudioItem#description}).
     */
    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.clearTrackInformation();

        // ensure that the player screen is displayed
        owner.showPlayerScreen();

        // These are the same values as the listener uses when no track info is available: the
        // title and description come from the item, and the other fields are empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInformation();
        owner.showingTrackInfo = true;

        // Shown only after refreshTrackInformation, so the dialog displays the values set above.
        owner.showDialog(2);
    }
}
