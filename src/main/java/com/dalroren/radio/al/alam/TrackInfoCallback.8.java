/*
 * Turns a track info result for one audio item into the activity's track info dialog. Title and
 * description always come from the item and artist, album and year from the result; then the info
 * is prepared, dialog 3 is removed and dialog 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener
{

	TrackInfoCallback(Radio264222 activity, AudioItem audioitem)
    {
        activity_Radio264222 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity_Radio264222.removeDialog(3);
        activity_Radio264222.resetTrackInfo();
        activity_Radio264222.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity_Radio264222.trackInfoArtist = trackinfo.artist;
            activity_Radio264222.trackInfoAlbum = trackinfo.album;
            activity_Radio264222.trackInfoYear = trackinfo.year;
        } else
        {
            activity_Radio264222.trackInfoArtist = "";
            activity_Radio264222.trackInfoAlbum = "";
            activity_Radio264222.trackInfoYear = "";
        }
        activity_Radio264222.trackInfoShoutcast = "";
        activity_Radio264222.trackInfoDescription = item.description;
        activity_Radio264222.prepareTrackInfo();
        activity_Radio264222.showingTrackInfo = true;
        activity_Radio264222.setProgressBarIndeterminateVisibility(false);
        activity_Radio264222.showDialog(2);
    }

    private final Radio264222 activity_Radio264222;
    private final AudioItem item;
}
