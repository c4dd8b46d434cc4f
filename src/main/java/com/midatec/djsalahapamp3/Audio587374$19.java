package com.midatec.djsalahapamp3;

import android.widget.Toast;

final class Audio587374$19
        implements Runnable {

    final Audio587370 owner;

    Audio587374$19(Audio587370 audio587374) {
        this.owner = audio587374;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
