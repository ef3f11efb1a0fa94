/*
 * Runs in a fixed order: start the service, load the cache, one download per non-empty URL, save
 * the cache, then load the playlist. Finally it prints each distinct URL's entry from the service
 * instance that the first send returned.
 */
package com.valtavio.roro;

import android.content.Intent;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run as the README says (not a test): with Robolectric as the host, it sends
 * the intents that an app sends to AudioCacheService and the playlist manager, hands each service
 * intent that they start to the declared service, and prints each broadcast that comes back.
 * Properties: urls (comma-separated), cache (cache file name), playlist (playlist file name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

	@Test
	public void run() {
		String cache = System.getProperty("cache", "audio-cache");
		// An empty property splits to one empty string, and a,,b gives an empty middle one; both
		// are skipped below.
		String[] urls = System.getProperty("urls", "").split(",");
		// The host closes when the block ends, even on failure.
		try (ServiceHost host = new ServiceHost(System.out)) {
			AudioCacheService service = send(host, new Intent("com.example.roro.AudioCache.action.START"));
			send(host, new Intent("com.example.roro.AudioCache.action.LOAD_CACHE").putExtra("com.example.roro.extra.FILENAME", cache));
			for (String url : urls) {
				if (!url.isEmpty()) {
					send(host, new Intent("com.example.roro.AudioCache.action.DOWNLOAD").putExtra("com.example.roro.extra.FROM_URI", url));
				}
			}
			send(host, new Intent("com.example.roro.AudioCache.action.SAVE_CACHE").putExtra("com.example.roro.extra.FILENAME", cache));
			System.out.println("\n> playlist LOAD");
			host.start(Audioplayer_1605751035_69767ab3f0_PlaylistManager.newLoadIntent(host.app, System.getProperty("playlist", "playlist")));

			System.out.println("\nCached items in " + service.getCacheDirectory() + ":");
			// The set drops repeated URLs but keeps them in the order they first appear.
			for (String url : new LinkedHashSet<>(Arrays.asList(urls))) {
				CacheItem item = service.getItem(url);
				System.out.println("  " + url + ": " + item.status + (item.pinned ? ", pinned, " : ", ") + service.getFilePath(url));
			}
		}
	}

	private static AudioCacheService send(ServiceHost host, Intent intent) {
		// Every intent is made explicit for AudioCacheService and printed before the host starts
		// it. The returned instance is what the first call keeps.
		intent.setClass(host.app, AudioCacheService.class);
		System.out.println("\n> " + ServiceHost.describe(intent));
		return host.start(intent);
	}
}
