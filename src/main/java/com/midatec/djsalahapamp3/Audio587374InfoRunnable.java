package com.midatec.djsalahapamp3;

final class Audio587374InfoRunnable
        implements Runnable {

    final Audio587370 owner;

    final AudioItem item;

    Audio587374InfoRunnable(Audio587370 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the same dialog as the metadata path with only title and description. Here loadArtInCacheForCurrentTrackInfo
     * runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio587370.DIALOG_GET_TRACK_INFO);
        owner.cleanMemCache();
        owner.loadArtInCacheForCurrentTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissProgressDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio587370.DIALOG_TRACK_INFO);
    }

}
