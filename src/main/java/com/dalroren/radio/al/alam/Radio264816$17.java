/*
 * Shows dialog 2 for an item whose track info is unavailable, using only its title and
 * description.
 */
package com.dalroren.radio.al.alam;

	/** Shows the track info dialog with only the {@link AudioItem}'s own title and description.
	 */
	final class Radio264816$17 implements Runnable {
		final Radio264816 radio;
		final AudioItem item;

		Radio264816$17(Radio264816 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);

			radio.releaseTrackInfoDialog();
			// Player controls update here before showingTrackInfo turns true, unlike the TrackInfo
			// listener, which updates them after.
			radio.updatePlayerControls();
			
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			
			radio.prepareTrackInfoDialog();
		
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	};
