/*
 * Tests the audio cache service by starting or binding it through a ServiceHost, while a
 * TestServer serves two audio files and one HTML page. Each test either calls the bound service
 * object directly or sends it action intents. It then checks the recorded local broadcasts, the
 * service's item map and the files on disk. setUp builds a fresh host and server for every test
 * and tearDown closes both, so no service instance, recorded broadcast or request count carries
 * over from one test to the next.
 */
package com.valtavio.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's extra keys; the tests append names such as STATUS, FILE, FROM_URI or
	 * TO_PATH to it.
	 */
	static final String EXTRA = "com.example.roro.extra.";
	private ServiceHost host;
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		// A null log means broadcasts are recorded but not printed.
		host = new ServiceHost(null);
		// Path, content type and content triples; /page.mp3 is served as text/html, which the
		// failure test expects the service to reject.
		server = new TestServer("/a.mp3", "audio/mpeg", "first file", "/b.mp3", "audio/mpeg", "second file", "/page.mp3", "text/html", "<html></html>");
	}

	@After
	public void tearDown() {
		host.close();
		server.close();
	}

	static Intent action(ServiceHost host, String action) {
		// An explicit intent naming AudioCacheService, so the host finds the service from the
		// component rather than from the action.
		return new Intent("com.example.roro.AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	@SuppressWarnings("unchecked")
	static AudioCacheService bind(ServiceHost host) {
		// The binder is cast to LocalBinder to reach the service instance, which the tests then
		// use as an AudioCacheControl or call directly.
		return ((LocalBinder<AudioCacheService>) host.bind(action(host, "START"))).getService();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void boundClientReadsAndSetsItemsAndHearsEachStatusChange() {
		AudioCacheControl cache = bind(host);
		List<String> heard = new ArrayList<>();
		cache.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		cache.setItemStatus("u", CacheItem.Status.QUEUED);
		cache.setItemProgressState("u", 40, CacheItem.Status.DOWNLOADING);
		cache.setItemProgress("u", 50);
		cache.setItemPinned("u", true);
		// Runs the main thread so that queued broadcasts and listener calls arrive before the
		// assertions.
		host.idle();

		// Four updates give only two notifications: the progress-only update and the pin change do
		// not count as status changes.
		assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING"), heard);
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.STATUS_CHANGE"), host.actions("AudioCache"));
		assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("u", host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
		assertTrue(cache.containsItem("u"));
		assertEquals(50, cache.getItem("u").progress);
		assertTrue(cache.getItem("u").pinned);
		// Pinned without a file is not saved
		assertFalse(cache.isSaved("u"));
		assertFalse(cache.containsItem("v"));
		// An unknown uri still gives an item, in READY status.
		assertEquals(CacheItem.Status.READY, cache.getItem("v").status);
	}

	@Test
	public void downloadIntentCachesFileSendsAutoplayAndSavesMap() throws Exception {
		// A missing cache file still becomes the current one
		host.start(action(host, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "downloads"));
		Intent play = new Intent("play");
		// The service fires this immutable PendingIntent after the download, so it shows up among
		// the application's ordinary broadcasts rather than the local ones.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/a.mp3"))
			.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		String path = service.getFilePath(server.url("/a.mp3"));
		assertEquals("first file", read(path));
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertEquals("a.mp3", service.getFileName(server.url("/a.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(server.url("/a.mp3")).status);
		assertTrue(service.isSaved(server.url("/a.mp3")));
		List<String> actions = host.actions("AudioCache");
		// The first broadcast is the ERROR from loading the missing "downloads" file; that file
		// still becomes current, which is why the save later creates it.
		assertEquals("AudioCache.ERROR", actions.get(0));
		assertTrue(actions.toString(), actions.indexOf("AudioCache.DOWNLOADING") < actions.indexOf("AudioCache.DOWNLOADED"));
		assertTrue(actions.indexOf("AudioCache.DOWNLOADED") < actions.indexOf("AudioCache.SAVED"));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// The foreground notification is gone once the download has ended.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(host.app.getFileStreamPath("downloads").exists());
	}

	@Test
	public void secondUrlGetsOwnFileAndCachedUrlIsNotFetchedAgain() throws Exception {
		AudioCacheService service = bind(host);
		// Both calls return true because each uri is queued; settle then runs the queued
		// downloads.
		assertTrue(service.enqueueDownload(server.url("/a.mp3")));
		assertTrue(service.enqueueDownload(server.url("/b.mp3")));
		host.settle();
		assertEquals("second file", read(service.getFilePath(server.url("/b.mp3"))));
		assertEquals("first file", read(service.getFilePath(server.url("/a.mp3"))));
		assertTrue(shadowOf(service).isForegroundStopped());

		host.broadcasts.clear();
		host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/a.mp3")));
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.ALREADY_IN_CACHE"), host.actions("AudioCache"));
		assertEquals(service.getFilePath(server.url("/a.mp3")), host.broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
		// A single request for /a.mp3 shows that the second DOWNLOAD was answered from the cache.
		assertEquals(1, (int) server.hits.get("/a.mp3"));
		// No notification is left up for a download that never started
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedFetchesMarkItemErrorWithMessage() {
		AudioCacheService service = bind(host);
		// An empty uri is refused with false and sends no ERROR broadcast, which is why exactly
		// two messages are expected below.
		assertFalse(service.startDownload("", false, false, null));
		host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/missing.mp3")));
		host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/page.mp3")));

		List<String> messages = new ArrayList<>();
		for (Intent broadcast : host.broadcasts) {
			if (broadcast.getAction().equals("com.example.roro.AudioCache.broadcast.ERROR")) {
				messages.add(broadcast.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
		assertEquals(messages.toString(), 2, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("404"));
		assertTrue(messages.get(1), messages.get(1).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(server.url("/missing.mp3")).status);
		assertEquals(CacheItem.Status.ERROR, service.getItem(server.url("/page.mp3")).status);
		// The rejected HTML body leaves no file at the path the item would have used.
		assertFalse(new File(service.getFilePath(server.url("/page.mp3"))).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFileAndUnpinsItem() {
		AudioCacheService service = host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/a.mp3")));
		String path = service.getFilePath(server.url("/a.mp3"));
		host.broadcasts.clear();
		host.start(action(host, "DELETE").putExtra(EXTRA + "FROM_URI", server.url("/a.mp3")));

		assertFalse(new File(path).exists());
		assertFalse(service.getItem(server.url("/a.mp3")).pinned);
		assertEquals(CacheItem.Status.READY, service.getItem(server.url("/a.mp3")).status);
		// The item goes back to READY before DELETED is sent, and DELETED carries the removed
		// path.
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.DELETED"), host.actions("AudioCache"));
		assertEquals(path, host.broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));

		host.broadcasts.clear();
		// Deleting a uri with no cached file returns false and broadcasts nothing.
		assertFalse(service.deleteCachedFile(server.url("/b.mp3")));
		host.idle();
		assertEquals(0, host.broadcasts.size());
	}

	@Test
	public void fullMapDropsEldestUnpinnedEntryAndDeletesItsFile() {
		AudioCacheService service = host.start(action(host, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/a.mp3")));
		service.setItemStatus("pinned", CacheItem.Status.READY);
		service.setItemPinned("pinned", true);
		String path = service.getFilePath(server.url("/a.mp3"));
		// Unpinned so that eviction may choose it.
		service.setItemPinned(server.url("/a.mp3"), false);
		host.broadcasts.clear();
		// With a.mp3 and "pinned" already present, this fills the map to exactly defaultCacheSize
		// entries, so nothing is evicted yet.
		for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
			service.setItemStatus("u" + i, CacheItem.Status.READY);
		}
		host.idle();
		assertTrue(service.containsItem(server.url("/a.mp3")));

		// Each of the two extra items evicts the eldest unpinned entry: first a.mp3, then u0,
		// while "pinned" stays.
		service.setItemStatus("last", CacheItem.Status.READY);
		service.setItemStatus("over", CacheItem.Status.READY);
		host.idle();
		assertFalse(service.containsItem(server.url("/a.mp3")));
		assertFalse(new File(path).exists());
		assertTrue(service.containsItem("pinned"));
		// The next eldest unpinned entry has no file, so only the first is reported
		assertFalse(service.containsItem("u0"));
		assertTrue(host.actions("AudioCache").contains("AudioCache.DELETED"));
		// The first and last DELETED are the same broadcast, so exactly one was sent.
		assertEquals(1, host.actions("AudioCache").lastIndexOf("AudioCache.DELETED") - host.actions("AudioCache").indexOf("AudioCache.DELETED") + 1);
	}
}
