/*
 * Checks the cache file's lifecycle through the service, each test on its own ServiceHost: saving,
 * skipping unchanged saves, loading and how it is ordered against a running save, merging an old
 * file, and recording a download that ends after a switch. Results are read back from disk with
 * readFile, and host.actions gives one sender's broadcasts in order as Sender.RESULT.
 */
package com.valtavio.roro;

import static com.valtavio.roro.AudioCacheServiceTest.EXTRA;
import static com.valtavio.roro.AudioCacheServiceTest.action;
import static com.valtavio.roro.AudioCacheServiceTest.bind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

	private ServiceHost host;

	@Before
	public void setUp() {
		host = new ServiceHost(null);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * The cache file as the app's next run finds it, with no map registered under its name.
	 */
	private AudioCacheMap readFile(String filename) throws Exception {
		// Capacity 10 is more than any test stores, so reading evicts nothing and deletes no
		// files.
		AudioCacheService.registerCacheMap(filename, null);
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.readFrom(host.app, filename);
		return map;
	}

	private Intent named(String action, String filename) {
		return action(host, action).putExtra(EXTRA + "FILENAME", filename);
	}

	@Test
	public void saveWritesMapAndSkipsUnchangedMapWhenAsked() throws Exception {
		AudioCacheService service = bind(host);
		// Makes the map differ from any saved file, and sends STATUS_CHANGE because the entry is
		// new.
		service.setItemStatus("u", CacheItem.Status.QUEUED);
		host.start(named("SAVE_CACHE", "save-a"));
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.SAVED"), host.actions("AudioCache"));
		assertEquals("save-a", host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, readFile("save-a").getItem("u").status);

		// Nothing changed since the save, so no second saver starts.
		host.start(named("SAVE_CACHE", "save-a").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(1, host.actions("AudioCacheSaver").size());
		assertNull(shadowOf(host.app).getNextStartedService());

		// A change made after the saver wrote the map, before its result arrives, is saved next
		service.saveCache("save-a");
		// The saver is run by hand on the intent that saveCache started, so its write comes before
		// the change below.
		AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
		saver.onHandleIntent(shadowOf(host.app).getNextStartedService());
		// Puts the change at a later clock reading than the write.
		Thread.sleep(2);
		service.setItemStatus("during", CacheItem.Status.QUEUED);
		// Lets the saver's result arrive only after the change.
		host.idle();
		host.start(named("SAVE_CACHE", "save-a").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertTrue(readFile("save-a").contains("during"));
	}

	@Test
	public void loadMakesSavedEntriesCurrentAndLaterChangeIsSavedOnStop() throws Exception {
		AudioCacheService first = bind(host);
		first.setItemStatus("saved", CacheItem.Status.DOWNLOADED);
		first.saveCache("load-a");
		host.settle();
		host.close();
		// Clearing the registration makes the next host start as a new run would.
		AudioCacheService.registerCacheMap("load-a", null);

		host = new ServiceHost(null);
		// A missing file gives FILE_NOT_FOUND from the loader and ERROR from the service.
		host.start(named("LOAD_CACHE", "missing"));
		assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND"), host.actions("AudioCacheLoader"));
		assertEquals(Arrays.asList("AudioCache.ERROR"), host.actions("AudioCache"));
		AudioCacheService service = host.start(named("LOAD_CACHE", "load-a"));
		assertEquals(Arrays.asList("AudioCache.ERROR", "AudioCache.LOADED"), host.actions("AudioCache"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").status);

		// Closing the host with this change unsaved must leave a save behind, which the next
		// host's settle runs.
		service.setItemStatus("later", CacheItem.Status.QUEUED);
		host.close();
		host = new ServiceHost(null);
		host.settle();
		assertEquals(Arrays.asList("AudioCacheSaver.SAVED"), host.actions("AudioCacheSaver"));
		AudioCacheMap saved = readFile("load-a");
		assertTrue(saved.contains("saved"));
		assertTrue(saved.contains("later"));
	}

	@Test
	public void loadWaitsForRunningSaveOfSameFile() throws Exception {
		AudioCacheService service = bind(host);
		service.setItemStatus("u", CacheItem.Status.QUEUED);
		service.saveCache("queued");
		// The saver's intent is held back, so the save is still running when the load arrives.
		Intent saver = shadowOf(host.app).getNextStartedService();
		host.deliver(named("LOAD_CACHE", "queued"));
		// No loader starts while the save runs
		assertNull(shadowOf(host.app).getNextStartedService());

		// Running the saver lets the held load start, hence SAVED comes before LOADED.
		host.start(saver);
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.SAVED", "AudioCache.LOADED"), host.actions("AudioCache"));
		assertTrue(service.containsItem("u"));

		// A load that ends after a switch back to the saving file is dropped, and a later load of
		// its file still runs
		new AudioCacheMap(10, null).writeTo(host.app, "earlier");
		service.saveCache("queued");
		// Takes the saver's intent off the started list, so the next one read is the loader's.
		shadowOf(host.app).getNextStartedService();
		host.deliver(named("LOAD_CACHE", "earlier"));
		Intent earlier = shadowOf(host.app).getNextStartedService();
		// Switches back to the file being saved while the load of earlier is still out.
		host.deliver(named("LOAD_CACHE", "queued"));
		host.start(earlier);
		host.start(named("LOAD_CACHE", "earlier"));
		// The last LOADED belongs to the repeated load of earlier, as its file name shows; the
		// first loader's result added none.
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.SAVED", "AudioCache.LOADED", "AudioCache.LOADED"), host.actions("AudioCache"));
		assertEquals("earlier", host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void mergeFoldsOldFileIntoCurrentMapAndDeletesIt() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus("old-entry", CacheItem.Status.DOWNLOADED);
		old.writeTo(host.app, "old");
		AudioCacheService service = bind(host);
		service.setItemStatus("current-entry", CacheItem.Status.READY);
		// The loader is started directly, with MERGE_AND_DELETE set.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));

		// Index 1, because STATUS_CHANGE for current-entry comes first.
		assertEquals("AudioCache.LOADED", host.actions("AudioCache").get(1));
		assertTrue(service.containsItem("old-entry"));
		assertTrue(service.containsItem("current-entry"));
		assertFalse(host.app.getFileStreamPath("old").exists());
		// The merged name is recorded as not found in the service's preferences and is not left
		// registered.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
		assertNull(AudioCacheService.getCacheMap("old"));
	}

	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
		try (TestServer server = new TestServer("/late.mp3", "audio/mpeg", "late")) {
			host.start(named("LOAD_CACHE", "switch-a"));
			AudioCacheService service = bind(host);
			service.enqueueDownload(server.url("/late.mp3"));
			// Switching to switch-b while the download queued under switch-a is still out sends
			// its result to the updater.
			host.start(named("LOAD_CACHE", "switch-b"));

			assertEquals(Arrays.asList("AudioCacheUpdater.SAVED"), host.actions("AudioCacheUpdater"));
			assertTrue(host.actions("AudioCache").contains("AudioCache.DOWNLOADED"));
			assertFalse(service.containsItem(server.url("/late.mp3")));
			CacheItem recorded = readFile("switch-a").getItem(server.url("/late.mp3"));
			assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
			assertTrue(recorded.pinned);
			// The path's name comes from the URL's last segment, as generateFileName builds it.
			assertTrue(recorded.filePath.endsWith("late.mp3"));
			// By the end, the service has called stopForeground.
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}
}
