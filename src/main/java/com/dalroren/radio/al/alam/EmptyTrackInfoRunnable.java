/*
 * Fills the activity's track info fields for an item that has no further metadata, taking title
 * and description from the item and leaving artist, album, year and shoutcast blank. It then stops
 * the indeterminate progress indicator, prepares the info, removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class EmptyTrackInfoRunnable implements Runnable {

	EmptyTrackInfoRunnable(Radio264222 activity, AudioItem audioitem)
    {
        activity_Radio264222 = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity_Radio264222.removeDialog(3);
        activity_Radio264222.resetTrackInfo();
        activity_Radio264222.setProgressBarIndeterminateVisibility(false);
        activity_Radio264222.trackInfoTitle = item.title;
        activity_Radio264222.trackInfoArtist = "";
        activity_Radio264222.trackInfoAlbum = "";
        activity_Radio264222.trackInfoYear = "";
        activity_Radio264222.trackInfoShoutcast = "";
        activity_Radio264222.trackInfoDescription = item.description;
        activity_Radio264222.prepareTrackInfo();
        activity_Radio264222.showingTrackInfo = true;
        activity_Radio264222.showDialog(2);
    }

    private final Radio264222 activity_Radio264222;
    private final AudioItem item;

}
