/*
 * Turns the 6-byte SET_MODE payload, a 4-byte custom_mode then target_system and base_mode bytes,
 * into fields and back in that wire order.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message SET_MODE (id 11); fields in wire order, little-endian.
 */
public class msg_set_mode {
    public static final int MAVLINK_MSG_ID_SET_MODE = 11;
    public static final int MAVLINK_MSG_LENGTH = 6;

    public long custom_mode;
    public short target_system;
    public short base_mode;

    public msg_set_mode() {
    }

    public msg_set_mode(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // Unsigned 32-bit on the wire; the mask keeps FF FF FF FF as 4294967295.
        custom_mode = p.getInt() & 0xFFFFFFFFL;
        target_system = (short) (p.get() & 0xFF);
        base_mode = (short) (p.get() & 0xFF);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_SET_MODE;
        ByteBuffer p = packet.payload;
        // The cast keeps the low 32 bits, which is all the field holds.
        p.putInt((int) custom_mode);
        p.put((byte) target_system);
        p.put((byte) base_mode);
        return packet;
    }
}
