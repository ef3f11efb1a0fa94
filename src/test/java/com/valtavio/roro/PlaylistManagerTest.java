/*
 * Tests the playlist manager service: expanding the current playlist from string-array resources,
 * saving it to a named file, loading it back, and the error and cancel paths. Every result arrives
 * as a local broadcast with a STATUS extra, and the manager also keeps a status that getStatus
 * returns. The current playlist is static and is shared with AudioService, so setUp clears it
 * before each test. Expansion makes one track per entry of the files array, so track counts are
 * checked against that array's length.
 */
package com.valtavio.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * This prefix differs from the audio cache's; ServiceHost.describe strips both.
   */
  private static final String EXTRA = "com.exampleuser.roro.PlaylistManager.extra.";
  private ServiceHost host;

  @Before
  public void setUp() {
    host = new ServiceHost(null);
    // Clears the static playlist left by an earlier test.
    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void tearDown() {
    host.close();
  }

  private Intent action(String action) {
    return new Intent(Audioplayer_1605751035_69767ab3f0_PlaylistManager.getActionPrefix() + "action." + action, null,
        host.app, Audioplayer_1605751035_69767ab3f0_PlaylistManager.class);
  }

  private Intent expand() {
    // EXPAND with the four array resources it reads; index i of each array becomes the file,
    // title, description and type of track i.
    return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
        .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
  }

  private String lastStatus() {
    // STATUS extra of the most recently recorded broadcast.
    return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
  }

  @Test
  public void expandThenSaveThenLoadGivesPlaylistBack() {
    Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("p1", "Morning");
    empty.author = "Ann";
    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(empty.build());
    // SAVE_AFTER_EXPANDING chains a save to "list" after the expansion, which gives the two
    // broadcasts in that order.
    host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "list"));
    assertEquals(Arrays.asList("PlaylistManager.PLAYLIST_EXPANDED", "PlaylistManager.PLAYLIST_SAVED"), host.actions("PlaylistManager"));
    String[] files = host.app.getResources().getStringArray(android.R.array.phoneTypes);
    Playlist expanded = Audioplayer_1605751035_69767ab3f0_PlaylistManager.getCurrentPlaylist();
    assertEquals(files.length, expanded.tracks.size());
    // Expansion also hands the same playlist instance to AudioService.
    assertSame(expanded, AudioService.getPlaylist());
    assertEquals(files[1], expanded.tracks.get(1).file);
    assertEquals(host.app.getResources().getStringArray(android.R.array.emailAddressTypes)[1], expanded.tracks.get(1).title);
    // The kept status is SAVED after saving and FRESH after the load below.
    assertEquals(PlaylistStatus.SAVED, Audioplayer_1605751035_69767ab3f0_PlaylistManager.getStatus(host.app));

    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(null);
    host.broadcasts.clear();
    // A load intent for the file saved above; the playlist was cleared first, so whatever becomes
    // current must come from the file.
    host.start(Audioplayer_1605751035_69767ab3f0_PlaylistManager.newLoadIntent(host.app, "list"));
    assertEquals(Arrays.asList("PlaylistManager.PLAYLIST_LOADED"), host.actions("PlaylistManager"));
    assertEquals("p1", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Audioplayer_1605751035_69767ab3f0_PlaylistManager.getCurrentPlaylist();
    assertEquals("Morning", loaded.title);
    assertEquals("Ann", loaded.author);
    assertEquals(files.length, loaded.tracks.size());
    assertEquals(expanded.tracks.get(2).type, loaded.tracks.get(2).type);
    assertSame(loaded, AudioService.getPlaylist());
    assertEquals(PlaylistStatus.FRESH, Audioplayer_1605751035_69767ab3f0_PlaylistManager.getStatus(host.app));
    assertFalse(Audioplayer_1605751035_69767ab3f0_PlaylistManager.isLoadingOrExpanding(host.app));
  }

  @Test
  public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
    host.start(Audioplayer_1605751035_69767ab3f0_PlaylistManager.newLoadIntent(host.app, "absent"));
    assertEquals("PlaylistManager.PLAYLIST_NOT_LOADED", host.actions("PlaylistManager").get(0));
    assertEquals("NOT_FOUND", lastStatus());

    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Old").build());
    host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
    // Waits so that the saved file is older than the 10 ms MAX_AGE_MILLISECS below, which makes
    // the load report STALE.
    Thread.sleep(20);
    host.start(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    // Index 2 because 0 is the NOT_FOUND result and 1 is PLAYLIST_SAVED.
    assertEquals("PlaylistManager.PLAYLIST_NOT_LOADED", host.actions("PlaylistManager").get(2));
    assertEquals("STALE", lastStatus());

    // LOAD without a FILENAME is an ERROR with ERROR_LOADING, recorded as the fourth broadcast.
    host.start(action("LOAD"));
    assertEquals("PlaylistManager.ERROR", host.actions("PlaylistManager").get(3));
    assertEquals("ERROR_LOADING", lastStatus());
  }

  @Test
  public void expandWithoutPlaylistAndSaveWithoutNameReportErrors() {
    // Expanding with no current playlist fails with ERROR_EXPANDING.
    host.start(expand());
    assertEquals(Arrays.asList("PlaylistManager.ERROR"), host.actions("PlaylistManager"));
    assertEquals("ERROR_EXPANDING", lastStatus());

    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p3", "Any").build());
    // SAVE without a FILENAME fails, and the manager's kept status also becomes ERROR_SAVING.
    host.start(action("SAVE"));
    assertEquals("ERROR_SAVING", lastStatus());
    assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1605751035_69767ab3f0_PlaylistManager.getStatus(host.app));
  }

  @Test
  public void cancelledManagerEndsLoadAndExpansionAsCancelled() {
    Audioplayer_1605751035_69767ab3f0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p4", "Any").build());
    // Built by hand so that every following intent goes to this one instance, which has already
    // received CANCEL.
    ServiceController<Audioplayer_1605751035_69767ab3f0_PlaylistManager> manager =
        Robolectric.buildService(Audioplayer_1605751035_69767ab3f0_PlaylistManager.class).create();
    manager.withIntent(action("CANCEL")).startCommand(0, 1);
    // host.run hands the intent to this instance without building a new one.
    host.run(manager, Audioplayer_1605751035_69767ab3f0_PlaylistManager.newLoadIntent(host.app, "any"));
    assertEquals("CANCELLED_LOADING", lastStatus());
    host.run(manager, expand());
    assertEquals("CANCELLED_EXPANDING", lastStatus());
    // Both cancellations are reported as ERROR broadcasts, told apart only by their STATUS.
    assertEquals(Arrays.asList("PlaylistManager.ERROR", "PlaylistManager.ERROR"), host.actions("PlaylistManager"));
    manager.destroy();
  }
}
