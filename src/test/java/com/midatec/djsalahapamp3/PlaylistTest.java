/*
 * Exercises the playlist side of the app through each playlist manager service and through the
 * Playlist model itself. The service tests follow one flow: they send LOAD, EXPAND, SAVE and
 * CANCEL intents through the shared Host, then compare the actions and STATUS extras of the
 * broadcasts that host.record collects, in order, with the expected ones. The model tests build a
 * list from the shipped resource arrays and step it through the repeat and shuffle modes. The
 * store tests check how PlaylistStore reports a missing file, a damaged file and a read with no
 * open file.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import com.midatec.djsalahapamp3.Playlist.AdvanceReason;
import com.midatec.djsalahapamp3.Playlist.RepeatMode;
import com.midatec.djsalahapamp3.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   /**
    * Key prefix shared by every extra the managers read and broadcast, such as EXTRA + "STATUS"
    * and EXTRA + "FILENAME".
    */
   private static final String EXTRA = "com.midatec.djsalahapamp3.PlaylistManager.extra.";
   /**
    * Each name serves both as the action prefix built by prefix() and as the stem of the manager
    * class that intent() loads. The cancel test also indexes its service array in this same order.
    */
   private static final String[] MANAGERS = { "Audio587370", "Audio587373", "Audio587374" };

   /**
    * A new Host is made for each test, because JUnit creates a fresh instance of the class for
    * every test method.
    */
   private final Host host = new Host();

   @Test
   public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsItBack() throws Exception {
      // Only the not-loaded and expanded broadcasts are recorded, so the assertion below also
      // proves that no other recorded action came between them on the first start.
      final List<Intent> received = host.record(prefix("Audio587370") + "broadcast.PLAYLIST_NOT_LOADED", prefix("Audio587370") + "broadcast.PLAYLIST_EXPANDED");
      final ActivityController<Audio587370> first = LauncherTest.launch(host);
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), Host.actions(received));
      assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
      assertEquals(LauncherTest.SHIPPED_TITLES, LauncherTest.shownTitles(first.get()));
      // Expansion writes the list to the app's private file area under this name; a later launch
      // loads it back from there.
      final File saved = host.app.getFileStreamPath("Audio587370_playlist.json");
      final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
      assertTrue(json.contains("Bonus Tone E"));
      // The first screen is torn down and pending work is run before the file is edited, so
      // nothing from the first launch can overwrite the edit.
      first.pause().stop().destroy();
      host.run();

      // Renaming the first track in the saved file makes the second launch tell a loaded list from
      // a fresh expansion: "Dawn Tone" can only come from the file.
      Files.write(saved.toPath(), json.replace("Morning Tone", "Dawn Tone").getBytes(StandardCharsets.UTF_8));
      final List<Intent> loaded = host.record(prefix("Audio587370") + "broadcast.PLAYLIST_LOADED");
      final Audio587370 second = LauncherTest.launch(host).get();
      assertEquals(1, loaded.size());
      assertEquals("Dawn Tone", LauncherTest.shownTitles(second).get(0));
   }

   @Test
   public void refreshExpandsAgainWithTheSpinnerInTheActionBar() {
      final Audio587370 activity = LauncherTest.launch(host).get();
      // Read by reflection, because the screen keeps the refresh item in a private field set while
      // the action bar is built.
      final MenuItem refresh = field(activity, "refreshItem");
      final List<Intent> expanded = host.record(prefix("Audio587370") + "broadcast.PLAYLIST_EXPANDED");

      // Choosing refresh expands the item's action view, the spinner, and keeps it expanded until
      // the expansion finishes during host.run below; after that it collapses.
      assertTrue(activity.onOptionsItemSelected(refresh));
      assertTrue(refresh.isActionViewExpanded());
      host.run();
      assertEquals(1, expanded.size());
      assertFalse(refresh.isActionViewExpanded());
      assertEquals(LauncherTest.SHIPPED_TITLES, LauncherTest.shownTitles(activity));
   }

   /** A field of the screen that the action bar set. */
   @SuppressWarnings("unchecked")
   static <T> T field(final Object owner, final String name) {
      try {
         final java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         // The cast is unchecked, so a wrong T fails only where the caller uses the value.
         return (T) field.get(owner);
      }
      catch (final ReflectiveOperationException e) {
         // A missing field or denied access becomes a test failure instead of a checked exception
         // each caller would have to declare.
         throw new AssertionError(e);
      }
   }

   private static String prefix(final String manager) {
      return "com.midatec.djsalahapamp3." + manager + ".PlaylistManager.";
   }

   private Intent intent(final String manager, final String action, final String filename) throws ClassNotFoundException {
      // An explicit intent: the target class is loaded by name, so each manager in MANAGERS is
      // reached without a direct reference. The action is built like prefix + "action.LOAD".
      final Intent intent = new Intent(prefix(manager) + "action." + action, null, host.app, Class.forName("com.midatec.djsalahapamp3." + manager + "_PlaylistManager"));
      intent.putExtra(EXTRA + "FILENAME", filename);
      return intent;
   }

   private Intent expand(final String manager, final String filename) throws ClassNotFoundException {
      final Intent intent = intent(manager, "EXPAND", filename);
      // All three managers are given the Audio587370 arrays, so each expansion yields the same
      // five shipped tracks.
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587370_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587370_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587370_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587370_track_types);
      return intent;
   }

   private static Playlist shippedList(final String id) {
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tones");
      // Uses the application from RuntimeEnvironment instead of a Host, so this static helper
      // needs no test instance.
      return builder.withResources(org.robolectric.RuntimeEnvironment.getApplication(), R.array.Audio587370_track_files, R.array.Audio587370_track_titles,
            R.array.Audio587370_track_descriptions, R.array.Audio587370_track_types).build();
   }

   @Test
   public void eachManagerLoadsExpandsAndSavesItsPlaylistFile() throws Exception {
      for (final String manager : MANAGERS) {
         final String b = prefix(manager) + "broadcast.";
         final List<Intent> received = host.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");

         // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND, while an
         // empty name gives ERROR with status ERROR_LOADING.
         host.start(intent(manager, "LOAD", manager + "_missing.json"));
         host.start(intent(manager, "LOAD", ""));
         Host.idle();
         assertEquals(manager, Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), Host.actions(received));
         assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
         assertEquals("ERROR_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));

         final Playlist base = new Playlist.PlaylistBuilder(manager + "/list", "Tones").build();
         new Playlist.PlaylistStore(base).writePlaylist(host.app, manager + ".json");
         // The sleep makes the file at least 20 ms old, which is past the 5 ms MAX_AGE_MILLISECS
         // given below, so the load is reported with status STALE.
         Thread.sleep(20);
         final Intent stale = intent(manager, "LOAD", manager + ".json");
         stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
         host.start(stale);
         Host.idle();
         assertEquals("STALE", received.get(2).getStringExtra(EXTRA + "STATUS"));

         // Cleared so that the next four broadcasts can be checked from index 0.
         received.clear();
         host.start(intent(manager, "LOAD", manager + ".json"));
         // An empty filename here expands the list already loaded. The following SAVE and LOAD
         // then write and reread that five-track result.
         host.start(expand(manager, ""));
         host.start(intent(manager, "SAVE", manager + ".json"));
         host.start(intent(manager, "LOAD", manager + ".json"));
         Host.idle();
         assertEquals(manager, Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(received));
         final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
         store.openFile(host.app, manager + ".json");
         final Playlist read = store.readPlaylist(host.app);
         // The base list written above was empty, so five items and a kept id show that the
         // expansion added the shipped tracks to the loaded list.
         assertEquals(5, read.size());
         assertEquals(manager + "/list", read.id);
         assertEquals("Bonus Tone E", read.getItem(4).title);
      }
   }

   /** Arrays whose one entry is a playlist at a url. */
   static final class UrlArrays extends Resources {
      private final String url;

      UrlArrays(final Resources base, final String url) {
         super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
         this.url = url;
      }

      @Override
      public String[] getStringArray(final int id) {
         return new String[] { id == 1 ? url : id == 4 ? "playlist" : "Remote" };
      }
   }

   @Test
   public void cancelWhileAnExpansionReadsAPlaylistUrlCancelsIt() throws Exception {
      final java.util.concurrent.Semaphore asked = new java.util.concurrent.Semaphore(0);
      final java.util.concurrent.Semaphore release = new java.util.concurrent.Semaphore(0);
      final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The handler sends the playlist header and flushes, signals through asked that the request
      // arrived, then holds the connection open until release is given or 10 s pass. This keeps
      // the expansion blocked mid-read while CANCEL is sent.
      server.createContext("/list.m3u", exchange -> {
         exchange.sendResponseHeaders(200, 0);
         final OutputStream out = exchange.getResponseBody();
         out.write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
         out.flush();
         asked.release();
         try {
            release.tryAcquire(10, TimeUnit.SECONDS);
         }
         catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         exchange.close();
      });
      // A thread pool lets the blocked handler run without stopping the server from accepting
      // further requests.
      server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
      server.start();
      try {
         final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
         final Resources arrays = new UrlArrays(host.app.getResources(), url);
         final Playlist base = new Playlist.PlaylistBuilder("remote", "Remote").build();
         // Each manager class is given the same empty base list through its static setter before
         // its expansion is started.
         Audio587370_PlaylistManager.setCurrentPlaylist(base);
         Audio587373_PlaylistManager.setLoadedPlaylist(base);
         Audio587374_PlaylistManager.setCurrentPlaylist(base);
         // Anonymous subclasses, so that getResources in each service returns the UrlArrays above.
         final IntentService[] services = {
            new Audio587370_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587373_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587374_PlaylistManager() { @Override public Resources getResources() { return arrays; } } };
         for (int i = 0; i < MANAGERS.length; i++) {
            final IntentService service = ServiceController.of(services[i], null).create().get();
            final List<Intent> errors = host.record(prefix(MANAGERS[i]) + "broadcast.ERROR", prefix(MANAGERS[i]) + "broadcast.PLAYLIST_EXPANDED");
            final Intent expand = new Intent(prefix(MANAGERS[i]) + "action.EXPAND");
            for (final String extra : new String[] { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" }) {
               // Gives the four extras ids 1 to 4 in list order. Traced through UrlArrays, the
               // file array holds the url (id 1), titles and descriptions hold "Remote" (ids 2,
               // 3), and the track type is "playlist" (id 4).
               expand.putExtra(EXTRA + extra, Arrays.asList("FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID").indexOf(extra) + 1);
            }
            // getSuperclass is needed because services[i] is an anonymous subclass; onHandleIntent
            // is declared on the manager class itself.
            final java.lang.reflect.Method handle = services[i].getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // The expansion runs on its own thread so that the test thread stays free to send
            // CANCEL while the read is blocked.
            final Thread worker = new Thread(() -> {
               try {
                  handle.invoke(service, expand);
               }
               catch (final ReflectiveOperationException e) {
                  throw new AssertionError(e);
               }
            });
            worker.start();
            // Waits until the server has actually received the request, so the cancel lands during
            // the read and not before it.
            assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
            service.onStartCommand(new Intent(prefix(MANAGERS[i]) + "action.CANCEL"), 0, 2);
            // Lets the server finish the response only after the cancel was sent. The single
            // expected ERROR, with CANCELLED_EXPANDING and no PLAYLIST_EXPANDED, shows that the
            // cancel took effect.
            release.release();
            worker.join(10000);
            Host.idle();
            assertEquals(MANAGERS[i], Arrays.asList("ERROR"), Host.actions(errors));
            assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
         }
      }
      finally {
         // Frees any handler still waiting if an assertion failed before its release, so that
         // server.stop is not held up.
         release.release(MANAGERS.length);
         server.stop(0);
      }
   }

   @Test
   public void advanceAndPreviousFollowTheRepeatMode() {
      final Playlist list = shippedList("modes");
      // A fresh list has no current track, and -1 stands for that. A manual advance from there
      // selects index 0.
      assertEquals(-1, list.currentIndex());
      assertTrue(list.advance(AdvanceReason.MANUAL));
      assertEquals(0, list.currentIndex());

      list.setIndex(4);
      list.repeatMode = RepeatMode.OFF;
      // With repeat off, an automatic advance at the last index (4) returns false and stays on 4.
      assertFalse(list.advance(AdvanceReason.AUTOMATIC));
      assertEquals(4, list.currentIndex());

      list.repeatMode = RepeatMode.ONE_TRACK;
      // ONE_TRACK repeats on an automatic advance, staying on 4, while a manual advance still
      // moves on and wraps from 4 to 0.
      assertTrue(list.advance(AdvanceReason.AUTOMATIC));
      assertEquals(4, list.currentIndex());
      assertTrue(list.advance(AdvanceReason.MANUAL));
      assertEquals(0, list.currentIndex());

      list.repeatMode = RepeatMode.ALL_TRACKS;
      // ALL_TRACKS wraps previous from 0 to 4. With repeat off, previous at 0 returns true but
      // stays on 0.
      assertTrue(list.previous());
      assertEquals(4, list.currentIndex());
      list.repeatMode = RepeatMode.OFF;
      list.setIndex(0);
      assertTrue(list.previous());
      assertEquals(0, list.currentIndex());
   }

   @Test
   public void shuffleWalksEveryTrackOnceInANewOrderWhileTheRowsKeepTheirs() {
      final Playlist list = shippedList("shuffle");
      list.setIndex(2);
      list.shuffleMode = ShuffleMode.SHUFFLE;
      // Shuffle is applied from the current index 2. The loop below then advances automatically
      // until advance returns false.
      list.shuffle();
      final Set<Integer> played = new HashSet<Integer>();
      played.add(list.currentIndex());
      while (list.advance(AdvanceReason.AUTOMATIC)) {
         // Set.add returns false for a repeat, so any track played twice fails here, and the size
         // check after the loop requires all five tracks.
         assertTrue(played.add(list.currentIndex()));
      }
      assertEquals(5, played.size());
      // Row 0 still holds the first shipped title, so shuffling changes the play order only, not
      // the item order.
      assertEquals("Morning Tone", list.getItem(0).title);
      final int last = list.currentIndex();
      // Going back one step and forward again returns to the same track, so previous follows the
      // shuffled order too.
      list.previous();
      list.advance(AdvanceReason.MANUAL);
      assertEquals(last, list.currentIndex());
   }

   @Test
   public void theStoreReportsMissingAndDamagedFiles() throws Exception {
      final Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
      try {
         missing.openFile(host.app, "none.json");
         // Reached only if openFile did not throw for a missing file.
         fail();
      }
      catch (final FileNotFoundException expected) {
         assertTrue(missing.isFailed());
      }

      // A truncated JSON object: the file exists but cannot be parsed, so openFile throws an
      // IOException and leaves the store failed and not running.
      Files.write(host.app.getFileStreamPath("bad.json").toPath(), "{\"timestamp\": 1".getBytes(StandardCharsets.UTF_8));
      final Playlist.PlaylistStore damaged = new Playlist.PlaylistStore();
      try {
         damaged.openFile(host.app, "bad.json");
         fail();
      }
      catch (final IOException expected) {
         assertTrue(damaged.isFailed());
         assertFalse(damaged.isRunning());
      }
      try {
         // Reading from a store that was never opened also throws an IOException.
         new Playlist.PlaylistStore().readPlaylist(host.app);
         fail();
      }
      catch (final IOException expected) {
         assertNull(null);
      }
   }
}
