/*
 * On the owner's thread, removes the progress dialog, clears the memory cache, fills the owner's
 * track fields from the item with blank artist, album, year and Shoutcast text, then loads art and
 * shows the track info dialog.
 */
package com.midatec.djsalahapamp3;

final class AudioAltPlayerInfoRunnable implements Runnable {
	final Audio587370 owner;
	final AudioItem item;
	
	AudioAltPlayerInfoRunnable(final Audio587370 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio587370.DIALOG_GET_TRACK_INFO);
		owner.cleanMemCache();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.dismissProgressDialog();
		owner.showingTrackInfo = true;
		// As in the metadata callback, art loading runs once this item's fields are set.
		owner.loadArtInCacheForCurrentTrackInfo();
		owner.showDialog(Audio587370.DIALOG_TRACK_INFO);
	}
}
