/*
 * Checks that TrackInfo reads ID3v2.4 text and comment frames from byte streams that the helpers
 * assemble, and that it gives no frames for data without a usable tag but throws EOFException when
 * the stream ends inside a tag.
 */
package com.elnobex.ac.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TrackInfoTest {

    /** An ID3v2.4 tag: syncsafe sizes everywhere. */
    private static byte[] tag(Object... idsAndBodies) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < idsAndBodies.length; i += 2) {
            byte[] body = (byte[]) idsAndBodies[i + 1];
            frames.writeBytes(((String) idsAndBodies[i]).getBytes(StandardCharsets.ISO_8859_1));
            // Four size bytes and then two zero flag bytes; a 208-byte body gives 208 >> 7 = 1 and
            // 208 & 0x7f = 80, which a reader takes as 1 * 128 + 80.
            frames.writeBytes(new byte[] { 0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7f), 0, 0 });
            frames.writeBytes(body);
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The header is "ID3", version 4, revision 0, zero flags and four size bytes, ten bytes in
        // all.
        tag.writeBytes(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (frames.size() >> 7), (byte) (frames.size() & 0x7f) });
        tag.writeBytes(frames.toByteArray());
        return tag.toByteArray();
    }

    /**
     * Lays out an encoding byte, then the language, which stays empty for text frames, then the
     * text in the given charset.
     */
    private static byte[] text(int encoding, String language, String text, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        out.writeBytes(language.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(text.getBytes(java.nio.charset.Charset.forName(charset)));
        return out.toByteArray();
    }

    @Test public void readsTextInEachEncodingAndTheCommentAfterItsDescription() throws Exception {
        // Two bytes for Ä, five for "rtist" and 200 for the padding, plus the encoding byte, come
        // to 208, so the upper size byte is in use.
        byte[] artist = text(3, "", "Ärtist" + "x".repeat(200), "UTF-8");
        // Java's "UTF-16" writes a byte order mark before the text; encoding 2 is written
        // big-endian with none.
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(tag("TPE1", artist, "TALB", text(1, "", "Album\0", "UTF-16"),
            "COMM", text(2, "eng", "desc\0comment", "UTF-16BE"), "COMM", text(0, "eng", "\0second", "ISO-8859-1"))));
        assertEquals("Ärtist" + "x".repeat(200), info.frames.get("TPE1"));
        assertEquals("Album", info.frames.get("TALB"));
        // The expected comment is the text after the first COMM's description, so the later COMM
        // with an empty description does not replace it.
        assertEquals("comment", info.frames.get("COMM"));
    }

    @Test public void trackWithoutTagHasNoFramesAndOneCutInsideItsTagIsAnError() throws Exception {
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] { (byte) 0xff, (byte) 0xfb })).frames);
        // A header with version 2 and a size of zero is expected to give no frames rather than an
        // error.
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] { 'I', 'D', '3', 2, 0, 0, 0, 0, 0, 0 })).frames);
        byte[] tag = tag("TPE1", text(0, "", "Artist", "ISO-8859-1"));
        try {
            // One byte short, so the stream ends inside the last frame's text.
            TrackInfo.read(new ByteArrayInputStream(tag, 0, tag.length - 1));
            throw new AssertionError();
        } catch (EOFException expected) {
        }
    }
}
