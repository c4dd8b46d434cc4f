package com.midatec.djsalahapamp3;

/**
 * Forwards ShoutcastInfoTask results for one item to the alternate player.
 */
final class AudioAltPlayerTrackInfoCallback implements ShoutcastInfoTask.TrackCallback {
	final Audio587370 owner;
	final AudioItem item;
	
	AudioAltPlayerTrackInfoCallback(final Audio587370 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final ShoutcastInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(final String url, final int status) {
		// Only a page that is no status page or an unreachable server records the url in
		// lastFailedUrl. Other statuses are ignored.
		if (status == ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_UNREACHABLE)
			owner.lastFailedUrl = url;
	}
}
