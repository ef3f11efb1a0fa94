/*
 * Text fields of a playlist and its tracks turn null into empty, so writeUTF in save never meets
 * null, and tracks are copied into an unmodifiable list. PlaylistCache and PlaylistExpander keep a
 * volatile state that another thread can set to CANCELLED, and their loops check it once per track
 * and stop early. The file holds the save time, six playlist fields, a track count and four
 * strings per track, and load reads them back in that order.
 */
package com.valtavio.roro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: what it is, and its tracks. PlaylistCache keeps one in a file, and
 * PlaylistExpander builds one from lists of track files.
 */
public class Playlist {

  public final String id;
  public final String title;
  public final String description;
  public final String category;
  public final String author;
  public final String artwork;
  public final List<Track> tracks;

  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
      this.file = text(file);
      this.title = text(title);
      this.description = text(description);
      this.type = text(type);
    }
  }

  private Playlist(String id, String title, String description, String category, String author, String artwork, List<Track> tracks) {
    this.id = text(id);
    this.title = text(title);
    this.description = text(description);
    this.category = text(category);
    this.author = text(author);
    this.artwork = text(artwork);
    // Copied, so later additions to an expander's list do not show in a built playlist.
    this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
  }

  /**
   * The playlist that a loaded cache holds.
   */
  Playlist(PlaylistCache cache, Context context) {
    // Takes every field from the cache's playlist, which must have been set by a finished load or
    // by the constructor; a null one throws NullPointerException.
    this(cache.playlist.id, cache.playlist.title, cache.playlist.description, cache.playlist.category,
        cache.playlist.author, cache.playlist.artwork, cache.playlist.tracks);
  }

  private static String text(String value) {
    return value != null ? value : "";
  }

  /**
   * Reads and writes a playlist, with the time it was saved, in the app's files folder.
   */
  public static class PlaylistCache {

    public enum CacheState {
      PENDING,
      RUNNING,
      FINISHED,
      CANCELLED,
      FAILED
    }

    /**
     * Volatile so that a CANCELLED written from another thread is seen by load's loop.
     */
    volatile CacheState state = CacheState.PENDING;
    /**
     * Milliseconds since the epoch of the last save, set by save and by a load that finishes.
     */
    long timestamp;
    private Playlist playlist;

    PlaylistCache() {
    }

    PlaylistCache(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == CacheState.CANCELLED;
    }

    /**
     * A missing file throws FileNotFoundException; a cancelled cache reads nothing more.
     */
    void load(Context context, String fileName) throws IOException {
      state = CacheState.RUNNING;
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
        long savedAt = in.readLong();
        String id = in.readUTF();
        String title = in.readUTF();
        String description = in.readUTF();
        String category = in.readUTF();
        String author = in.readUTF();
        String artwork = in.readUTF();
        List<Track> tracks = new ArrayList<>();
        // Checked per track, so a cancel midway drops the tracks read so far.
        for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
          tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        // A cancelled load returns without touching timestamp or playlist, so the cache keeps what
        // it had and stays CANCELLED.
        if (isCancelled()) {
          return;
        }
        timestamp = savedAt;
        playlist = new Playlist(id, title, description, category, author, artwork, tracks);
        state = CacheState.FINISHED;
      } catch (IOException e) {
        state = CacheState.FAILED;
        throw e;
      }
    }

    void save(Context context, String fileName) throws IOException {
      state = CacheState.RUNNING;
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
        // Set before writing, so it changes even when the write then fails.
        timestamp = System.currentTimeMillis();
        out.writeLong(timestamp);
        // This order must match the order of load's reads.
        for (String field : new String[] {playlist.id, playlist.title, playlist.description, playlist.category, playlist.author, playlist.artwork}) {
          out.writeUTF(field);
        }
        out.writeInt(playlist.tracks.size());
        for (Track track : playlist.tracks) {
          out.writeUTF(track.file);
          out.writeUTF(track.title);
          out.writeUTF(track.description);
          out.writeUTF(track.type);
        }
        state = CacheState.FINISHED;
      } catch (IOException e) {
        state = CacheState.FAILED;
        throw e;
      }
    }
  }

  /**
   * Builds a playlist of the given id and title with one track per file.
   */
  public static class PlaylistExpander {

    public enum ExpansionState {
      PENDING,
      RUNNING,
      EXPANDED,
      CANCELLED
    }

    volatile ExpansionState state = ExpansionState.PENDING;
    /**
     * Set directly before build; null ones become empty.
     */
    String description;
    String category;
    String author;
    String artwork;
    private final String id;
    private final String title;
    private final List<Track> tracks = new ArrayList<>();

    PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * Titles, descriptions and types shorter than files leave the rest of the tracks' fields
     * empty.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // A cancel before expand keeps CANCELLED, and the loop then adds nothing.
      if (!isCancelled()) {
        state = ExpansionState.RUNNING;
      }
      // Each call appends, so two calls concatenate. For example, files {a, b, c} with titles {x}
      // give tracks (a, x), (b, empty) and (c, empty). A null array counts as empty.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
      }
      if (!isCancelled()) {
        state = ExpansionState.EXPANDED;
      }
      return this;
    }

    private static String at(String[] values, int index) {
      return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Uses the tracks as they are at this moment, so a build after a cancel holds those added
     * before it.
     */
    Playlist build() {
      return new Playlist(id, title, description, category, author, artwork, tracks);
    }

    void cancel() {
      state = ExpansionState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpansionState.CANCELLED;
    }
  }
}
