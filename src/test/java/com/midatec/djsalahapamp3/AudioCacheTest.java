/*
 * Tests the audio cache service end to end under Robolectric, against a local HTTP server on a
 * free loopback port. The server answers with a short audio body, an HTML page, a 404, or a slow
 * body that stops halfway until the test lets it go on. Each test sends commands or calls the
 * service, lets Host run every service start those commands queue, and then checks the recorded
 * local broadcasts in arrival order, the files on disk and the service's cache items. Two
 * semaphores pass control between the server's request thread and the test thread during the slow
 * download.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * Cache actions and broadcasts are this prefix plus "action." or "broadcast." and a name;
    * Host.actions keeps only the part after the last dot, so assertions compare short names such
    * as DOWNLOADED.
    */
   private static final String CACHE = "com.midatec.djsalahapamp3.AudioCache.";
   private static final String EXTRA = "com.midatec.djsalahapamp3.extra.";
   /**
    * The body served for every audio path; the download test compares the saved file with it byte
    * for byte and checks that the last progress maximum equals its length.
    */
   private static final byte[] SOUND = "OggS and some sound".getBytes(StandardCharsets.UTF_8);

   private final Host host = new Host();
   /**
    * Registered in a field initializer, so it records from construction onward; bound() clears it
    * so a test sees only the broadcasts its own commands cause.
    */
   private final List<Intent> received = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
         CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
   /**
    * Released by the server once the first half of a slow body is flushed, so the test knows the
    * download is under way before it cancels.
    */
   private final Semaphore sent = new Semaphore(0);
   /**
    * Holds the slow response after its first half until the test releases it or ten seconds pass.
    */
   private final Semaphore release = new Semaphore(0);
   private final HttpServer server;
   private AudioCacheService service;

   public AudioCacheTest() throws IOException {
      // Every cache file name these tests use is given a null map through putCacheMap before each
      // test, so no map held from an earlier test carries over.
      for (final String name : new String[] { "audio_cache.dat", "other.dat", "a.dat", "b.dat", "Audio587370_cache.dat" }) {
         AudioCacheService.putCacheMap(name, null);
      }
      // Port 0 lets the system pick a free port; url() reads the port back from the bound address.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A cached pool gives each request its own thread, so a slow response blocked on the
      // semaphore does not hold up other requests.
      server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
      server.createContext("/", exchange -> {
         final String path = exchange.getRequestURI().getPath();
         final OutputStream out = exchange.getResponseBody();
         if (path.endsWith(".html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The declared length of 5 matches the 5 bytes written next, so the page arrives
            // complete; only its text/html type and path differ from the audio answers.
            exchange.sendResponseHeaders(200, 5);
            out.write("<p>x</p>".getBytes(StandardCharsets.UTF_8), 0, 5);
         }
         else if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
         }
         else {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // For slow paths a length of 0 makes HttpServer send the body chunked, so the client
            // cannot know the size in advance; the body then carries SOUND twice, with the pause
            // between the two copies.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : SOUND.length);
            out.write(SOUND);
            if (path.startsWith("/slow")) {
               // The flush pushes the first copy to the client before signalling, so the download
               // is truly partway through when the test cancels it.
               out.flush();
               sent.release();
               try {
                  release.tryAcquire(10, TimeUnit.SECONDS);
               }
               catch (final InterruptedException e) {
                  Thread.currentThread().interrupt();
               }
               out.write(SOUND);
            }
         }
         exchange.close();
      });
      server.start();
   }

   @After
   public void stopServer() {
      // Ten permits free any request thread still parked in a slow response, so stop(0) does not
      // leave a thread waiting out its ten-second timeout.
      release.release(10);
      server.stop(0);
   }

   private String url(final String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   /** The cache service as the screen binds it: current cache audio_cache.dat. */
   private AudioCacheService bound() {
      // Host keeps one instance per service class, so later host.service calls in the test return
      // this same service.
      service = host.service(AudioCacheService.class);
      service.setCurrentCache("audio_cache.dat");
      // Runs the starts that setCurrentCache queued, then drops their broadcasts so they don't
      // show up in the test's assertions.
      host.run();
      received.clear();
      return service;
   }

   private Intent command(final String action, final String url) {
      // An explicit intent addressed to AudioCacheService whose action is the cache prefix,
      // "action." and the command name; FROM_URI names the remote file the command is about.
      final Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
      intent.putExtra(EXTRA + "FROM_URI", url);
      return intent;
   }

   @Test
   public void aDownloadPutsTheFileInTheCacheAndPlaysWhenAsked() throws IOException {
      bound();
      final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
      final List<Integer> progress = new ArrayList<Integer>();
      // The CATEGORY_DEFAULT category matches the filters Host registers, and at each progress
      // broadcast the receiver reads the progress maximum of the download notification.
      final android.content.IntentFilter filter = new android.content.IntentFilter("com.midatec.djsalahapamp3.FileDownloader.broadcast.PROGRESS");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
         @Override
         public void onReceive(final Context context, final Intent intent) {
            progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt("android.progressMax"));
         }
      }, filter);
      final Intent download = command("DOWNLOAD", url("/tone.ogg"));
      download.putExtra(EXTRA + "AUTOPLAY", true);
      // The broadcast action test.AUTOPLAY gives a plain marker for checking, further down, that
      // the autoplay intent was sent.
      download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
      host.app.startService(download);
      host.run();

      // One download gives three broadcasts in this order: it starts, it finishes, and the changed
      // cache is saved.
      assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), Host.actions(received));
      // The second broadcast is DOWNLOADED, and it carries the local path the file was written to.
      final String path = received.get(1).getStringExtra(EXTRA + "TO_PATH");
      assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
      // The downloaded file lies in the directory any AudioCacheMap reports, even one built with a
      // null listener.
      assertEquals(new File(path).getParent(), new AudioCacheMap(null).getDirectory());
      final CacheItem item = service.getItem(url("/tone.ogg"));
      assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
      assertTrue(item.available);
      assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
      // Only the last progress maximum is compared; it ends at SOUND.length because the server
      // sent that fixed length.
      assertEquals(SOUND.length, (int) progress.get(progress.size() - 1));

      received.clear();
      // A second DOWNLOAD of a URL already held only reports ALREADY_IN_CACHE, with no new
      // DOWNLOADING or SAVED.
      host.app.startService(command("DOWNLOAD", url("/tone.ogg")));
      host.run();
      assertEquals(Arrays.asList("ALREADY_IN_CACHE"), Host.actions(received));

      received.clear();
      host.app.startService(command("DELETE", url("/tone.ogg")));
      host.run();
      // Only the first broadcast after a DELETE is checked; the file and the cache entry must both
      // be gone afterwards.
      assertEquals("DELETED", Host.actions(received).get(0));
      assertFalse(new File(path).exists());
      assertFalse(service.isInCache(url("/tone.ogg")));
   }

   @Test
   public void pagesAndMissingFilesAreNotCached() {
      bound();
      // Both commands are queued before a single run, and they are handled in turn: each gives
      // DOWNLOADING then ERROR, and one SAVED follows both.
      host.app.startService(command("DOWNLOAD", url("/page.html")));
      host.app.startService(command("DOWNLOAD", url("/missing.ogg")));
      host.run();
      assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "SAVED"), Host.actions(received));
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.html")).state);
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/missing.ogg")).state);
      // No file is left at the path the page would have been saved to.
      assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
   }

   @Test
   public void cancelStopsASlowDownload() throws Exception {
      bound();
      // The downloader's end broadcasts, CANCELLED or DOWNLOADED, also end the polling loop below.
      final List<Intent> downloader = host.record("com.midatec.djsalahapamp3.FileDownloader.broadcast.CANCELLED", "com.midatec.djsalahapamp3.FileDownloader.broadcast.DOWNLOADED");
      // download() returns true and queues a FileDownloader start, which the test runs by hand on
      // a FileDownloader it builds itself instead of through host.run.
      assertTrue(service.download(url("/slow.ogg")));
      final Intent request = shadowOf(host.app).getNextStartedService();
      final FileDownloader files = Robolectric.buildService(FileDownloader.class).create().get();
      // The downloader's own worker thread runs the download, then the CANCEL after it.
      files.onStartCommand(request, 0, 1);
      // Waits until the server has flushed the first copy, so the cancel lands mid-transfer.
      assertTrue(sent.tryAcquire(10, TimeUnit.SECONDS));
      // cancelDownload queues a start of its own; it is handed to the same downloader with start
      // id 2, behind the running download.
      service.cancelDownload(url("/slow.ogg"));
      files.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
      // Lets the server write the rest; the loop then polls for up to 100 × 100 ms = 10 s, idling
      // the main looper each time so broadcasts posted from the worker thread are delivered.
      release.release();
      for (int i = 0; i < 100 && downloader.isEmpty(); i++) {
         Thread.sleep(100);
         Host.idle();
      }
      // Runs the starts the service queued on hearing CANCELLED.
      host.run();
      // Only CANCELLED arrives; no DOWNLOADED follows even though the server finished sending the
      // body.
      assertEquals(Arrays.asList("CANCELLED"), Host.actions(downloader));
      assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("/slow.ogg")).state);
      assertFalse(new File(service.getFilePath(url("/slow.ogg"))).exists());
   }

   @Test
   public void theCacheStateIsSavedLoadedAndMerged() throws Exception {
      // A state held before the service has a file is kept in the file it switches to
      host.service(AudioCacheService.class).setItemStatus(url("/early.ogg"), CacheItem.CacheState.READY);
      bound();
      assertTrue(service.hasItem(url("/early.ogg")));
      service.setItemStatus(url("/a.ogg"), CacheItem.CacheState.READY);
      service.setItemPosition(url("/a.ogg"), 1234);
      final Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class);
      // The service's own handling of SAVE_CACHE queues another start, which host.start runs at
      // once on the test thread.
      service.onStartCommand(save, 0, 1);
      host.start(shadowOf(host.app).getNextStartedService());
      // A change made while the file is written is still unsaved when the save reports
      Thread.sleep(5);
      // This change comes after the save has begun, so the first save leaves it out and the cache
      // stays marked changed.
      service.setItemStatus(url("/late.ogg"), CacheItem.CacheState.READY);
      host.run();
      // Just one SAVED so far: the change at late.ogg has not started a save of its own.
      assertEquals(Arrays.asList("SAVED"), Host.actions(received));
      // With ONLY_IF_CHANGED set, this save writes only because late.ogg is still unsaved; reading
      // the file back then finds it.
      save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
      host.app.startService(save);
      host.run();
      assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").hasItem(url("/late.ogg")));

      final AudioCacheMap other = new AudioCacheMap(null);
      other.setState(url("/b.ogg"), CacheItem.CacheState.DOWNLOADED);
      // other.dat is written straight into the app's files directory as the JSON of a separate
      // map, ready for the merge below.
      Files.write(host.app.getFileStreamPath("other.dat").toPath(), other.toJson().getBytes(StandardCharsets.UTF_8));

      // The old service is destroyed, the held map for audio_cache.dat is set to null, and a fresh
      // service is built outside Host, so the items it ends up with can only come from the saved
      // file.
      service.onDestroy();
      AudioCacheService.putCacheMap("audio_cache.dat", null);
      final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
      final Intent load = new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class);
      load.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
      fresh.onStartCommand(load, 0, 1);
      host.run();
      // The current cache is set only after the load has run, so the items read from the file are
      // the ones the service now holds.
      fresh.setCurrentCache("audio_cache.dat");
      assertEquals(1234, fresh.getItem(url("/a.ogg")).position);
      assertEquals(CacheItem.CacheState.READY, fresh.getItem(url("/a.ogg")).state);

      // After the merge the merged item is present, the existing item is kept, and other.dat is
      // deleted.
      fresh.mergeCache("other.dat");
      host.run();
      assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(url("/b.ogg")).state);
      assertTrue(fresh.hasItem(url("/a.ogg")));
      assertFalse(host.app.getFileStreamPath("other.dat").exists());
   }

   @Test
   public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
      final AudioCacheService cache = host.service(AudioCacheService.class);
      cache.setCurrentCache("a.dat");
      host.run();
      // The download is queued while a.dat is current, and the switch to b.dat happens before it
      // runs.
      assertTrue(cache.download(url("/tone.ogg")));
      cache.setCurrentCache("b.dat");
      received.clear();
      host.run();
      // The download still completes after the switch, yet its item is missing from b.dat's map
      // and is recorded as DOWNLOADED in a.dat on disk.
      assertTrue(Host.actions(received).contains("DOWNLOADED"));
      assertFalse(cache.hasItem(url("/tone.ogg")));
      final AudioCacheMap recorded = AudioCacheLoader.read(host.app, "a.dat");
      assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(url("/tone.ogg")));
      assertTrue(recorded.isInCache(url("/tone.ogg")));

      // A delete that ends after a switch to another file marks the item in its own file
      cache.setCurrentCache("a.dat");
      host.run();
      // deleteItem returns true at once; the delete itself runs only in the host.run after the
      // switch.
      assertTrue(cache.deleteItem(url("/tone.ogg")));
      cache.setCurrentCache("b.dat");
      host.run();
      assertFalse(cache.hasItem(url("/tone.ogg")));
      // a.dat on disk no longer counts the item as cached, even though b.dat was current when the
      // delete finished.
      assertFalse(AudioCacheLoader.read(host.app, "a.dat").isInCache(url("/tone.ogg")));
   }

   @Test
   public void theScreenBindsTheCacheMergesItsFileAndBringsRecordsInLineWithTheDisk() throws Exception {
      final AudioCacheMap screens = new AudioCacheMap(null);
      // tone_a points at gone.ogg, which is never written, and is marked available; tone_b points
      // at kept.ogg, which exists, and is not marked available.
      screens.setFilePath("tone_a.ogg", new File(screens.getDirectory(), "gone.ogg").getPath());
      screens.setAvailable("tone_a.ogg", true);
      screens.setState("tone_a.ogg", CacheItem.CacheState.DOWNLOADED);
      final File kept = new File(screens.getDirectory(), "kept.ogg");
      kept.getParentFile().mkdirs();
      Files.write(kept.toPath(), SOUND);
      screens.setFilePath("tone_b.ogg", kept.getPath());
      screens.setState("tone_b.ogg", CacheItem.CacheState.DOWNLOADED);
      Files.write(host.app.getFileStreamPath("Audio587370_cache.dat").toPath(), screens.toJson().getBytes(StandardCharsets.UTF_8));

      // Launching runs the screen and every start it queues, including the merge of its own cache
      // file.
      LauncherTest.launch(host);
      final AudioCacheService cache = host.service(AudioCacheService.class);
      // The screen's file is removed once it is merged into the current cache.
      assertFalse(host.app.getFileStreamPath("Audio587370_cache.dat").exists());
      // The availability flags end up matching the disk in both directions, while the DOWNLOADED
      // state of the missing file is left as it was.
      assertFalse(cache.getItem("tone_a.ogg").available);
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("tone_a.ogg").state);
      assertTrue(cache.getItem("tone_b.ogg").available);
   }

   @Test
   public void aFirstStartChecksTheCurrentCacheFileAgainstTheUsersOwnList() throws Exception {
      final AudioCacheMap current = new AudioCacheMap(null);
      final File kept = new File(current.getDirectory(), "mine_kept.ogg");
      kept.getParentFile().mkdirs();
      Files.write(kept.toPath(), SOUND);
      // Both list entries are cached and marked available, but only the second one's cached file
      // exists on disk.
      final String[] files = { "/sdcard/Music/gone.ogg", "/sdcard/Music/kept.ogg" };
      final String[] paths = { new File(current.getDirectory(), "mine_gone.ogg").getPath(), kept.getPath() };
      for (int i = 0; i < files.length; i++) {
         current.setFilePath(files[i], paths[i]);
         current.setState(files[i], CacheItem.CacheState.DOWNLOADED);
         current.setAvailable(files[i], true);
      }
      Files.write(host.app.getFileStreamPath("audio_cache.dat").toPath(), current.toJson().getBytes(StandardCharsets.UTF_8));
      // The screen's saved list names the same two files, so launching shows them instead of the
      // shipped tracks.
      new Playlist.PlaylistStore(RingtoneShareTest.screenList(files, new String[] { "Gone", "Kept" }, "file")).writePlaylist(host.app, "Audio587370_playlist.json");

      final Audio587370 activity = LauncherTest.launch(host).get();
      assertEquals(Arrays.asList("Gone", "Kept"), LauncherTest.shownTitles(activity));
      final AudioCacheService cache = host.service(AudioCacheService.class);
      assertFalse(cache.getItem(files[0]).available);
      assertTrue(cache.getItem(files[1]).available);

      // A LOADED that comes while a check is still running leads to one more check after it.
      final Intent loaded = new Intent(CACHE + "broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT);
      // The first LOADED starts a check whose result waits on the main looper; the file is then
      // deleted and a second LOADED arrives while that check is still pending.
      LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(loaded);
      Files.delete(kept.toPath());
      LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(loaded);
      host.run();
      // Only a check run after the delete can find the kept file missing, so this shows the second
      // LOADED was acted on.
      assertFalse(cache.getItem(files[1]).available);
   }

   @Test
   public void theMapKeepsItsRules() {
      final List<String> changes = new ArrayList<String>();
      final List<String> deleted = new ArrayList<String>();
      // The listener is called with a key, a path and one more argument; here it only records
      // keys.
      final AudioCacheMap map = new AudioCacheMap((key, path, done) -> deleted.add(key));
      map.statusListener = (key, state) -> changes.add(key + "=" + state);
      map.setState("u", CacheItem.CacheState.QUEUED);
      // Setting the same state twice reports only once, so the listener sees a state only when it
      // changes.
      map.setState("u", CacheItem.CacheState.QUEUED);
      map.setState("u", CacheItem.CacheState.DOWNLOADING);
      assertEquals(Arrays.asList("u=QUEUED", "u=DOWNLOADING"), changes);

      // The generated path lies in the map's directory and keeps the .mp3 extension of the URL
      // path, without the query.
      final String path = map.generateFilePath("http://host/dir/song.mp3?x=1");
      assertTrue(path.startsWith(map.getDirectory() + File.separator) && path.endsWith(".mp3"));
      map.setFilePath("u", path);
      // A file path alone does not count as cached; the item must also be marked available.
      assertFalse(map.isInCache("u"));
      map.setAvailable("u", true);
      assertTrue(map.isInCache("u"));
      assertEquals(path, map.getFilePath("u"));
      // An item can be found by the name of its cached file as well as by its key.
      assertEquals(path, map.getFilePath(new File(path).getName()));
      assertEquals("", map.getFilePath("nothing-here-".substring(13)));
      // An unknown key gives an item in state NONE rather than null.
      assertEquals(CacheItem.CacheState.NONE, map.getItem("none").state);

      final AudioCacheMap other = new AudioCacheMap(null);
      other.setFilePath("u", map.getDirectory() + "/other.mp3");
      other.setState("v", CacheItem.CacheState.READY);
      // The merge keeps this map's path for u over the other map's path, and adds v, which only
      // the other map has.
      map.merge(other);
      assertEquals(path, map.getFilePath("u"));
      assertTrue(map.hasItem("v"));
   }

   @Test
   public void theFileServicesAnswerTheirErrors() throws Exception {
      // Records the error answers of the four file services, in arrival order.
      final List<Intent> answers = host.record("com.midatec.djsalahapamp3.FileDownloader.broadcast.ERROR", "com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.ERROR",
            "com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND", "com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.ERROR",
            "com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.ERROR");
      final File existing = new File(host.app.getFilesDir(), "exists.ogg");
      Files.write(existing.toPath(), SOUND);
      final Intent download = new Intent(host.app, FileDownloader.class);
      download.putExtra(EXTRA + "FROM_URI", url("/tone.ogg"));
      // The target path already holds a file, so the downloader answers ERROR carrying FROM_URI
      // and leaves the existing bytes as they are.
      download.putExtra(EXTRA + "TO_PATH", existing.getPath());
      host.start(download);

      // bad.dat holds just "{", which gives ERROR; none.dat is never written, which gives
      // FILE_NOT_FOUND.
      Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "{".getBytes(StandardCharsets.UTF_8));
      for (final String name : new String[] { "bad.dat", "none.dat" }) {
         final Intent load = new Intent(host.app, AudioCacheLoader.class);
         load.putExtra(EXTRA + "FILENAME", name);
         host.start(load);
      }
      // SET_DOWNLOADED sent with no extras answers ERROR.
      host.start(new Intent("com.midatec.djsalahapamp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class));
      final Intent save = new Intent(host.app, AudioCacheSaver.class);
      // No map is held for unregistered.dat, so the saver answers ERROR.
      save.putExtra(EXTRA + "FILENAME", "unregistered.dat");
      host.start(save);
      Host.idle();
      assertEquals(Arrays.asList("ERROR", "ERROR", "FILE_NOT_FOUND", "ERROR", "ERROR"), Host.actions(answers));
      assertEquals(url("/tone.ogg"), answers.get(0).getStringExtra(EXTRA + "FROM_URI"));
      assertArrayEquals(SOUND, Files.readAllBytes(existing.toPath()));
   }
}
