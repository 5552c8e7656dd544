/*
 * Receives a track-info lookup result for one AudioItem and shows it in the activity: dialog 3 is
 * removed, loading stops, the activity's fields are filled, views refresh and dialog 2 opens.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Radio264147 activity;

    TrackInfoLoadedListener(Radio264147 radio264147, AudioItem audioitem)
    {
        activity = radio264147;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // a failure being reported.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
