/*
 * Turns the 11-byte MANUAL_CONTROL payload, four signed 2-byte axes, 2-byte buttons and a 1-byte
 * target, into fields and back in that order: 8 + 2 + 1 = 11.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message MANUAL_CONTROL (id 69); fields in wire order, little-endian.
 */
public class msg_manual_control {
    public static final int MAVLINK_MSG_ID_MANUAL_CONTROL = 69;
    public static final int MAVLINK_MSG_LENGTH = 11;

    public short x;
    public short y;
    public short z;
    public short r;
    public int buttons;
    public short target;

    public msg_manual_control() {
    }

    public msg_manual_control(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // The axes stay signed, so little-endian bytes 0C FE read as -500.
        x = p.getShort();
        y = p.getShort();
        z = p.getShort();
        r = p.getShort();
        // buttons is unsigned 16-bit; the mask reads bytes FF FF as 65535, not -1.
        buttons = p.getShort() & 0xFFFF;
        target = (short) (p.get() & 0xFF);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_MANUAL_CONTROL;
        ByteBuffer p = packet.payload;
        p.putShort(x);
        p.putShort(y);
        p.putShort(z);
        p.putShort(r);
        p.putShort((short) buttons);
        p.put((byte) target);
        return packet;
    }
}
