package com.midatec.djsalahapamp3;

final class Audio587374MetadataCallback
        implements MetadataCallback {

    final Audio587370 owner;

    final AudioItem item;

    Audio587374MetadataCallback(Audio587370 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Missing metadata leaves artist, album and year
     * empty rather than null.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.cleanMemCache();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared for this path, with or without metadata.
        this.owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissProgressDialog();
        owner.showingTrackInfo = true;
        owner.loadArtInCacheForCurrentTrackInfo();
        owner.showDialog(2);
    }

}
