/*
 * An immutable track description, built through the mutable Builder and passed between components
 * as a Parcelable. Two kinds of equality exist side by side. equals compares every field exactly.
 * isSameItem treats items of one type whose addresses differ only in case, surrounding spaces or
 * trailing slashes as one track.
 */
package com.ralnofen.salimbahanan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names are the ones the track-types arrays hold.
	 */
	public enum Type {
		/** A file in the app's assets. */
		ASSET,
		/** A remote file. */
		URL,
		/** A live stream. */
		STREAM,
		/** A remote .m3u list whose addresses become tracks when the playlist is expanded. */
		PLAYLIST;

		/**
		 * Only STREAM counts; a PLAYLIST is not a stream.
		 */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	/**
	 * Every field null, the type included.
	 */
	private static final AudioItem NONE = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public final String composer;
	public final String director;
	public final String producer;

	private AudioItem(Builder builder) {
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		type = builder.type;
		composer = builder.composer;
		director = builder.director;
		producer = builder.producer;
	}

	public static AudioItem none() {
		return NONE;
	}

	public boolean isUrl() {
		return type == Type.URL;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only a remote file can be downloaded: assets are on the device and streams never end.
	 */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * Trims the address and drops a trailing slash, so "http://h/a/" and "http://h/a" are one.
	 */
	public static String normalizeUri(String uri) {
		// A null address becomes empty, so isSameItem can compare without null checks.
		if (uri == null) {
			return "";
		}
		String normalized = uri.trim();
		// Strips every trailing slash: " a/b// " becomes "a/b" after the trim.
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Two items are the same track when they are of one type at one address, whatever their
	 * titles say.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls are the same item, one null against an item is not.
			return a == b;
		}
		// Case is ignored across the whole address, path included, and two null types also match.
		return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type
				&& ObjectUtils.areEqual(uri, other.uri)
				&& ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(description, other.description)
				&& ObjectUtils.areEqual(composer, other.composer)
				&& ObjectUtils.areEqual(director, other.director)
				&& ObjectUtils.areEqual(producer, other.producer);
	}

	@Override
	public int hashCode() {
		// Equal items share their address, so this agrees with equals. Items that isSameItem joins
		// only by case hash differently.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// CREATOR reads the fields back in exactly this order; the type travels by name, or as
		// null.
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(composer);
		dest.writeString(director);
		dest.writeString(producer);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			String type = in.readString();
			// An unknown type name throws IllegalArgumentException.
			builder.type = type != null ? Type.valueOf(type) : null;
			builder.composer = in.readString();
			builder.director = in.readString();
			builder.producer = in.readString();
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * build copies the fields, so changing or reusing the builder afterwards leaves built items as
	 * they are.
	 */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type;
		public String composer;
		public String director;
		public String producer;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
