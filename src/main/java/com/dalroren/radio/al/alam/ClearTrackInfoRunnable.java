/*
 * Runnable that swaps dialog 3 for dialog 2 on the given activity, showing the item's track info
 * with only its title and description kept.
 */
package com.dalroren.radio.al.alam;

final class ClearTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio264147 activity;

    ClearTrackInfoRunnable(Radio264147 radio264147, AudioItem audioitem)
    {
        activity = radio264147;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // left showing.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
