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
     * Only a page that is no status page or an unreachable server records the url in
     * lastFailedUrl on the owner. Every other status is ignored.
     */
    @Override
    public final void onStatus(String url, int status) {
        switch (status) {
            default:
                break;

            case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_UNREACHABLE:
                this.owner.lastFailedUrl = url;
                break;
        }

    }

}
