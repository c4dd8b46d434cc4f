package com.midatec.djsalahapamp3;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/** A track's artist, album and year, as its file tags them. */
final class TrackMetadata {
   final String artist;
   final String album;
   final String year;

   TrackMetadata(final String artist, final String album, final String year) {
      this.artist = (artist != null ? artist : "");
      this.album = (album != null ? album : "");
      this.year = (year != null ? year : "");
   }

   /** Reads the tags of the retriever's source: null when it has none of the three. */
   static TrackMetadata read(final MediaMetadataRetriever retriever) {
      final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album) && TextUtils.isEmpty(year)) {
         return null;
      }
      return new TrackMetadata(artist, album, year);
   }
}
