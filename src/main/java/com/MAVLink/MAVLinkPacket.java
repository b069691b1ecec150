package com.MAVLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One MAVLink v1 frame: 0xFE, len, seq, sysid, compid, msgid, payload, crc_lo, crc_hi.
 */
public class MAVLinkPacket {
    public static final int MAVLINK_STX = 0xFE;

    public int len;
    public int seq;
    public int sysid = 255;
    public int compid = 190;
    public int msgid;
    /** Little-endian payload; messages read and write their fields through it. */
    public ByteBuffer payload;

    public MAVLinkPacket(int len) {
        this.len = len;
        payload = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * CRC_EXTRA of each message this project knows, or -1 for an unknown id.
     */
    public static int crcExtra(int msgid) {
        switch (msgid) {
            case 0: return 50;
            case 11: return 89;
            case 30: return 39;
            case 31: return 246;
            case 69: return 243;
            case 76: return 152;
            case 77: return 143;
            case 147: return 154;
            default: return -1;
        }
    }

    /**
     * CRC-16/MCRF4XX of one byte folded into crc.
     */
    public static int crcAccumulate(int b, int crc) {
        int tmp = (b & 0xff) ^ (crc & 0xff);
        tmp = (tmp ^ (tmp << 4)) & 0xff;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xffff;
    }

    /**
     * The checksum over len..payload and the message's CRC_EXTRA.
     */
    public int generateCRC() {
        int crc = 0xffff;
        for (int b : new int[]{len, seq, sysid, compid, msgid}) {
            crc = crcAccumulate(b, crc);
        }
        for (int i = 0; i < len; i++) {
            crc = crcAccumulate(payload.get(i), crc);
        }
        return crcAccumulate(crcExtra(msgid), crc);
    }

    public byte[] encodePacket() {
        byte[] bytes = new byte[len + 8];
        bytes[0] = (byte) MAVLINK_STX;
        bytes[1] = (byte) len;
        bytes[2] = (byte) seq;
        bytes[3] = (byte) sysid;
        bytes[4] = (byte) compid;
        bytes[5] = (byte) msgid;
        for (int i = 0; i < len; i++) {
            bytes[6 + i] = payload.get(i);
        }
        int crc = generateCRC();
        bytes[len + 6] = (byte) crc;
        bytes[len + 7] = (byte) (crc >> 8);
        return bytes;
    }
}
