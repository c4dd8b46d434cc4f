/*
 * Holds an ordered list of audio items with a current index and moves through it with advance and
 * previous, following either the list order or a shuffled order that starts from the current
 * track, and wrapping as the repeat mode allows. PlaylistBuilder turns resource arrays into items,
 * expanding .m3u playlist files read from assets or a url, and copies its fields into a new
 * Playlist. PlaylistStore writes a playlist with its modes and index as JSON to a private file and
 * reads it back; openFile must run before readPlaylist. The builder opens asset playlists with a
 * static application context, saved by whichever of these classes gets a context.
 */
package com.midatec.djsalahapamp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.midatec.djsalahapamp3.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, played in order or in a shuffled order, and
 * repeated as its repeat mode says.
 */
public class Playlist {
   private static final String TAG = "Playlist";
   /** The assets folder that shipped tracks and playlist files are under */
   static final String DEFAULT_FOLDER = "audio";

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   /** How the list was made: AUTOMATIC lists are built from the app's resource arrays. */
   public enum SourceType { AUTOMATIC }

   /** Why the list moves on: the user asked (MANUAL), or a track came to its end (AUTOMATIC). */
   public enum AdvanceReason { MANUAL, AUTOMATIC }

   /**
    * Counts every Playlist constructed, including ones read back from a store; only logDebugInfo
    * reads it.
    */
   private static volatile int builtCount;
   /** The application, for opening shipped playlist files; set by whichever caller hands a context. */
   private static volatile Context appContext;

   public String id;
   public String name;
   public String title;
   public String description;
   public String artworkUrl;
   public String author;
   public String tags;
   public String info;
   public String source;
   public String language;
   public String version;
   /**
    * Kept with the list and saved by the store; when asset playlists are opened, the builder's own
    * folder is the one used.
    */
   public String folder = DEFAULT_FOLDER;
   public String sourceClass;
   public SourceType sourceType = SourceType.AUTOMATIC;
   public PlaybackState playbackState = PlaybackState.Stopped;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

   /**
    * A private copy of the list passed in that is never changed afterwards, so indexes and a
    * shuffled order stay valid.
    */
   private final List<AudioItem> items;
   /**
    * Always -1 or a valid index, since setIndex, advance and previous only store those.
    */
   private int index = -1;
   /** The play order while shuffled: item indexes */
   private int[] order;

   Playlist(final List<AudioItem> items) {
      this.items = new ArrayList<AudioItem>(items);
      builtCount++;
   }

   private static void remember(final Context context) {
      if (context != null) {
         // The application context is kept rather than the caller's, so the static field does not
         // hold on to an activity.
         appContext = context.getApplicationContext();
      }
   }

   public static void logDebugInfo() {
      Log.d(TAG, "playlists built: " + builtCount);
   }

