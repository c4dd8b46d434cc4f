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
	public final void onStatus(final String html, final int errorCode) {
		// Only codes -3 and -1 record the html in lastFailedUrl. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastFailedUrl = html;
	}
}
