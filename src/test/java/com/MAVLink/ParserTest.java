/*
 * Tests the MAVLink Parser by feeding it an encoded SET_MODE packet one byte at a time: after
 * noise, after a copy with a broken checksum, and split over three calls.
 */
package com.MAVLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.MAVLink.common.msg_set_mode;

import org.junit.Test;

public class ParserTest {

    private static byte[] setModeFrame() {
        msg_set_mode msg = new msg_set_mode();
        msg.custom_mode = 0x01010000L;
        msg.target_system = 1;
        return msg.pack().encodePacket();
    }

    /**
     * Returns the last packet completed by the bytes from from to to-1, or null. The parser keeps
     * its state between calls, so one frame can span several calls.
     */
    private static MAVLinkPacket feed(Parser parser, byte[] bytes, int from, int to) {
        MAVLinkPacket last = null;
        for (int i = from; i < to; i++) {
            // & 0xff turns the signed byte into 0..255 for mavlink_parse_char.
            MAVLinkPacket packet = parser.mavlink_parse_char(bytes[i] & 0xff);
            if (packet != null) {
                last = packet;
            }
        }
        return last;
    }

    @Test
    public void goodFrameIsParsedAfterNoise() {
        byte[] frame = setModeFrame();
        // Bytes before the start marker are skipped.
        Parser parser = new Parser();
        assertNull(feed(parser, new byte[]{1, 2, 3}, 0, 3));
        MAVLinkPacket packet = feed(parser, frame, 0, frame.length);
        assertNotNull(packet);
        assertEquals(11, packet.msgid);
        msg_set_mode parsed = new msg_set_mode(packet);
        assertEquals(0x01010000L, parsed.custom_mode);
        assertEquals(1, parsed.target_system);
    }

    @Test
    public void badChecksumIsDroppedAndParsingGoesOn() {
        byte[] bad = setModeFrame();
        // Flipping one bit in the final byte, which is part of the checksum, makes the frame fail
        // its check.
        bad[bad.length - 1] ^= 0x01;
        byte[] good = setModeFrame();
        Parser parser = new Parser();
        assertNull(feed(parser, bad, 0, bad.length));
        assertNotNull(feed(parser, good, 0, good.length));
    }

    @Test
    public void frameSplitAcrossCallsCompletesOnTheLastByte() {
        byte[] frame = setModeFrame();
        Parser parser = new Parser();
        assertNull(feed(parser, frame, 0, 7));
        // Every byte except the last still yields no packet.
        assertNull(feed(parser, frame, 7, frame.length - 1));
        assertNotNull(feed(parser, frame, frame.length - 1, frame.length));
    }
}
