/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE: loading and saving go through a Playlist.PlaylistCache, and expansion
 * rebuilds the current playlist from four string-array resources with a Playlist.PlaylistExpander.
 * Every status change passes through setStatus, which also commits it to shared preferences so the
 * static helpers can read it from any context. The static activePlaylist is replaced after a
 * successful load or expansion and is the input to EXPAND and SAVE.
 */
package com.valtavio.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605751035_69767ab3f0_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * Shared across instances and callers; EXPAND and SAVE read it, and successful LOAD and EXPAND
   * replace it.
   */
  private static Playlist activePlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistCache cache;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  public Audioplayer_1605751035_69767ab3f0_PlaylistManager() {
    super("Audioplayer_1605751035_69767ab3f0_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A maximum age of 0 turns off the age check in loadPlaylist, so a load started with this intent
   * accepts a cache of any age.
   */
  static Intent newLoadIntent(Context context, String str) {
    Intent intent = new Intent("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.action.LOAD", null, context, Audioplayer_1605751035_69767ab3f0_PlaylistManager.class);
    intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME", str);
    intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null. A cancelled or failed cache returns null without changing
   * the status, so it stays at LOADING as the caller set it. The other outcomes set FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    PlaylistStatus errorStatus;
    Playlist playlist = null;
    this.cache = new Playlist.PlaylistCache();
    try {
      long currentTimeMillis = System.currentTimeMillis();
      this.cache.load(this, fileName);
      if (this.cache.isCancelled() || this.cache.state == Playlist.PlaylistCache.CacheState.FAILED) {
        return null;
      }
      // A positive maximum age rejects cached playlists that are too old or dated in the future
      long age = currentTimeMillis - this.cache.timestamp;
      // With a one-day limit of 86400000, a cache saved two days earlier has an age of 172800000
      // and is STALE. A limit of zero or less skips the check.
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = new Playlist(this.cache, this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException notFound) {
      errorStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException ioException) {
      ioException.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(errorStatus);
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager", Context.MODE_PRIVATE);
    // saveStatus writes the enum constant's name, which valueOf parses back. A missing key or null
    // preferences give UNKNOWN.
    return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix() {
    return "com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    activePlaylist = playlist;
  }

  /**
   * Null or empty input fails before any cache is built. On success PLAYLIST_SAVED carries the
   * file name, and any failure sends the error broadcast with ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.cache = new Playlist.PlaylistCache(playlist);
    try {
      this.cache.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    } catch (IOException ioException) {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
  }

  /**
   * Keeps the field and the stored copy in step, so sendErrorBroadcast and the static getStatus
   * report the same value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it. This runs from onHandleIntent, so the wait does not hold up the main thread.
        edit.commit();
      }
    }
  }

  /**
   * Reads the status field, so setStatus must run first or the broadcast carries the previous
   * status. The file name and playlist ID are added only when non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.exampleuser.roro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return activePlaylist;
  }

  /**
   * These helpers read the persisted status rather than a service instance, so callers can use
   * them whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marks a pending or running cache as CANCELLED unless a save is in progress, so a running
    // save is not cancelled here.
    if (!(this.status == PlaylistStatus.SAVING || this.cache == null || (this.cache.state != Playlist.PlaylistCache.CacheState.PENDING && this.cache.state != Playlist.PlaylistCache.CacheState.RUNNING))) {
      this.cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
    }
    if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpansionState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpansionState.RUNNING)) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; newLoadIntent supplies 0.
        long maxAgeMillis = intent.getLongExtra("com.exampleuser.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
          return;
        }
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked before the result, so a load interrupted by CANCEL reports
        // CANCELLED_LOADING even if loadPlaylist returned a playlist.
        if (this.cancelled || ((this.cache != null && this.cache.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(fileName, null);
        } else if (loaded != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // activePlaylist is set before the broadcast, so receivers can read it through
          // getCurrentPlaylist.
          activePlaylist = loaded;
          loadedIntent.putExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.exampleuser.roro.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        } else {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.exampleuser.roro.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if ("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          // Each resource ID defaults to 0 and goes to getStringArray, so the intent must name
          // real string-array resources for all four.
          int filesResId = intent.getIntExtra("com.exampleuser.roro.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.exampleuser.roro.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.exampleuser.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.exampleuser.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME");
          // A null file name does not clear the flag, because only the empty string is excluded.
          // savePlaylist then rejects the null name with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.exampleuser.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          if (!this.cancelled) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander takes the current playlist's ID and title, and its description,
              // category, author and artwork are set before expand and build run.
              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = currentPlaylist.description;
              this.expander.category = currentPlaylist.category;
              this.expander.author = currentPlaylist.author;
              this.expander.artwork = currentPlaylist.artwork;
              playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          // Cancellation is checked first. A null playlist that was not cancelled, for example
          // when resources are unavailable, ends in ERROR_EXPANDING.
          if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            activePlaylist = playlist;
            expandedIntent.putExtra("com.exampleuser.roro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or the error. The status moves from EXPANDED to SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries no ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if ("com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current playlist
        // or file name.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.exampleuser.roro.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as the intent arrives, before it is queued, so the flags reach
    // work already running on the worker thread.
    if (intent != null && "com.exampleuser.roro.Audioplayer_1605751035_69767ab3f0.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.cache != null) {
        this.cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent has no branch for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
