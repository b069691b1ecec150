/*
 * Turns the 32-byte ATTITUDE_QUATERNION payload into fields and back: the packet constructor
 * rewinds and reads in wire order, and pack() writes that order into a new packet whose sysid and
 * compid keep MAVLinkPacket's defaults.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message ATTITUDE_QUATERNION (id 31); fields in wire order, little-endian.
 */
public class msg_attitude_quaternion {
    public static final int MAVLINK_MSG_ID_ATTITUDE_QUATERNION = 31;
    /**
     * A 4-byte time then seven 4-byte floats: 4 + 28 = 32.
     */
    public static final int MAVLINK_MSG_LENGTH = 32;

    public long time_boot_ms;
    public float q1;
    public float q2;
    public float q3;
    public float q4;
    public float rollspeed;
    public float pitchspeed;
    public float yawspeed;

    public msg_attitude_quaternion() {
    }

    public msg_attitude_quaternion(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        // Rewinding lets a packet filled by pack(), whose relative puts leave the position at 32,
        // be read again from byte 0.
        p.rewind();
        time_boot_ms = p.getInt() & 0xFFFFFFFFL;
        q1 = p.getFloat();
        q2 = p.getFloat();
        q3 = p.getFloat();
        q4 = p.getFloat();
        rollspeed = p.getFloat();
        pitchspeed = p.getFloat();
        yawspeed = p.getFloat();
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_ATTITUDE_QUATERNION;
        ByteBuffer p = packet.payload;
        p.putInt((int) time_boot_ms);
        p.putFloat(q1);
        p.putFloat(q2);
        p.putFloat(q3);
        p.putFloat(q4);
        p.putFloat(rollspeed);
        p.putFloat(pitchspeed);
        p.putFloat(yawspeed);
        return packet;
    }
}
