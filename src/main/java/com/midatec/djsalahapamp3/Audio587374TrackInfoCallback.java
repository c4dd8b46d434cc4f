package com.midatec.djsalahapamp3;

final class Audio587374TrackInfoCallback
        implements ShoutcastInfoTask.TrackCallback {

    final AudioItem item;
    final Audio587370 owner;

    Audio587374TrackInfoCallback(Audio587370 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        // Forwards the result together with the item captured when this callback was created.
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Only codes -3 and -1 record the url in lastFailedUrl on the owner. Every other code
     * is ignored.
     */
    @Override
    public final void onStatus(String url, int status) {
        switch (status) {
            default:
                break;

            case -3:
            case -1:
                this.owner.lastFailedUrl = url;
                break;
        }

    }

}
