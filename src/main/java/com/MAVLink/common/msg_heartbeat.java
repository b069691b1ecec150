/*
 * Turns the 9-byte HEARTBEAT payload, a 4-byte custom_mode then five single bytes, into fields and
 * back; the packet constructor reads a rewound buffer and pack() writes a new packet in the same
 * order.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message HEARTBEAT (id 0); fields in wire order, little-endian.
 */
public class msg_heartbeat {
    public static final int MAVLINK_MSG_ID_HEARTBEAT = 0;
    public static final int MAVLINK_MSG_LENGTH = 9;

    public long custom_mode;
    public short type;
    public short autopilot;
    public short base_mode;
    public short system_status;
    public short mavlink_version;

    public msg_heartbeat() {
    }

    public msg_heartbeat(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // custom_mode is unsigned 32-bit; the mask turns bytes FF FF FF FF into 4294967295.
        custom_mode = p.getInt() & 0xFFFFFFFFL;
        type = (short) (p.get() & 0xFF);
        autopilot = (short) (p.get() & 0xFF);
        base_mode = (short) (p.get() & 0xFF);
        system_status = (short) (p.get() & 0xFF);
        mavlink_version = (short) (p.get() & 0xFF);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_HEARTBEAT;
        ByteBuffer p = packet.payload;
        // The cast keeps the low 32 bits, so any value up to 4294967295 round-trips.
        p.putInt((int) custom_mode);
        p.put((byte) type);
        p.put((byte) autopilot);
        p.put((byte) base_mode);
        p.put((byte) system_status);
        p.put((byte) mavlink_version);
        return packet;
    }
}
