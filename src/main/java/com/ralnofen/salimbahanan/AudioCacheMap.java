/*
 * An insertion-ordered map from track address to CacheItem, used as the app's cache store. Reads
 * of an unknown key leave the map alone, while every setter goes through item and creates an
 * entry. Only setState notifies the listener, and only on a real change. One binary layout serves
 * both the cache file and the parcel, so read must stay in step with write.
 */
package com.ralnofen.salimbahanan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by address. A setter on an unknown key adds an item for it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and read return the items in the order they were added.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Not part of the written form, so a map read from a file or a parcel has no listener.
	 */
	private CacheListener listener;

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key reads as CacheItem.empty() and adds nothing, so hasItem stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ralnofen.salimbahanan/cache/audio").getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).path;
	}

	@Override
	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The address's last part, made safe for a file name, behind its hash so that two addresses
	 * ending alike get two files.
	 */
	@Override
	public String generatePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirPath(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	@Override
	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	@Override
	public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		// Progress is stored first, so a listener told of the new state already sees it.
		item(key).progress = progress;
		setState(key, state);
	}

	@Override
	public void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStateChanged(key, state);
			}
		}
	}

	@Override
	public void setPath(String key, String path) {
		item(key).path = path;
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes every item, as the cache file holds them.
	 */
	void write(DataOutputStream out) throws IOException {
		// After the count, each item writes its key, downloaded flag, state name, path and
		// progress; read must follow the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			// The state is written by its constant's name, so renaming a constant makes older
			// files fail to read.
			out.writeUTF(item.state.name());
			// writeUTF does not take null, so a missing path is written as empty and reads back as
			// "" rather than null.
			out.writeUTF(item.path != null ? item.path : "");
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map, and a repeated key keeps its last item.
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.downloaded = in.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// Rethrown as IOException, so callers handle a bad name like any damaged data.
				throw new IOException(e);
			}
			item.path = in.readUTF();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// The byte stream itself does not fail, but writeUTF can, for a string of over 65,535
			// encoded bytes.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
