package com.midatec.djsalahapamp3;

final class Audio587374$18
        implements Runnable {

    final Audio587374 owner;

    final AudioItem item;

    Audio587374$18(Audio587374 audio587374, AudioItem audioitem) {
        this.owner = audio587374;
        this.item = audioitem;
    }

    /**
     * Shows the same dialog as the metadata path with only title and description. Here access$5500
     * runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio587374.access$5300(owner);
        Audio587374.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio587374.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
