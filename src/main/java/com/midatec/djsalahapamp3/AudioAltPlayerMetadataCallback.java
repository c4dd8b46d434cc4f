package com.midatec.djsalahapamp3;

final class AudioAltPlayerMetadataCallback implements MetadataCallback {
	final Audio587370 owner;
	final AudioItem item;
	
	AudioAltPlayerMetadataCallback(final Audio587370 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadataLocal) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.cleanMemCache();
		owner.trackInfoTitle = item.title;
		if (metadataLocal != null) {
			owner.trackInfoArtist = metadataLocal.artist;
			owner.trackInfoAlbum = metadataLocal.album;
			owner.trackInfoYear = metadataLocal.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// All track fields are set before showingTrackInfo and dialog 2, so the dialog sees this
		// item's values.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.dismissProgressDialog();
		owner.showingTrackInfo = true;
		owner.loadArtInCacheForCurrentTrackInfo();
		owner.showDialog(2);
	}
}
