package com.midatec.djsalahapamp3;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast. Track fields and showingTrackInfo are left
 * untouched.
 */
final class AudioPlayerFailureRunnable implements Runnable {
	final Audio587370 owner;
	
	AudioPlayerFailureRunnable(final Audio587370 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio587370.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
	}
}
