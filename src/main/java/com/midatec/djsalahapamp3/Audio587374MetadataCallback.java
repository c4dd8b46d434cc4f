/*
 * Fills the owning screen's track-info fields from a track item and its looked-up metadata, then
 * swaps the progress dialog for the track-info dialog. Title and description always come from the
 * item; artist, album and year come from the metadata.
 */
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
     * The progress dialog is removed before the track info dialog is shown. Missing metadata leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(Audio587370.DIALOG_GET_TRACK_INFO);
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
        // Cleared on every call, so a value left by an earlier track never shows up in this
        // dialog.
        this.owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissProgressDialog();
        owner.showingTrackInfo = true;
        owner.loadArtInCacheForCurrentTrackInfo();
        owner.showDialog(Audio587370.DIALOG_TRACK_INFO);
    }

}
