package com.midatec.djsalahapamp3;

/** A SHOUTcast server's status: whether the stream is up, its listeners, bitrate and song. */
final class ShoutcastInfo {
   private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

   final int currentListeners;
   final int online;
   final int peakListeners;
   final int maxListeners;
   final int uniqueListeners;
   final int bitrate;
   private final String songTitle;

   ShoutcastInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
      this.currentListeners = currentListeners;
      this.online = online;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /** The info that stands for none. */
   static ShoutcastInfo empty() {
      return EMPTY;
   }

   /** The song now playing, "" when the server names none. */
   String getDescription() {
      return songTitle;
   }

   /**
    * Parses the body of a /7.html page: "current,status,peak,max,unique,bitrate,song title"
    * inside its html; null when the text is not such a page.
    */
   static ShoutcastInfo parse(final String html) {
      final String body = html.replaceAll("<[^>]*>", "").trim();
      final String[] fields = body.split(",", 7);
      if (fields.length < 6) {
         return null;
      }
      try {
         final int[] numbers = new int[6];
         for (int i = 0; i < 6; i++) {
            numbers[i] = Integer.parseInt(fields[i].trim());
         }
         return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields.length > 6 ? fields[6].trim() : "");
      }
      catch (final NumberFormatException e) {
         return null;
      }
   }
}
