/*
 * Parses an ID3v2.3 or 2.4 tag from the start of a stream into a map of frame id to text. read()
 * checks the ten-byte header and reads exactly the tag's declared size. It then walks the frames
 * in order, keeping only text frames and COMM. text() decodes each kept frame by its encoding
 * byte. syncsafe() decodes the header size, and v2.4 frame sizes.
 */
package com.elnobex.ac.dc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The text frames of a track's ID3v2 tag (version 2.3 or 2.4), read from the start of its bytes.
 */
final class TrackInfo {

	/**
	 * The text of each text frame (TPE1, TALB...) and of the first comment (COMM) by frame id;
	 * null when the track has no tag.
	 */
	final Map<String, String> frames;

	private TrackInfo(Map<String, String> frames) {
		this.frames = frames;
	}

	/**
	 * Reads the header and the tag, and no further. A track too short for a header has no tag;
	 * one that ends inside its tag is an EOFException.
	 */
	static TrackInfo read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The ID3v2 header is "ID3", the major version byte, a revision byte, a flags byte, and
		// four size bytes at offsets 6 to 9.
		byte[] header = new byte[10];
		try {
			data.readFully(header);
		} catch (EOFException ex) {
			return new TrackInfo(null);
		}
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
			return new TrackInfo(null);
		}
		// The declared size excludes the header, so this reads exactly the tag and leaves the
		// audio unread; for size bytes 00 00 02 01 this is 2 << 7 | 1 = 257 bytes.
		byte[] tag = new byte[syncsafe(header, 6)];
		data.readFully(tag);
		Map<String, String> frames = new HashMap<>();
		int pos = 0;
		// A zero byte where a frame id should start marks padding, and fewer than ten bytes left
		// cannot hold a frame header; either one ends the walk.
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, Charset.forName("ISO-8859-1"));
			// Version 2.4 stores frame sizes syncsafe, while 2.3 stores a plain big-endian 32-bit
			// int, which getInt reads because ByteBuffer is big-endian by default.
			int size = (version == 4) ? syncsafe(tag, pos + 4) : ByteBuffer.wrap(tag, pos + 4, 4).getInt();
			pos += 10;
			// A zero size, a negative 2.3 size (top bit set), or a size that runs past the tag all
			// stop parsing and keep the frames already read.
			if (size < 1 || size > tag.length - pos) {
				break;
			}
			// The first frame with a given id wins, so a second COMM is ignored. Frames that are
			// skipped, such as pictures, still advance pos by their size.
			if ((id.charAt(0) == 'T' || id.equals("COMM")) && !frames.containsKey(id)) {
				frames.put(id, text(tag, pos, size, id.equals("COMM")));
			}
			pos += size;
		}
		return new TrackInfo(frames);
	}

	/** A size in four bytes of seven bits each. */
	private static int syncsafe(byte[] bytes, int at) {
		// Only the low seven bits of each byte count, so the largest value is 2^28 - 1; bytes 00
		// 00 01 7F give 1 << 7 | 127 = 255.
		return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
	}

	/**
	 * A frame's text in the encoding that its first byte names. A comment's text follows a
	 * language code and a short description, which are skipped.
	 */
	private static String text(byte[] tag, int pos, int size, boolean comment) {
		int encoding = tag[pos];
		// The array index is the frame's encoding byte: 0 is Latin-1, 1 is UTF-16 with a
		// byte-order mark, 2 is UTF-16BE and 3 is UTF-8. Any other value falls back to Latin-1.
		String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
		int width = (encoding == 1 || encoding == 2) ? 2 : 1;
		int end = pos + size;
		int start = pos + 1;
		if (comment) {
			// This skips the three-byte language code. The loop then steps over the description
			// until it finds a zero terminator of the encoding's width.
			start += 3;
			while (start + width <= end && (tag[start] != 0 || tag[start + width - 1] != 0)) {
				start += width;
			}
			// This steps past the terminator. With no terminator the start is clamped to end,
			// which gives an empty text; for Latin-1 "eng", 0, "Hi", start lands on pos + 5.
			start = Math.min(start + width, end);
		}
		String text = new String(tag, start, end - start, Charset.forName(charsets[(encoding >= 0 && encoding < 4) ? encoding : 0]));
		// Cutting at the first NUL drops a trailing terminator and any further strings in the
		// frame, so only the first value is returned.
		int nul = text.indexOf('\0');
		return (nul >= 0) ? text.substring(0, nul) : text;
	}
}
