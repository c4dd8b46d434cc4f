package com.midatec.djsalahapamp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, each one new within the process. */
final class RequestIds {
   private static final AtomicInteger last = new AtomicInteger(1000);

   private RequestIds() {
   }

   static int next() {
      return last.incrementAndGet();
   }
}
