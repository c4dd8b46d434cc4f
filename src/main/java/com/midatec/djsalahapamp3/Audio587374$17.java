package com.midatec.djsalahapamp3;

final class Audio587374$17
        implements MetadataCallback {

    final Audio587370 owner;

    final AudioItem item;

    Audio587374$17(Audio587370 audio587374, AudioItem audioitem) {
        this.owner = audio587374;
        this.item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Missing metadata leaves artist, album and year
     * empty rather than null.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.cleanMemCache();
        owner.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            this.owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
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
