package com.midatec.djsalahapamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service in this process to its client. */
public class LocalBinder<S> extends Binder {
   public final WeakReference<S> serviceReference;

   public LocalBinder(final S service) {
      serviceReference = new WeakReference<S>(service);
   }
}
