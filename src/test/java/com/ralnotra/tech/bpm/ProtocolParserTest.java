/*
 * Checks the protocol parser's framing of a byte stream into fixed-length frames that start with
 * "AT" and end with '#', the layout each frame builder writes, and the FifoBuffer ring that holds
 * the bytes. The framing tests feed split, prefixed and headless data and check both the returned
 * frame and how many bytes are left buffered. Multi-byte values are read back big-endian from
 * fixed byte positions.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The framing and frame builders every device page relies on, and the ring buffer under them. */
public class ProtocolParserTest {

    /**
     * Zero-filled frame with the "AT" head, a marker at byte 2 and '#' as the last byte.
     */
    private static byte[] frame(int length, int marker) {
        byte[] f = new byte[length];
        f[0] = 'A';
        f[1] = 'T';
        f[2] = (byte) marker;
        f[length - 1] = '#';
        return f;
    }

    @Test
    public void frameSplitAcrossTwoPushesIsReturnedOnceComplete() {
        ProtocolParser parser = new ProtocolParser();
        byte[] f = frame(16, 0x11);
        parser.addData(Arrays.copyOfRange(f, 0, 10), 10);
        // An incomplete frame gives null and keeps its ten bytes, so the second push can finish
        // it.
        assertNull(parser.parseFrame(16));
        parser.addData(Arrays.copyOfRange(f, 10, 16), 6);
        assertArrayEquals(f, parser.parseFrame(16));
        assertEquals(0, parser.getBufferSize());
    }

    @Test
    public void garbageBeforeTheHeadIsSkippedAndTheRestKept() {
        ProtocolParser parser = new ProtocolParser();
        byte[] f = frame(32, 0x22);
        byte[] data = new byte[3 + 32 + 2];
        data[0] = 'A';
        // 0x54 is 'T', so this 'A' is followed by a byte that breaks the head, and the parser has
        // to move on past it.
        data[1] = 0x54 + 1;
        data[2] = '#';
        System.arraycopy(f, 0, data, 3, 32);
        // The head of a following frame stays buffered as the two remaining bytes.
        data[35] = 'A';
        data[36] = 'T';
        parser.addData(data, data.length);
        assertArrayEquals(f, parser.parseFrame(32));
        assertEquals(2, parser.getBufferSize());
    }

    @Test
    public void withoutAFrameOnlyTheLastLengthMinusOneBytesStay() {
        ProtocolParser parser = new ProtocolParser();
        byte[] noise = new byte[40];
        parser.addData(noise, noise.length);
        assertNull(parser.parseFrame(16));
        // After 40 bytes with no head, the last 15 bytes are kept, since a 16-byte frame could
        // still start among them.
        assertEquals(15, parser.getBufferSize());
    }

    @Test
    public void buildersLayOutTheSixteenByteCommandFrames() {
        byte[] query = ProtocolParser.buildQueryFrame(9527);
        assertEquals(16, query.length);
        assertEquals('A', query[0]);
        assertEquals('T', query[1]);
        assertEquals(9527, ((query[12] & 0xFF) << 8) | (query[13] & 0xFF));
        assertEquals('#', query[15]);

        byte[] on = ProtocolParser.buildControlFrame(9527, true);
        assertEquals(0x40, on[2]);
        assertEquals(1, on[5]);
        assertEquals(0, ProtocolParser.buildControlFrame(9527, false)[5]);

        byte[] settings = ProtocolParser.buildSettingsFrame(1234, 9.9f, 16.3f, 300, 7);
        assertEquals(0x24, settings[2]);
        // Float settings are sent times 100, so 9.9 becomes 990 in bytes 6 and 7.
        assertEquals(990, ((settings[6] & 0xFF) << 8) | (settings[7] & 0xFF));
        assertEquals(1630, ((settings[8] & 0xFF) << 8) | (settings[9] & 0xFF));
        assertEquals(300, ((settings[10] & 0xFF) << 8) | (settings[11] & 0xFF));
        assertEquals(7, settings[14]);
        assertEquals(1234, ((settings[12] & 0xFF) << 8) | (settings[13] & 0xFF));

        assertEquals(0x25, ProtocolParser.buildResetFrame(1234)[2]);

        byte[] extend = ProtocolParser.buildExtendFrame(1234, 2, 5, 600, 9.9f, 16.3f);
        assertEquals(0x5E, extend[2]);
        assertEquals(2, extend[3]);
        assertEquals(0x10, extend[4]);
        assertEquals(0x25, extend[5]);
        assertEquals(600, ((extend[6] & 0xFF) << 8) | (extend[7] & 0xFF));
        assertEquals(990, ((extend[8] & 0xFF) << 8) | (extend[9] & 0xFF));
        assertEquals(5, extend[10]);
        // In the extend frame the 1630 is split: high byte at index 11, low byte at index 14.
        assertEquals(1630, ((extend[11] & 0xFF) << 8) | (extend[14] & 0xFF));
    }

    @Test
    public void fifoWrapsAroundInOrderAndRefusesWhatDoesNotFit() {
        FifoBuffer fifo = new FifoBuffer(8);
        assertTrue(fifo.push(new byte[] {1, 2, 3, 4, 5, 6}, 6));
        byte[] out = new byte[8];
        // Leaves the one byte 6 at the fifth slot, so the next push of five wraps past the end of
        // the 8-byte store.
        assertEquals(5, fifo.pop(out, 5));
        assertTrue(fifo.push(new byte[] {7, 8, 9, 10, 11}, 5));
        // peek counts from the oldest byte, so offset 2 after 6 and 7 is 8.
        assertEquals(8, fifo.peek(2));
        // Only two slots are free, and a push that does not fit whole is refused and adds nothing.
        assertFalse(fifo.push(new byte[] {12, 13, 14}, 3));
        assertEquals(6, fifo.size());
        assertEquals(6, fifo.pop(out, 8));
        assertArrayEquals(new byte[] {6, 7, 8, 9, 10, 11}, Arrays.copyOf(out, 6));
        assertTrue(fifo.isEmpty());
    }
}
