/*
 * deliver finds the running ServiceController for an intent's service class, building and creating
 * one if none is held, and run passes the intent to onStartCommand and waits for the work. settle
 * then repeatedly idles and takes the next service intent that Robolectric's application recorded
 * as started, until none is left. The running map and the startId counter are shared by every
 * delivery. close must be called so that running services are destroyed and the receiver is
 * removed.
 */
package com.valtavio.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's services under Robolectric. Each service intent that is
 * started goes to the service the manifest declares, one instance per service while it runs; an
 * IntentService does its work on its own thread and is destroyed once it stops itself. The main
 * thread is run after each, and each local broadcast of the app is recorded.
 */
final class ServiceHost implements AutoCloseable {

	/**
	 * Each row is an action prefix followed by the suffixes appended to it; only these actions
	 * pass the recorder's filter.
	 */
	private static final String[][] BROADCASTS = {
		{"com.example.roro.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"},
		{"com.example.roro.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
		{"com.example.roro.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
		{"com.example.roro.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
		{"com.example.roro.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
		{Audioplayer_1605751035_69767ab3f0_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
	};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in the order received; tests clear it to look at one step at a time.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by service class name, so each service has at most one live instance; insertion order
	 * fixes the order in which close destroys them.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final PrintStream log;
	/**
	 * Incremented on every delivery, so each onStartCommand gets a new start id across all
	 * services.
	 */
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
			if (log != null) {
				log.println(describe(intent));
			}
		}
	};

	ServiceHost(PrintStream log) {
		this.log = log;
		IntentFilter filter = new IntentFilter();
		for (String[] group : BROADCASTS) {
			for (int i = 1; i < group.length; i++) {
				filter.addAction(group[0] + group[i]);
			}
		}
		// A filter with a category still matches intents that have no category, and it also
		// matches those that carry DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * Starts the intent's service, then each service intent started in turn, until none is left.
	 */
	<T extends Service> T start(Intent intent) {
		@SuppressWarnings("unchecked")
		T service = (T) deliver(intent);
		// Runs the services this one started in turn, such as a downloader started by the cache.
		settle();
		return service;
	}

	/**
	 * What Android hands a client that binds to the service.
	 */
	IBinder bind(Intent intent) {
		// Calls onBind directly on the held instance, creating it if needed; onStartCommand is not
		// called.
		IBinder binder = controller(intent).get().onBind(intent);
		settle();
		return binder;
	}

	void settle() {
		// Idling first lets AsyncTasks and main-thread work start more services before the queue
		// is checked; the loop ends only when the queue is empty.
		for (Intent next; ; ) {
			idle();
			next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			deliver(next);
		}
	}

	/**
	 * Waits for the AsyncTasks started so far, then runs the main thread.
	 */
	void idle() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so when this latch task
		// runs, every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Then runs what those tasks posted to the main thread, such as onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The recorded broadcasts of one sender, named as AudioCache.SAVED or PlaylistManager.ERROR.
	 */
	List<String> actions(String sender) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// For example com.example.roro.AudioCache.broadcast.SAVED becomes AudioCache.SAVED.
			String action = intent.getAction().replace("com.example.roro.", "").replace(".broadcast", "")
				.replace(Audioplayer_1605751035_69767ab3f0_PlaylistManager.getActionPrefix(), "PlaylistManager.");
			// The added dot stops AudioCache from also matching AudioCacheSaver or
			// AudioCacheLoader.
			if (action.startsWith(sender + ".")) {
				actions.add(action);
			}
		}
		return actions;
	}

	private ServiceController<? extends Service> controller(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				// Throws NameNotFoundException when the manifest does not declare the service, so
				// an undeclared service fails here instead of running.
				app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
				// create() runs onCreate before the first intent is delivered.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
				throw new IllegalStateException("No service declared for " + intent, e);
			}
			running.put(name, controller);
		}
		return controller;
	}

	/**
	 * Hands the intent to its service without running what it starts.
	 */
	Service deliver(Intent intent) {
		ServiceController<? extends Service> controller = controller(intent);
		Service service = run(controller, intent);
		// An IntentService that has stopped itself is destroyed and forgotten, so the next intent
		// for it creates a fresh instance.
		if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
			controller.destroy();
			running.remove(intent.getComponent().getClassName());
		}
		return service;
	}

	/**
	 * Hands the intent to this instance of its service, waits for an IntentService's work, then
	 * runs the main thread.
	 */
	<T extends Service> T run(ServiceController<T> controller, Intent intent) {
		T service = controller.withIntent(intent).startCommand(0, ++startId).get();
		if (service instanceof IntentService) {
			// An IntentService handles intents on its own looper; idling that looper runs
			// onHandleIntent before this call returns.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
		idle();
		return service;
	}

	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction());
		if (intent.getExtras() != null) {
			// Sorted keys keep the text the same from run to run.
			for (String key : new TreeSet<>(intent.getExtras().keySet())) {
				text.append("\n    ").append(key.replace("com.example.roro.extra.", "").replace("com.exampleuser.roro.PlaylistManager.extra.", ""))
					.append(" = ").append(intent.getExtras().get(key));
			}
		}
		return text.toString();
	}

	@Override
	public void close() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		// Removes the receiver so it does not stay on the shared LocalBroadcastManager after this
		// host is closed.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
}
