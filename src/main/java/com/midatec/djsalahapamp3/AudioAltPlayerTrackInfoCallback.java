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
		// Only statuses -3 and -1 record the url in lastFailedUrl. Other statuses are ignored.
		if (status == -3 || status == -1)
			owner.lastFailedUrl = url;
	}
}
