/*
 * Keeps one CacheItem per URI string in a HashMap behind the CacheStore interface. Every setter
 * goes through item(), so setting anything on an unknown URI creates a default entry first.
 * Getters go through getItem(), which returns a fresh CacheItem.empty() for an unknown URI and
 * does not add it to the map. Only setStatus, directly or through setProgressStatus, calls the
 * listener. writeToParcel and CREATOR share one record layout per entry, and that layout is also
 * the byte format that AudioCacheSaver stores and AudioCacheLoader reads.
 */
package com.sysato.pro.sa;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map itself: URI to CacheItem. A setter on an unknown URI adds its entry. As a
 * Parcelable it carries every entry, not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheStore.Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the stored entry, creating and storing a default one first when the URI has none.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheStore.Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
		item(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		// The item is updated before the listener is called, so a listener that reads back the
		// status sees the new value. setProgress and the other setters never reach this call.
		if(listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sysato.pro.sa/cache").getPath();
	}

	@Override
	public boolean isCached(String uri) {
		// An unknown URI reads as not cached, because the empty item's saved flag is false.
		return getItem(uri).saved;
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		item(uri).filePath = filePath;
	}

	@Override
	public void setSaved(String uri, boolean saved) {
		item(uri).saved = saved;
	}

	@Override
	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		// For an unknown URI the path is "", and new File("").getName() is "", which
		// AudioCacheMapTest checks.
		return new File(getFilePath(uri)).getName();
	}

	@Override
	public String generateFileName(String uri) {
		// Draws random UUID names in the cache directory until one is not taken. The uri argument
		// plays no part, and nothing is created on disk.
		File f;
		do {
			f = new File(getCacheDirPath(), UUID.randomUUID().toString());
		} while(f.exists());
		return f.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Layout: the entry count, then for each entry its key, filePath, saved as 1 or 0, the
		// status by enum name, and progress. CREATOR reads the fields in exactly this order.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.saved ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.saved = in.readInt() != 0;
				// valueOf throws on a name that is not in Status, and AudioCacheLoader catches
				// that and answers ERROR.
				item.status = CacheItem.Status.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
