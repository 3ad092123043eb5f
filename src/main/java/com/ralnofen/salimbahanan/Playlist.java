/*
 * Holds tracks in items, with currentIndex as the player's place, -1 when none. next and previous
 * move it through playOrder, which is either plain index order or a shuffleOrder redrawn whenever
 * its length no longer matches the list. Expander builds a PlaylistExpander from the screen's
 * track arrays, fetching remote .m3u lists, and PlaylistExpander.build turns that into a Playlist.
 * FileHandler saves and loads a Playlist as JSON in the app's private files. playerState is
 * written by AudioService, so the list mirrors the player.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the player's place in it and its shuffle and repeat modes.
 */
public class Playlist {

	public enum UpdateMode {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL is a user's step, which always moves on and wraps at the ends. AUTOMATIC is the
	 * player's own step at the end of a track, which obeys the repeat mode.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	String id;
	String title;
	String description;
	String author;
	String genre;
	String year;
	String ownerClassName;
	String audioFolder;
	UpdateMode updateMode = UpdateMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	int currentIndex = -1;
	long createdMillis;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0 to size-1; playOrder redraws it when it is null or of the wrong length.
	 */
	List<Integer> shuffleOrder;
	/**
	 * Not copied by copy and not written to JSON.
	 */
	AudioService.State playerState = AudioService.State.Stopped;

	Playlist() {
	}

	/**
	 * The playlist that a file handler has loaded.
	 */
	Playlist(FileHandler file, Context context) {
		this();
		// Shares the handler's items and shuffleOrder lists rather than copying them, so later
		// changes to one show in the other.
		copy(file.playlist, this);
	}

	private static void copy(Playlist from, Playlist to) {
		to.id = from.id;
		to.title = from.title;
		to.description = from.description;
		to.author = from.author;
		to.genre = from.genre;
		to.year = from.year;
		to.ownerClassName = from.ownerClassName;
		to.audioFolder = from.audioFolder;
		to.updateMode = from.updateMode;
		to.shuffleMode = from.shuffleMode;
		to.repeatMode = from.repeatMode;
		to.currentIndex = from.currentIndex;
		to.createdMillis = from.createdMillis;
		to.items = from.items;
		to.shuffleOrder = from.shuffleOrder;
	}

