/*
 * Shows the track-info dialog for one item with no lookup data. Only the item's title and
 * description are kept, and the radio's other track fields are emptied before the views are reset
 * and refreshed.
 */
package com.dalroren.radio.al.alam;

final class Radio264138$17 implements Runnable
{
    final Radio264138 radio;
    final AudioItem item;
    
    Radio264138$17(final Radio264138 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as a null lookup result.
        this.radio.removeDialog(3);
        this.radio.hideProgressDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoViews();
        // Dialog id 2 opens only after the fields and views hold the new values.
        this.radio.showDialog(2);
    }
}
