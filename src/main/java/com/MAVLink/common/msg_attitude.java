/*
 * Turns the 28-byte ATTITUDE payload into fields and back: the packet constructor rewinds the
 * buffer and reads it in wire order, and pack() writes the same order into a new packet. Id 30 has
 * a CRC_EXTRA in MAVLinkPacket.crcExtra, so Parser returns these frames.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message ATTITUDE (id 30); fields in wire order, little-endian.
 */
public class msg_attitude {
    public static final int MAVLINK_MSG_ID_ATTITUDE = 30;
    public static final int MAVLINK_MSG_LENGTH = 28;

    public long time_boot_ms;
    public float roll;
    public float pitch;
    public float yaw;
    public float rollspeed;
    public float pitchspeed;
    public float yawspeed;

    public msg_attitude() {
    }

    public msg_attitude(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // The wire value is unsigned 32-bit; the mask keeps bytes FF FF FF FF as 4294967295, not
        // -1.
        time_boot_ms = p.getInt() & 0xFFFFFFFFL;
        roll = p.getFloat();
        pitch = p.getFloat();
        yaw = p.getFloat();
        rollspeed = p.getFloat();
        pitchspeed = p.getFloat();
        yawspeed = p.getFloat();
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_ATTITUDE;
        ByteBuffer p = packet.payload;
        p.putInt((int) time_boot_ms);
        p.putFloat(roll);
        p.putFloat(pitch);
        p.putFloat(yaw);
        p.putFloat(rollspeed);
        p.putFloat(pitchspeed);
        p.putFloat(yawspeed);
        return packet;
    }
}
