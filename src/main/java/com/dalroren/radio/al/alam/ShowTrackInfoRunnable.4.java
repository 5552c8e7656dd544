/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast fields cleared. It removes dialog 3, resets and prepares the info
 * state, copies the fields into the views and then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable
implements Runnable
{
    final Radio264118 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio264118 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        Radio264118.resetTrackInfoState(this.radio);
        Radio264118.prepareTrackInfoDialog(this.radio);

        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;

        Radio264118.applyInfoFieldsToViews(this.radio);

        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}
