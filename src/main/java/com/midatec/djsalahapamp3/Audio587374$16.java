package com.midatec.djsalahapamp3;

final class Audio587374$16
        implements ShoutcastInfoTask.TrackCallback {

    final AudioItem item;
    final Audio587370 owner;

    Audio587374$16(Audio587370 audio587374, AudioItem audioitem) {
        this.owner = audio587374;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackinfo) {
        // Forwards the result together with the item captured when this callback was created.
        owner.showTrackInfo(item, trackinfo);
    }

    /**
     * Only codes -3 and -1 record the label string in lastFailedUrl on the owner. Every other code
     * is ignored.
     */
    @Override
    public final void onStatus(String labelString, int j) {
        switch (j) {
            default:
                break;

            case -3:
            case -1:
                this.owner.lastFailedUrl = labelString;
                break;
        }

    }

}
