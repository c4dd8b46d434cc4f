package com.midatec.djsalahapamp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page (/7.html). A failure is reported to
 * onStatus with a negative code, and the callback then gets ShoutcastInfo.empty().
 */
class ShoutcastInfoTask extends InfoTask<String, ShoutcastInfo> {
   /** The server could not be reached */
   static final int ERROR_UNREACHABLE = -1;
   /** The server answered with an HTTP error */
   static final int ERROR_HTTP = -2;
   /** The server's answer is not a status page */
   static final int ERROR_NOT_A_STATUS_PAGE = -3;

   interface TrackCallback {
      void onTrackInfo(ShoutcastInfo info);

      void onStatus(String url, int status);
   }

   private final TrackCallback callback;
   private String url;
   private int status;

   ShoutcastInfoTask(final TrackCallback callback) {
      this.callback = callback;
   }

   /** The status page's address: the stream's scheme, host and port with the path /7.html. */
   static String statusUrl(final String streamUrl) throws IOException {
      final URL stream = new URL(streamUrl);
      return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
   }

   @Override
   protected ShoutcastInfo doInBackground(final String... params) {
      url = params[0];
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(statusUrl(url)).openConnection();
         // SHOUTcast servers hand the status page only to browsers
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            status = ERROR_HTTP;
            return null;
         }
         final InputStream in = connection.getInputStream();
         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try {
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0 && bytes.size() < 8192) {
               bytes.write(buffer, 0, n);
            }
         }
         finally {
            in.close();
         }
         final ShoutcastInfo info = ShoutcastInfo.parse(bytes.toString("UTF-8"));
         status = (info != null ? HttpURLConnection.HTTP_OK : ERROR_NOT_A_STATUS_PAGE);
         return info;
      }
      catch (final IOException e) {
         status = ERROR_UNREACHABLE;
         return null;
      }
      finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(final ShoutcastInfo info) {
      if (info == null) {
         callback.onStatus(url, status);
      }
      callback.onTrackInfo(info != null ? info : ShoutcastInfo.empty());
   }
}
