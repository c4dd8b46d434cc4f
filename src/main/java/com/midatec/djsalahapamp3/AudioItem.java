package com.midatec.djsalahapamp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

   /** Where a track comes from. */
   public enum Source {
      /** A file shipped in the app's assets, under its playlist's folder */
      ASSET,
      /** A file on this device or at a url */
      FILE,
      /** A live stream */
      STREAM;

      public boolean isLive() {
         return this == STREAM;
      }
   }

   private static final AudioItem NONE = new AudioItem("", "", "", Source.FILE);

   public String title;
   public String description;
   public String url;
   public String artist;
   public String album;
   public String year;
   public Source source;

   public AudioItem(final String url, final String title, final String description, final Source source) {
      this.url = url;
      this.title = title;
      this.description = description;
      this.source = source;
   }

   /** The item that stands for no track. */
   public static AudioItem none() {
      return NONE;
   }

   public boolean hasTitle() {
      return !TextUtils.isEmpty(title);
   }

   public boolean isLocalAsset() {
      return source == Source.ASSET;
   }

   /** A file at an http(s) url can be downloaded into the cache. */
   public boolean isDownloadable() {
      return source == Source.FILE && url != null && (url.startsWith("http://") || url.startsWith("https://"));
   }

   /** The same track: same source and url. */
   public boolean isSameAs(final AudioItem other) {
      return other != null && other != NONE && this != NONE && source == other.source && TextUtils.equals(url, other.url);
   }

   /** Equal in every field; two nulls are equal. */
   public static boolean areEqual(final AudioItem a, final AudioItem b) {
      if (a == null || b == null) {
         return a == b;
      }
      return a.source == b.source && TextUtils.equals(a.url, b.url) && TextUtils.equals(a.title, b.title)
            && TextUtils.equals(a.description, b.description) && TextUtils.equals(a.artist, b.artist)
            && TextUtils.equals(a.album, b.album) && TextUtils.equals(a.year, b.year);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(final Parcel out, final int flags) {
      out.writeString(url);
      out.writeString(title);
      out.writeString(description);
      out.writeString(source.name());
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(final Parcel in) {
         final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         return item;
      }

      @Override
      public AudioItem[] newArray(final int size) {
         return new AudioItem[size];
      }
   };
}
