/*
 * Tests the track info dialog opened from a row's context menu. For shipped files it shows title,
 * tag and description fields. For live streams it shows the status the stream's server reports
 * through ShoutcastInfoTask and ShoutcastInfo. Each test launches a fresh screen through the Host
 * and may start a local HTTP server, which the @After method stops. The lower-level tests call
 * ShoutcastInfo.parse and the task directly and check the negative status codes the task reports
 * for each kind of failure.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   /** The screen's id of its track info dialog */
   private static final int DIALOG_TRACK_INFO = 2;

   private final Host host = new Host();
   private final ActivityController<Audio587370> controller = LauncherTest.launch(host);
   private final Audio587370 activity = controller.get();
   /**
    * Counts the requests the status page receives, so a test can prove that a lookup was never
    * made.
    */
   private final AtomicInteger requests = new AtomicInteger();
   private HttpServer server;

   @After
   public void stopServer() {
      if (server != null) {
         server.stop(0);
      }
   }

   /** Serves a page at /7.html on a port, counting the requests. */
   private void serve(final int port, final int code, final String page) throws IOException {
      // Port 0 lets the system choose a free port. A fixed port is passed only where a url was
      // built before the server existed.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/7.html", exchange -> {
         requests.incrementAndGet();
         final byte[] body = page.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(code, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }

   private static int freePort() throws IOException {
      // The socket is closed on return, so the port is free but not reserved: nothing listens on
      // it until serve binds it.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /** The screen's list holds a live stream at this url, as its manager loads it from the file. */
   private void listWithStream(final String url) throws IOException {
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio587370/playlist_1026184_591227_587370", "Tones");
      builder.sourceClass = Audio587370.class.getName();
      // A single row typed "stream", so showing its info starts a status lookup against this url.
      final Playlist list = builder.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build();
      new Playlist.PlaylistStore(list).writePlaylist(host.app, "Audio587370_playlist.json");
      host.start(Audio587370_PlaylistManager.createLoadIntent(host.app, "Audio587370_playlist.json"));
      host.run();
   }

   /** Long-presses a row and picks "Track info" from its context menu. */
   private Dialog trackInfo(final int row) {
      LauncherTest.shownTitles(activity);
      final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
      MenuItem info = null;
      for (int i = 0; i < menu.size(); i++) {
         // If no item has this title, info stays null. When several match, the last one is used.
         if ("Track info".equals(String.valueOf(menu.getItem(i).getTitle()))) {
            info = menu.getItem(i);
         }
      }
      activity.onContextItemSelected(info);
      host.run();
      return ShadowDialog.getLatestDialog();
   }

   private static String text(final Dialog dialog, final int id) {
      final TextView view = dialog.findViewById(id);
      // Returns null for a view that is not visible, so assertNull below means that the field is
      // hidden.
      return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
   }

   @Test
   public void aShippedTrackShowsItsTitleTagsAndDescription() throws IOException {
      // The tags are attached to whatever host.asset returns for tone_b.ogg, the file behind row
      // 1.
      ShadowMediaMetadataRetriever.addMetadata(host.asset("audio/tone_b.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Midatec Tones");
      ShadowMediaMetadataRetriever.addMetadata(host.asset("audio/tone_b.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
      ShadowMediaMetadataRetriever.addMetadata(host.asset("audio/tone_b.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
      final Dialog dialog = trackInfo(1);
      assertTrue(dialog.isShowing());
      assertEquals("Evening Tone", text(dialog, R.id.title_text));
      assertEquals("Midatec Tones", text(dialog, R.id.artist_text));
      assertEquals("Test Tones", text(dialog, R.id.album_text));
      assertEquals("2026", text(dialog, R.id.year_text));
      assertEquals("A sine tone at 523 Hz", text(dialog, R.id.description_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

      // Android shows a managed dialog again in the recreated screen; Robolectric does not, so the test plays that part
      controller.recreate();
      // DIALOG_TRACK_INFO is shown again by hand, and the check that follows shows the recreated
      // screen still has the chosen track's tags.
      controller.get().showDialog(DIALOG_TRACK_INFO);
      final Dialog again = shadowOf(controller.get()).getDialogById(DIALOG_TRACK_INFO);
      assertTrue(again.isShowing());
      assertEquals("Midatec Tones", text(again, R.id.artist_text));
   }

   @Test
   public void aLiveStreamShowsItsServersStatus() throws IOException {
      // Following the field order checked in the parse test, the body reads as 12 current
      // listeners, online 1, 40 peak, 100 max, 9 unique, 128 kbps, and the song "Live Song".
      serve(0, 200, "<html><body>12,1,40,100,9,128,Live Song</body></html>");
      listWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
      final Dialog dialog = trackInfo(0);
      // When the server gives a song, the title field shows the track title, a blank line, then
      // the song.
      assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Live Song", text(dialog, R.id.title_text));
      final String nl = System.lineSeparator();
      assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
      assertNull(text(dialog, R.id.artist_text));
   }

   @Test
   public void aStreamWhoseServerIsDownShowsItsTitleAloneAndIsNotAskedAgain() throws IOException {
      final int port = freePort();
      final String url = "http://127.0.0.1:" + port + "/stream";
      listWithStream(url);
      Dialog dialog = trackInfo(0);
      assertEquals("Radio", text(dialog, R.id.title_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      // A failed lookup records its url on the screen.
      assertEquals(url, activity.lastFailedUrl);

      dialog.dismiss();
      // The server now answers on the same port. The request count of 0 below shows that the
      // second dialog skipped the lookup for the url recorded as failed.
      serve(port, 200, "<html><body>1,1,1,1,1,64,Song</body></html>");
      dialog = trackInfo(0);
      assertTrue(dialog.isShowing());
      assertEquals("Radio", text(dialog, R.id.title_text));
      assertEquals(0, requests.get());
   }

   @Test
   public void withNoTrackChosenTheLookupToastsItsFailure() {
      activity.showDialog(3);
      host.run();
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
   }

   /** Runs a status lookup and gives the status reported, or 200 with the info. */
   private List<Object> lookup(final String url) {
      final List<Object> results = new ArrayList<Object>();
      // The callback adds either the info it is given or a status code, in the order they come, so
      // a caller can check both a failure code and what follows it.
      new ShoutcastInfoTask(new ShoutcastInfoTask.TrackCallback() {
         @Override
         public void onTrackInfo(final ShoutcastInfo info) {
            results.add(info);
         }

         @Override
         public void onStatus(final String failed, final int status) {
            results.add(status);
         }
      }).execute(url);
      // Waits for the task to finish before the results are read.
      Host.idle();
      return results;
   }

   @Test
   public void statusPagesAreParsedAndFailuresReportTheirCodes() throws IOException {
      final ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\"><body>3,0,7,50,2,96,Artist - Song, Live</body></html>");
      assertEquals(3, info.currentListeners);
      assertEquals(0, info.online);
      assertEquals(7, info.peakListeners);
      assertEquals(50, info.maxListeners);
      assertEquals(2, info.uniqueListeners);
      assertEquals(96, info.bitrate);
      // Everything after the sixth comma is kept as the description, including its own commas.
      assertEquals("Artist - Song, Live", info.getDescription());
      assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
      // A non-numeric field in the numeric part makes parse return null.
      assertNull(ShoutcastInfo.parse("1,2,x,4,5,6,Song"));
      // The status page replaces the stream's path, and its trailing ";", with /7.html on the same
      // host and port.
      assertEquals("http://radio.example:8000/7.html", ShoutcastInfoTask.statusUrl("http://radio.example:8000/stream;"));

      final List<Object> unreachable = lookup("http://127.0.0.1:" + freePort() + "/");
      // An unreachable server reports -1, then hands over the shared empty info, which the
      // identity check compares by reference.
      assertEquals(-1, unreachable.get(0));
      assertTrue(unreachable.get(1) == ShoutcastInfo.empty());

      serve(0, 200, "<html><body>Welcome</body></html>");
      // A page that answers 200 but cannot be parsed reports -3, while a 404 reports -2.
      assertEquals(-3, lookup("http://127.0.0.1:" + server.getAddress().getPort() + "/").get(0));
      server.stop(0);
      serve(0, 404, "missing");
      assertEquals(-2, lookup("http://127.0.0.1:" + server.getAddress().getPort() + "/").get(0));
   }
}