   /** True when any entry of the arrays is a playlist file, which expanding resolves. */
   public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
      remember(context);
      final Resources resources = context.getResources();
      final String[] types = resources.getStringArray(typesRes);
      final String[] files = resources.getStringArray(filesRes);
      for (int i = 0; i < types.length; i++) {
         // The types array drives the loop; a type with no matching file entry is checked by its
         // type alone.
         if (isPlaylistFile(types[i], i < files.length ? files[i] : null)) {
            return true;
         }
      }
      return false;
   }

   static boolean isPlaylistFile(final String type, final String file) {
      // Matches a type of "playlist" in any case, or a file ending in .m3u in any case, such as
      // "Mix.M3U".
      return "playlist".equalsIgnoreCase(type) || (file != null && file.toLowerCase().endsWith(".m3u"));
   }

   public int size() {
      return items.size();
   }

   public boolean isValidIndex(final int i) {
      return i >= 0 && i < items.size();
   }

   public AudioItem getItem(final int i) {
      return isValidIndex(i) ? items.get(i) : null;
   }

   /** Sets the current track; -1 means none. Other indexes outside the list are ignored. */
   public void setIndex(final int i) {
      if (i == -1 || isValidIndex(i)) {
         index = i;
      }
   }

   public int currentIndex() {
      return index;
   }

   public AudioItem getCurrentItem() {
      return getItem(index);
   }

   public boolean isCurrentIndex(final int i) {
      // -1 never counts as current, even when no track is selected.
      return i != -1 && i == index;
   }

   public int findItem(final AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i).isSameAs(item)) {
            return i;
         }
      }
      return -1;
   }

   public int findUrl(final String url) {
      for (int i = 0; i < items.size(); i++) {
         // The null-safe compare means a null url finds the first item whose url is null.
         if (TextUtils.equals(items.get(i).url, url)) {
            return i;
         }
      }
      return -1;
   }

   /** The url of the track at i, the key the audio cache keeps it under; "" outside the list. */
   public String indexOf(final int i) {
      final AudioItem item = getItem(i);
      return (item != null && item.url != null) ? item.url : "";
   }

   /** Makes a new random play order, starting with the current track. */
   public void shuffle() {
      final List<Integer> indexes = new ArrayList<Integer>();
      // The current track is left out here and put back in front after the shuffle, so shuffling
      // never jumps away from it: index 2 of 4 gives an order such as [2, 0, 3, 1].
      for (int i = 0; i < items.size(); i++) {
         if (i != index) {
            indexes.add(i);
         }
      }
      Collections.shuffle(indexes, new Random());
      // With no current track (-1), every index was shuffled, so the order still has one entry per
      // item.
      if (isValidIndex(index)) {
         indexes.add(0, index);
      }
      order = new int[indexes.size()];
      for (int p = 0; p < order.length; p++) {
         order[p] = indexes.get(p);
      }
   }

   private boolean isShuffled() {
      // Counts as shuffled only when the mode is SHUFFLE and an order with one entry per item
      // exists; in SEQUENTIAL mode an old order is kept but not used.
      return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
   }

   /** A shuffled list with no play order for its size gets one, starting with the current track. */
   private void orderIfShuffled() {
      if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
         shuffle();
      }
   }

   /** The current track's place in the play order, or -1. */
   private int position() {
      if (!isShuffled()) {
         return index;
      }
      // A linear search of the order for the current item; with index -1 nothing matches, and the
      // -1 makes the next move start at place 0.
      for (int p = 0; p < order.length; p++) {
         if (order[p] == index) {
            return p;
         }
      }
      return -1;
   }

   private int itemAt(final int p) {
      return isShuffled() ? order[p] : p;
   }

   /**
    * Moves to the next track of the play order. False when there is none: the list is empty, or
    * repeat is OFF and the last track was current. ONE_TRACK keeps the track when it ended on its
    * own; ONE_TRACK and ALL_TRACKS wrap from the last track to the first.
    */
   public boolean advance(final AdvanceReason reason) {
      if (items.isEmpty()) {
         return false;
      }
      orderIfShuffled();
      // Under ONE_TRACK, a track that ended by itself plays again, while a user skip still moves
      // on.
      if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
         return true;
      }
      // From no current track (-1), p is 0, so advance picks the first track of the play order.
      int p = position() + 1;
      // With 3 tracks and the last one current, OFF returns false and keeps index 2, while
      // ONE_TRACK or ALL_TRACKS wrap to place 0.
      if (p >= items.size()) {
         if (repeatMode == RepeatMode.OFF) {
            return false;
         }
         p = 0;
      }
      index = itemAt(p);
      return true;
   }

   /** Moves to the previous track of the play order: from the first, to the last under ALL_TRACKS. */
   public boolean previous() {
      if (items.isEmpty()) {
         return false;
      }
      orderIfShuffled();
      // From the first place p is -1: ALL_TRACKS goes to the last place, while the other modes
      // stay on the first and still return true, so with 3 tracks, index 0 and OFF the index stays
      // 0.
      int p = position() - 1;
      if (p < 0) {
         p = (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
      }
      index = itemAt(p);
      return true;
   }

   /** The same list: same id from the same screen, in this or another instance. */
   public boolean isSameAs(final Playlist other) {
      // Both fields may be null, and two nulls compare equal, so two lists with no id and no
      // sourceClass count as the same.
      return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(sourceClass, other.sourceClass);
   }

   /** The same list with the same tracks in the same order and the same current track. */
   public boolean isEqualTo(final Playlist other) {
      if (other == this) {
         return true;
      }
      // Modes and descriptive fields are not compared here: only identity, the current index and
      // the items in order.
      if (!isSameAs(other) || other.index != index || other.items.size() != items.size()) {
         return false;
      }
      for (int i = 0; i < items.size(); i++) {
         if (!items.get(i).isSameAs(other.items.get(i))) {
            return false;
         }
      }
      return true;
   }

   /** The very same list object, so a change made to one is made to the other. */
   public boolean matches(final Playlist other) {
      return other == this;
   }

   /** Builds a playlist from the resource arrays' entries, resolving playlist files into their entries. */
   public static class PlaylistBuilder {
      private enum State { PENDING, RUNNING, DONE, CANCELLED }

      public String id;
      public String name;
      public String title;
      public String description;
      public String artworkUrl;
      public String author;
      public String tags;
      public String info;
      public String source;
      public String language;
      public String version;
      public String folder = DEFAULT_FOLDER;
      public String sourceClass;
      public SourceType sourceType = SourceType.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;

      private final List<AudioItem> items = new ArrayList<AudioItem>();
      /**
       * Volatile so that a cancel from another thread is seen by a read loop running here.
       */
      private volatile State state = State.PENDING;

      public PlaylistBuilder(final Context context) {
         remember(context);
      }

      /**
       * The title starts as the name; this constructor saves no context, so reading an asset
       * playlist relies on one saved earlier.
       */
      public PlaylistBuilder(final String id, final String name) {
         this.id = id;
         this.name = name;
         this.title = name;
      }

      public PlaylistBuilder withResources(final Context context, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
         remember(context);
         final Resources resources = context.getResources();
         // The four arrays are matched by position, and addTracks handles arrays shorter than
         // files.
         return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
               resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
      }

      /** Adds an item an entry; a playlist file adds the entries it lists. */
      public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
         // Once cancelled, a builder stays cancelled and adds nothing more.
         if (state == State.CANCELLED) {
            return this;
         }
         state = State.RUNNING;
         for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
            // Arrays shorter than files give "" for the missing type, title or description.
            final String type = (i < types.length ? types[i] : "");
            final String title = (i < titles.length ? titles[i] : "");
            final String description = (i < descriptions.length ? descriptions[i] : "");
            if (isPlaylistFile(type, files[i])) {
               try {
                  // The list's title becomes the description of each of its entries.
                  addPlaylistFile(files[i], title);
               }
               catch (final IOException e) {
                  // An unreadable playlist file is logged and skipped, and the remaining entries
                  // are still added.
                  Log.w(TAG, "Unable to read playlist " + files[i], e);
               }
            }
            else {
               items.add(new AudioItem(files[i], title, description, sourceOf(type, files[i])));
            }
         }
         // A cancel during the loop leaves the state at CANCELLED rather than DONE.
         if (state != State.CANCELLED) {
            state = State.DONE;
         }
         return this;
      }

      private static AudioItem.Source sourceOf(final String type, final String file) {
         if ("stream".equalsIgnoreCase(type)) {
            return AudioItem.Source.STREAM;
         }
         // With an empty or unknown type, a bare name such as "song.mp3" is an asset, while
         // "/sdcard/a.mp3" or a url, having a slash, is a file.
         if ("asset".equalsIgnoreCase(type) || (!"file".equalsIgnoreCase(type) && !file.contains("/"))) {
            return AudioItem.Source.ASSET;
         }
         return AudioItem.Source.FILE;
      }

      private static boolean isUrl(final String file) {
         return file.startsWith("http://") || file.startsWith("https://");
      }

      /** Reads an .m3u list from the assets' folder or a url; a -1 length marks a live stream. */
      private void addPlaylistFile(final String file, final String listTitle) throws IOException {
         final InputStream in;
         if (isUrl(file)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
         }
         else if (appContext != null) {
            in = appContext.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
         }
         else {
            // Asset lists need the saved application context; without one, this playlist is logged
            // as unreadable by addTracks.
            throw new FileNotFoundException("No context to open " + file);
         }
         try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String entryTitle = null;
            boolean live = false;
            String line;
            // Cancel is checked before each line, so a long list stops part way and keeps the
            // entries read so far.
            while (state != State.CANCELLED && (line = reader.readLine()) != null) {
               line = line.trim();
               if (line.startsWith("#EXTINF:")) {
                  final int comma = line.indexOf(',');
                  // The duration between "#EXTINF:" and the comma decides whether the entry is
                  // live: "#EXTINF:-1,Radio" gives a live entry titled Radio, "#EXTINF:215,Song" a
                  // normal one titled Song.
                  live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                  // A tag without a comma carries no title, so the entry falls back to its own
                  // line as its title.
                  entryTitle = (comma < 0 ? null : line.substring(comma + 1).trim());
               }
               else if (line.length() > 0 && !line.startsWith("#")) {
                  final AudioItem.Source source;
                  String url = line;
                  if (live) {
                     source = AudioItem.Source.STREAM;
                  }
                  else if (isUrl(line) || line.startsWith("/")) {
                     // Absolute urls and paths are used as written.
                     source = AudioItem.Source.FILE;
                  }
                  else if (isUrl(file)) {
                     // Relative entries of a remote list resolve against the list's url: entry
                     // "a.mp3" in a list whose url ends "/x/list.m3u" becomes that url ending
                     // "/x/a.mp3".
                     url = new URL(new URL(file), line).toString();
                     source = AudioItem.Source.FILE;
                  }
                  else {
                     // Relative entries of an asset list are kept as written and treated as
                     // assets.
                     source = AudioItem.Source.ASSET;
                  }
                  items.add(new AudioItem(url, TextUtils.isEmpty(entryTitle) ? line : entryTitle, listTitle, source));
                  // Tag values apply to the next entry only, so they are reset here.
                  entryTitle = null;
                  live = false;
               }
            }
         }
         finally {
            in.close();
         }
      }

      /** Stops adding tracks: a playlist being read stops at its next line. */
      public void cancel() {
         state = State.CANCELLED;
      }

      public boolean isCancelled() {
         return state == State.CANCELLED;
      }

      public boolean isPending() {
         return state == State.PENDING;
      }

      public boolean isRunning() {
         return state == State.RUNNING;
      }

      /**
       * Items are copied into the new list, so later addTracks calls do not change a built
       * playlist; the playlist starts with no current track and in the Stopped state.
       */
      public Playlist build() {
         final Playlist playlist = new Playlist(items);
         playlist.id = id;
         playlist.name = name;
         playlist.title = title;
         playlist.description = description;
         playlist.artworkUrl = artworkUrl;
         playlist.author = author;
         playlist.tags = tags;
         playlist.info = info;
         playlist.source = source;
         playlist.language = language;
         playlist.version = version;
         playlist.folder = folder;
         playlist.sourceClass = sourceClass;
         playlist.sourceType = sourceType;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         return playlist;
      }
   }

   /** Saves a playlist as JSON in the app's private files, with the time it was written, and reads it back. */
   public static class PlaylistStore {
      public enum PlaylistStoreState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

      /**
       * Public and volatile, so another thread can set CANCELLED to stop a read in progress.
       */
      public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
      /** When the file was written, in milliseconds */
      public long timestamp;
      private final Playlist playlist;
      private JSONObject json;

      public PlaylistStore() {
         this(null);
      }

      public PlaylistStore(final Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return state == PlaylistStoreState.CANCELLED;
      }

      public boolean isFailed() {
         return state == PlaylistStoreState.FAILED;
      }

      public boolean isRunning() {
         return state == PlaylistStoreState.READING || state == PlaylistStoreState.WRITING;
      }

      public boolean isPending() {
         return state == PlaylistStoreState.PENDING;
      }

      private IOException fail(final Exception cause) {
         state = PlaylistStoreState.FAILED;
         // Non-IO causes such as JSONException are wrapped, so callers only need to catch
         // IOException.
         return (cause instanceof IOException ? (IOException) cause : new IOException(cause));
      }

      /** Reads the file; a missing one throws FileNotFoundException. */
      public void openFile(final Context context, final String filename) throws IOException {
         remember(context);
         state = PlaylistStoreState.READING;
         try {
            final InputStream in = context.openFileInput(filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
               final byte[] buffer = new byte[8192];
               int n;
               // Cancel is checked after each 8 KB chunk; a cancelled read returns with no
               // playlist parsed and the state left at CANCELLED.
               while ((n = in.read(buffer)) > 0 && state != PlaylistStoreState.CANCELLED) {
                  bytes.write(buffer, 0, n);
               }
            }
            finally {
               in.close();
            }
            if (state == PlaylistStoreState.CANCELLED) {
               return;
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without a timestamp fails here as a JSONException.
            timestamp = json.getLong("timestamp");
            state = PlaylistStoreState.DONE;
         }
         catch (final FileNotFoundException e) {
            // A missing file is rethrown as it is, so a caller can tell it apart from a damaged
            // one.
            state = PlaylistStoreState.FAILED;
            throw e;
         }
         catch (final IOException | JSONException e) {
            throw fail(e);
         }
      }

      /** The playlist of the file openFile read. */
      public Playlist readPlaylist(final Context context) throws IOException {
         // openFile must have read a file first.
         if (json == null) {
            throw new IOException("No playlist file was read");
         }
         try {
            final JSONObject list = json.getJSONObject("playlist");
            final JSONArray array = list.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
               final JSONObject o = array.getJSONObject(i);
               // An unknown source name throws IllegalArgumentException, which is caught below as
               // a failure.
               final AudioItem item = new AudioItem(text(o, "url"), text(o, "title"), text(o, "description"), AudioItem.Source.valueOf(o.getString("source")));
               item.artist = text(o, "artist");
               item.album = text(o, "album");
               item.year = text(o, "year");
               items.add(item);
            }
            final Playlist result = new Playlist(items);
            result.id = text(list, "id");
            result.name = text(list, "name");
            result.title = text(list, "title");
            result.description = text(list, "description");
            result.artworkUrl = text(list, "artworkUrl");
            result.author = text(list, "author");
            result.tags = text(list, "tags");
            result.info = text(list, "info");
            result.source = text(list, "source");
            result.language = text(list, "language");
            result.version = text(list, "version");
            result.folder = text(list, "folder");
            result.sourceClass = text(list, "sourceClass");
            result.sourceType = SourceType.valueOf(list.getString("sourceType"));
            result.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
            // setIndex ignores an out-of-range stored index, leaving the playlist with no current
            // track.
            result.setIndex(list.getInt("index"));
            return result;
         }
         catch (final JSONException | IllegalArgumentException e) {
            throw fail(e);
         }
      }

      private static String text(final JSONObject o, final String key) throws JSONException {
         // A missing key and a JSON null both read back as Java null.
         return o.isNull(key) ? null : o.getString(key);
      }

      /** Writes the store's playlist to the file, stamped with the time now. */
      public void writePlaylist(final Context context, final String filename) throws IOException {
         remember(context);
         // Needs a store made with a playlist; the no-argument constructor only suits reading.
         state = PlaylistStoreState.WRITING;
         try {
            final JSONArray array = new JSONArray();
            for (final AudioItem item : playlist.items) {
               // org.json leaves out keys whose value is null, and text() later reads those back
               // as null.
               array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                     .put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
            }
            final JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                  .put("description", playlist.description).put("artworkUrl", playlist.artworkUrl).put("author", playlist.author)
                  .put("tags", playlist.tags).put("info", playlist.info).put("source", playlist.source)
                  .put("language", playlist.language).put("version", playlist.version).put("folder", playlist.folder)
                  .put("sourceClass", playlist.sourceClass).put("sourceType", playlist.sourceType.name())
                  .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                  .put("index", playlist.index).put("items", array);
            timestamp = System.currentTimeMillis();
            // The file holds a timestamp and a playlist object, indented by one space per level.
            final byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", list).toString(1).getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
               out.write(bytes);
            }
            finally {
               out.close();
            }
            state = PlaylistStoreState.DONE;
         }
         catch (final IOException | JSONException e) {
            throw fail(e);
         }
      }
   }
}
