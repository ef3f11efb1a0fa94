/*
 * Keeps one playlist in a static volatile field: the later of onPlaylistLoaded and
 * onPlaylistExpanded wins, and any thread reads the current one.
 */
package com.valtavio.roro;

/**
 * Stand-in for the app's player service, which is not part of these files: it only keeps the
 * playlist that the playlist manager last told it of. It plays nothing.
 */
public class AudioService {

  private static volatile Playlist playlist;

  static Playlist getPlaylist() {
    return playlist;
  }

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
