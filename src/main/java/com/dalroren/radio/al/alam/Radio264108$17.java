/*
 * Shows track info for one item when only its title and description are known: closes dialog 3,
 * fills those two fields, blanks the others, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264108$17 implements Runnable {
	final Radio264108 outer;
	final AudioItem item;
    
    Radio264108$17(Radio264108 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

    @Override
    public final void run() {
        outer.removeDialog(3);

		outer.resetTrackInfo();

        // Only the title and description are known here
        outer.trackInfoTitle = this.item.title;
    	// These blanks match the null-result branch of Radio264108$16, so both paths leave the
    	// same empty fields.
    	outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = this.item.description;

		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoView();
		outer.showDialog(2);
    }
}
