/*
 * Pins down the model rules in Constants with plain JUnit: the frame length and page type chosen
 * from a device name, the model name taken from it, where a frame starts in a byte buffer, and the
 * order in which frame lengths are tried.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The model rules that decide frame lengths and which device page opens. */
public class ConstantsTest {

    @Test
    public void packetLengthFollowsTheModel() {
        assertEquals(16, Constants.getPacketLength("BPM-12P-0A1B"));
        // A null name gets 16 bytes, the same as BPM-12P.
        assertEquals(16, Constants.getPacketLength(null));
        assertEquals(32, Constants.getPacketLength("BPM-15A-0A1B"));
        assertEquals(32, Constants.getPacketLength("APS-15H-01"));
        assertEquals(60, Constants.getPacketLength("BPM-15C-0A1B"));
        assertEquals(60, Constants.getPacketLength("BPM-300"));
        assertEquals(60, Constants.getPacketLength("APS-A20"));
    }

    @Test
    public void pageTypeIsBpmaOnlyForSixtyByteModels() {
        // Case does not matter: bpm-15i-77 is BPMA.
        assertEquals("BPMA", Constants.pageTypeForModel("bpm-15i-77"));
        assertEquals("BPMA", Constants.pageTypeForModel("BPM-A10"));
        assertEquals("BPM15", Constants.pageTypeForModel("BPM-15H-01"));
        assertEquals("BPM15", Constants.pageTypeForModel(null));
        assertEquals("BPM-15H", Constants.getModelNameFromDevice("BPM-15H-01"));
        // APS-1 yields BPM-12P.
        assertEquals("BPM-12P", Constants.getModelNameFromDevice("APS-1"));
    }

    @Test
    public void findFrameIndexNeedsHeadAndTailAtTheFrameLength() {
        byte[] buffer = new byte[20];
        buffer[3] = 'A';
        buffer[4] = 'T';
        buffer[18] = '#';
        // 'A' and 'T' sit at 3 and 4, and '#' at 18, which is 3 + 16 - 1, so a 16-byte frame
        // starts at 3. For length 15 the tail would be at 17, and a length of 1 cannot hold both
        // head and tail.
        assertEquals(3, Constants.findFrameIndex(buffer, 16));
        assertEquals(-1, Constants.findFrameIndex(buffer, 15));
        assertEquals(-1, Constants.findFrameIndex(buffer, 1));
    }

    @Test
    public void frameLengthOrderPutsThePreferredLengthFirst() {
        assertArrayEquals(new int[] {32, 60, 16}, Constants.frameLengthOrder(32));
        // 48 still goes first, ahead of 60, 32 and 16.
        assertArrayEquals(new int[] {48, 60, 32, 16}, Constants.frameLengthOrder(48));
        assertArrayEquals(new int[] {60}, Constants.frameLengthOrder(60, 20));
    }
}
