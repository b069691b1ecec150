package com.MAVLink;

/**
 * Reassembles MAVLink v1 frames from a byte stream, one byte per call, keeping its state between
 * calls.
 */
public class Parser {
    private int state;
    private int index;
    private int crcLow;
    private MAVLinkPacket packet;

    /**
     * @param c the next byte, 0..255
     * @return the packet once a whole frame with a good checksum has arrived, else null
     */
    public MAVLinkPacket mavlink_parse_char(int c) {
        c &= 0xff;
        switch (state) {
            case 0:
                if (c == MAVLinkPacket.MAVLINK_STX) {
                    state = 1;
                }
                return null;
            case 1:
                packet = new MAVLinkPacket(c);
                index = 0;
                state = 2;
                return null;
            case 2:
                packet.seq = c;
                state = 3;
                return null;
            case 3:
                packet.sysid = c;
                state = 4;
                return null;
            case 4:
                packet.compid = c;
                state = 5;
                return null;
            case 5:
                packet.msgid = c;
                state = packet.len == 0 ? 7 : 6;
                return null;
            case 6:
                packet.payload.put(index++, (byte) c);
                if (index == packet.len) {
                    state = 7;
                }
                return null;
            case 7:
                crcLow = c;
                state = 8;
                return null;
            default:
                state = 0;
                int crc = packet.generateCRC();
                if (MAVLinkPacket.crcExtra(packet.msgid) < 0 || crcLow != (crc & 0xff) || c != crc >> 8) {
                    return null;
                }
                return packet;
        }
    }
}
