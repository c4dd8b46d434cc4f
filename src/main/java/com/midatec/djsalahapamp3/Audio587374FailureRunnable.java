/*
 * Removes the track info progress dialog and shows a long toast saying the track's info could not
 * be fetched.
 */
package com.midatec.djsalahapamp3;

import android.widget.Toast;

final class Audio587374FailureRunnable
        implements Runnable {

    final Audio587370 owner;

    Audio587374FailureRunnable(Audio587370 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio587370.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
