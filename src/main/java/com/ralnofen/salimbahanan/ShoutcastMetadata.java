/*
 * Holds listener figures and a song title. parse fills one from a server's figures page and
 * withSongTitle builds one with a title only; parse falls back to the shared EMPTY instance.
 */
package com.ralnofen.salimbahanan;

/**
 * What a stream's server tells of it, or the tags of a file. empty() stands for nothing known.
 */
public class ShoutcastMetadata {

	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	static ShoutcastMetadata withSongTitle(String songTitle) {
		ShoutcastMetadata metadata = new ShoutcastMetadata();
		// A null title is stored as an empty string, so getSongTitle never returns null.
		metadata.songTitle = songTitle != null ? songTitle : "";
		return metadata;
	}

	/**
	 * Reads a /7.html body: current listeners, status, peak listeners, max listeners, unique
	 * listeners, bitrate and song title, comma-separated, the title itself free to hold commas.
	 * Anything else gives empty().
	 */
	static ShoutcastMetadata parse(String html) {
		// "<body>5,1,9,100,7,128,Band - Song, Live</body>" loses its tags, and the limit of 7
		// keeps "Band - Song, Live" whole as the last field.
		String body = html.replaceAll("<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		// Six fields give an empty title; fewer fields, or any non-numeric figure below, give
		// EMPTY.
		if (fields.length < 6) {
			return EMPTY;
		}
		try {
			ShoutcastMetadata metadata = withSongTitle(fields.length == 7 ? fields[6].trim() : "");
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
