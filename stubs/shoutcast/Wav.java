package shoutcast;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the chunks of a WAV file hold: the byte rate in "fmt ", the tags of the INFO list (INAM,
 * IART, ...) and where the samples of "data" lie. Part of the stand-in server, and read by the
 * test host too.
 */
public final class Wav {

	public int byteRate;
	/** Where the samples begin; -1 when there is no "data" chunk. All before them is the header. */
	public int dataStart = -1;
	/** The samples' length as the "data" chunk gives it. */
	public int dataSize;
	public final Map<String, String> tags = new LinkedHashMap<>();

	/**
	 * Reads the chunks of a WAV file; what is not one holds nothing.
	 */
	public Wav(byte[] wav) {
		if (wav.length < 12 || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
			return;
		}
		for (int at = 12; at + 8 <= wav.length; at += 8 + ((int32(wav, at + 4) + 1) & ~1)) {
			String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
			int size = int32(wav, at + 4);
			if (id.equals("fmt ")) {
				byteRate = int32(wav, at + 16);
			} else if (id.equals("data")) {
				dataStart = at + 8;
				dataSize = size;
			} else if (id.equals("LIST")) {
				for (int tag = at + 12; tag + 8 <= at + 8 + size; tag += 8 + ((int32(wav, tag + 4) + 1) & ~1)) {
					tags.put(new String(wav, tag, 4, StandardCharsets.US_ASCII),
							new String(wav, tag + 8, int32(wav, tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
				}
			}
		}
	}

	private static int int32(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}
}
