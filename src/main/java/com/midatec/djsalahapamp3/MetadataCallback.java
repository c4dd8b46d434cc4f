package com.midatec.djsalahapamp3;

/** Receives a track's metadata, or null when it has none. */
interface MetadataCallback {
   void onMetadata(TrackMetadata metadata);
}
