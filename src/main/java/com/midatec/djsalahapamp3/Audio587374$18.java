package com.midatec.djsalahapamp3;

final class Audio587374$18
        implements Runnable {

    final Audio587370 owner;

    final AudioItem item;

    Audio587374$18(Audio587370 audio587374, AudioItem audioitem) {
        this.owner = audio587374;
        this.item = audioitem;
    }

    /**
     * Shows the same dialog as the metadata path with only title and description. Here loadArtInCacheForCurrentTrackInfo
     * runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

}
