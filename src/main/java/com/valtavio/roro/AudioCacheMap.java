/*
 * Entries are mutable CacheItems in a LinkedHashMap kept in insertion order, so eviction starts at
 * the oldest added URI, and updating an existing key keeps its place. Every setter goes through
 * add, which creates a READY entry for an unknown URI and so may evict another. writeTo and
 * readFrom share one layout: a count, then for each entry the URI, path, progress, pin flag and
 * status name.
 */
package com.valtavio.roro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, keyed by the URI they were downloaded from, eldest first. It holds at
 * most capacity entries: a new entry past that drops the eldest unpinned one and deletes its file.
 * Its methods are synchronized, as the saver and updater services read and write maps on their
 * own threads.
 */
public class AudioCacheMap {
	
	interface DeleteResultListener {
		void onDeleteResult(String from_uri, String to_path, boolean deleted);
	}
	
	/**
	 * With capacity 0, each put past the first drops an older unpinned entry, so this map keeps
	 * its newest entry plus any pinned ones.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	AudioCacheControl.AudioCacheStatusListener statusListener;
	DeleteResultListener deleteListener;
	/**
	 * Past this size a put evicts one entry. Pinned entries are never evicted, so a map of old
	 * pinned entries can stay above it.
	 */
	private final int capacity;
	private final String directory;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	
	public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}
	
	/**
	 * Returns the URI's entry, adding a new one when the map lacks it.
	 */
	private CacheItem add(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			put(uri, item);
		}
		return item;
	}
	
	/**
	 * Evicts at most one entry per call: the first in order that is unpinned and is not the key
	 * just put. For example, with capacity 2 holding a (pinned) and b, putting c drops b and
	 * deletes b's file, leaving a and c. The listener hears only of existing, non-empty paths,
	 * along with the result of delete.
	 */
	private void put(String uri, CacheItem item) {
		items.put(uri, item);
		if (items.size() <= capacity) {
			return;
		}
		for (Iterator<Map.Entry<String, CacheItem>> i = items.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, CacheItem> eldest = i.next();
			// The key check matters when the map is already over capacity and uri is an existing
			// key, which keeps its old, possibly eldest, position.
			if (!eldest.getValue().pinned && !eldest.getKey().equals(uri)) {
				i.remove();
				String path = eldest.getValue().filePath;
				File file = new File(path);
				if (path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if (deleteListener != null) {
						deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * An unknown URI gets a fresh empty item that is not stored, so writing to it changes nothing.
	 * A known URI returns the stored item itself.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}
	
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}
	
	public synchronized boolean isSaved(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned && item.filePath.length() > 0;
	}
	
	public synchronized String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}
	
	public synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	/**
	 * A path in the directory named after the URI's last segment, numbered when a file or another
	 * entry already has that name.
	 */
	public synchronized String generateFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		String path = new File(directory, name).getPath();
		// Checking entries as well as the disk keeps two downloads not yet written from sharing a
		// path. Numbering restarts from the base name each time, giving 1_song.mp3, then
		// 2_song.mp3.
		for (int n = 1; new File(path).exists() || hasPath(path); n++) {
			path = new File(directory, n + "_" + name).getPath();
		}
		return path;
	}
	
	private boolean hasPath(String path) {
		for (CacheItem item : items.values()) {
			if (item.filePath.equals(path)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized void setFilePath(String uri, String path) {
		// Null is stored as empty, since the other methods call length and equals on filePath.
		add(uri).filePath = path != null ? path : "";
	}
	
	public synchronized void setProgress(String uri, int progress) {
		add(uri).progress = progress;
	}
	
	public synchronized void setPinned(String uri, boolean pinned) {
		add(uri).pinned = pinned;
	}
	
	/**
	 * Progress is set even when the status is unchanged, but the listener hears only of status
	 * changes.
	 */
	public synchronized void setProgressState(String uri, int progress, CacheItem.Status state) {
		add(uri).progress = progress;
		setStatus(uri, state);
	}
	
	/**
	 * Tells statusListener when the entry is new or its status changes.
	 */
	public synchronized void setStatus(String uri, CacheItem.Status status) {
		// Taken before add inserts the key; otherwise a new entry set to READY, the default, would
		// go unreported.
		boolean added = !items.containsKey(uri);
		CacheItem item = add(uri);
		if (added || item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}
	
	/**
	 * Adds copies of the other map's entries that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies the other map's entries under its lock, and only then locks this map, so the two
		// locks are never held together. Copied entries go through put, so they may evict, and no
		// listener is told. Entries this map already has keep their values.
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					CacheItem from = entry.getValue();
					CacheItem item = CacheItem.empty();
					item.filePath = from.filePath;
					item.progress = from.progress;
					item.pinned = from.pinned;
					item.status = from.status;
					put(entry.getKey(), item);
				}
			}
		}
	}
	
	/**
	 * Writes the map to the named file in the app's files folder.
	 */
	public synchronized void writeTo(Context context, String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file, and the stream closes on success
		// or failure.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().filePath);
				out.writeInt(entry.getValue().progress);
				out.writeBoolean(entry.getValue().pinned);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}
	
	/**
	 * Adds the entries that writeTo wrote to the named file, with no listener told. A missing file
	 * throws FileNotFoundException.
	 */
	public synchronized void readFrom(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
			// Entries go through put, so a file with more entries than capacity evicts older
			// unpinned ones and deletes their files while reading. A key already present takes the
			// file's values.
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readUTF();
				CacheItem item = CacheItem.empty();
				item.filePath = in.readUTF();
				item.progress = in.readInt();
				item.pinned = in.readBoolean();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					// An unknown status name becomes an IOException so callers handle one type.
					// Entries read before it stay in the map.
					throw new IOException(e);
				}
				put(uri, item);
			}
		}
	}
}
