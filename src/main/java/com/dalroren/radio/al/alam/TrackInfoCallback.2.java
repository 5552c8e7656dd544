/*
 * Fills the track-info dialog when track info arrives for an item. Artist, album and year come
 * from the result, or are empty strings when it is null, while title and description always come
 * from the item and shoutcast is cleared. Unlike ShowTrackInfoRunnable, it applies the fields to
 * the views before prepareTrackInfoDialog, then sets showingTrackInfo and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback
implements TrackInfoListener
{
    final Radio264118 radio;
    final AudioItem item;

    TrackInfoCallback(final Radio264118 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);

        Radio264118.resetTrackInfoState(this.radio);

        this.radio.infoTitle = this.item.title;

        // A null result still opens the dialog, showing just the item's own title and description.
        if (trackInfo != null)
        {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        }
        else
        {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }

        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;

        Radio264118.applyInfoFieldsToViews(this.radio);

        this.radio.showingTrackInfo = true;

        Radio264118.prepareTrackInfoDialog(this.radio);

        this.radio.showDialog(2);
    }
}
