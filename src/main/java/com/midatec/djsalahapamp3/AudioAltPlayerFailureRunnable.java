package com.midatec.djsalahapamp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Track fields and showingTrackInfo are left untouched.
 */
final class AudioAltPlayerFailureRunnable implements Runnable {
	final Audio587370 owner;
	
	AudioAltPlayerFailureRunnable(final Audio587370 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
	}
}
