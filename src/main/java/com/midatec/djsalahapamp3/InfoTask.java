package com.midatec.djsalahapamp3;

import android.os.AsyncTask;

/** A track info lookup run off the main thread; its result goes to the screen's callback. */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
