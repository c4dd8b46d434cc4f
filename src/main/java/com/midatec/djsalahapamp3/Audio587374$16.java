package com.midatec.djsalahapamp3;

final class Audio587374$16
        implements TrackInfoFetcher.TrackCallback {

    final AudioItem item;
    final Audio587374 owner;

    Audio587374$16(Audio587374 audio587374, AudioItem audioitem) {
        this.owner = audio587374;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Forwards the result together with the item captured when this callback was created.
        Audio587374.access$3300(owner, item, trackinfo);
    }

    /**
     * Only codes -3 and -1 record the label string in lastBadHtml on the owner. Every other code
     * is ignored.
     */
    @Override
    public final void onErrorPath(String labelString, int j) {
        switch (j) {
            default:
                break;

            case -3:
            case -1:
                this.owner.lastBadHtml = labelString;
                break;
        }

    }

}