	public int size() {
		// A null items list reads as empty, so index checks and steps see size 0.
		return items != null ? items.size() : 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track and returns its index, or -1 where an automatic step finds the end
	 * of the list with repeat off. Shuffle steps through shuffleOrder.
	 */
	public int next(AdvanceMode mode) {
		int size = size();
		if (size == 0) {
			return -1;
		}
		// Only an automatic step repeats one track; a manual next still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		List<Integer> order = playOrder();
		// indexOf gives -1 when currentIndex is not in the order, so the step lands on position 0.
		// With 3 tracks in order and currentIndex 2, position 3 reaches size: AUTOMATIC with
		// repeat OFF returns -1 and leaves currentIndex at 2, while ALL_TRACKS or MANUAL wraps to
		// 0.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= size) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track, wrapping from the first to the last.
	 */
	public int previous() {
		int size = size();
		if (size == 0) {
			return -1;
		}
		List<Integer> order = playOrder();
		// From the first track, or from -1, the position drops below 0 and wraps to the last: with
		// 4 tracks, currentIndex 0 goes to 3.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = size - 1;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	private List<Integer> playOrder() {
		// An order drawn for another length would point past the end or miss tracks, so it is
		// drawn again.
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
			shuffle();
		}
		// The sequential order is rebuilt on each call, so it always matches size.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : indices();
	}

	private List<Integer> indices() {
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Draws a fresh order of all the tracks.
	 */
	public void shuffle() {
		List<Integer> order = indices();
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Two lists are the same playlist when they have one id, whatever their tracks are now.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Two lists that both lack an id count as the same.
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Nothing needs preparing before a list is compared with the service's.
	 */
	static void prepareSync() {
	}

	/**
	 * True when the screen's own track types, the array named after its class, hold a PLAYLIST
	 * entry, which only an expansion can turn into tracks.
	 */
	static boolean isExpandable(Context context) {
		// getIdentifier returns 0 when no such array exists, and the screen is then not
		// expandable; for a class named Home, the array looked up is Home_track_types.
		int typesId = context.getResources().getIdentifier(
				context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
		if (typesId != 0) {
			for (String type : context.getResources().getStringArray(typesId)) {
				if (AudioItem.Type.PLAYLIST.name().equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gathers a playlist's parts and builds it.
	 */
	static class PlaylistExpander {

		enum ExpanderState {
			RUNNING,
			CANCELLED,
			DONE
		}

		String id;
		String title;
		String description;
		String author;
		String genre;
		String year;
		String ownerClassName;
		UpdateMode updateMode = UpdateMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		volatile ExpanderState state;
		List<AudioItem> items;
		long createdMillis;

		PlaylistExpander() {
		}

		PlaylistExpander(Context context) {
		}

		/**
		 * Fields the expander lacks keep the Playlist defaults: currentIndex -1, no audioFolder
		 * and no shuffleOrder. A null item list becomes an empty one.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.year = year;
			playlist.ownerClassName = ownerClassName;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.createdMillis = createdMillis;
			playlist.items = items != null ? items : new ArrayList<AudioItem>();
			return playlist;
		}
	}

	/**
	 * Turns the four track arrays into tracks. Each PLAYLIST entry is fetched and gives one
	 * track per address in it, with the entry's title and description; a list that cannot be
	 * fetched is left out.
	 */
	static class Expander {

		enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			DONE
		}

		final String id;
		final String description;
		String title;
		String author;
		String genre;
		String year;
		/**
		 * Set by cancel from another thread and read in the expansion loop, hence volatile.
		 */
		volatile State state = State.PENDING;

		Expander(String id, String description) {
			this.id = id;
			this.description = description;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that came before expansion started keeps CANCELLED, and the loop then adds
			// nothing.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			PlaylistExpander expander = new PlaylistExpander();
			expander.id = id;
			expander.title = title;
			expander.description = description;
			expander.author = author;
			expander.genre = genre;
			expander.year = year;
			expander.items = new ArrayList<>();
			// The four arrays are parallel, so titles, descriptions and types need at least
			// files.length entries. An unknown type name makes valueOf throw
			// IllegalArgumentException, which ends the expansion.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type == AudioItem.Type.PLAYLIST) {
					try {
						for (String address : fetchList(files[i])) {
							// Each address of a fetched list becomes a URL track with the entry's
							// title and description, so a list of 3 addresses adds 3 tracks.
							expander.items.add(item(address, titles[i], descriptions[i], AudioItem.Type.URL));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					expander.items.add(item(files[i], titles[i], descriptions[i], type));
				}
			}
			// Stamped even when cancelled, with the tracks gathered so far.
			expander.createdMillis = System.currentTimeMillis();
			// DONE is set only if no cancel came, so a cancel during the last step still shows.
			if (!isCancelled()) {
				state = State.DONE;
			}
			return expander;
		}

		private static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = uri;
			builder.title = title;
			builder.description = description;
			builder.type = type;
			return builder.build();
		}

		/**
		 * The addresses of an .m3u list: its lines that are neither empty nor comments.
		 */
		private static List<String> fetchList(String address) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				List<String> addresses = new ArrayList<>();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					// Lines are trimmed first, so an indented #EXTINF line is skipped as a comment
					// and blank lines drop out.
					if (line.length() > 0 && !line.startsWith("#")) {
						addresses.add(line);
					}
				}
				return addresses;
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON, with the time it was written.
	 */
	static class FileHandler {

		enum State {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		/**
		 * Set by load and by a canceller on another thread, hence volatile.
		 */
		volatile State state = State.PENDING;
		long timestamp;
		Playlist playlist;

		FileHandler() {
		}

		FileHandler(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a playlist
		 * leaves the state at ERROR.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput reads from the app's private files folder and throws
			// FileNotFoundException when the file is missing.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				// A cancel stops reading after the current buffer, and load returns with the state
				// left CANCELLED.
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				// A missing required key raises JSONException and an unknown enum name
				// IllegalArgumentException; both set ERROR without replacing playlist.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = State.ERROR;
			}
		}

		/**
		 * The stream is not closed here; a JSON failure is rethrown as IOException.
		 */
		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, and fromJson reads a missing key as null,
			// so null fields round-trip.
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("genre", playlist.genre);
			json.put("year", playlist.year);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("audioFolder", playlist.audioFolder);
			json.put("updateMode", playlist.updateMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("createdMillis", playlist.createdMillis);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				// Every item needs a type, since its name is written unconditionally.
				jsonItem.put("type", item.type.name());
				jsonItem.put("composer", item.composer);
				jsonItem.put("director", item.director);
				jsonItem.put("producer", item.producer);
				items.put(jsonItem);
			}
			json.put("items", items);
			// Saved only once drawn; a loaded list without it gets a fresh order on its first
			// shuffled step.
			if (playlist.shuffleOrder != null) {
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.genre = json.optString("genre", null);
			playlist.year = json.optString("year", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.audioFolder = json.optString("audioFolder", null);
			// The modes, currentIndex and createdMillis are required: getString, getInt and
			// getLong throw JSONException when the key is absent.
			playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.createdMillis = json.getLong("createdMillis");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject jsonItem = items.getJSONObject(i);
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = jsonItem.optString("uri", null);
				builder.title = jsonItem.optString("title", null);
				builder.description = jsonItem.optString("description", null);
				builder.type = AudioItem.Type.valueOf(jsonItem.getString("type"));
				builder.composer = jsonItem.optString("composer", null);
				builder.director = jsonItem.optString("director", null);
				builder.producer = jsonItem.optString("producer", null);
				playlist.items.add(builder.build());
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				playlist.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}
			return playlist;
		}
	}
}
