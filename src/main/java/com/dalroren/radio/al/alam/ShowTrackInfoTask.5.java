package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the title and description of the audio item.
 */
final class ShowTrackInfoTask implements Runnable
{
	// The holder
    final Radio265003 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio265003 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The display matches TrackDetailsCallback with no details, except that
        // clearReturnedFromTrackInfo runs before the fields are filled.
        radio.removeDialog(3);
        radio.hideInfoDetailView();
        radio.clearReturnedFromTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.initializeInfoDetailView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
