/*
 * Turns the 33-byte COMMAND_LONG payload into fields and back; the packet constructor reads a
 * rewound buffer and pack() writes a new packet, both in the same wire order.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message COMMAND_LONG (id 76); fields in wire order, little-endian.
 */
public class msg_command_long {
    public static final int MAVLINK_MSG_ID_COMMAND_LONG = 76;
    /**
     * Seven 4-byte floats (28), a 2-byte command, then three 1-byte fields: 28 + 2 + 3 = 33.
     */
    public static final int MAVLINK_MSG_LENGTH = 33;

    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public float param5;
    public float param6;
    public float param7;
    public int command;
    public short target_system;
    public short target_component;
    public short confirmation;

    public msg_command_long() {
    }

    public msg_command_long(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // The seven floats come first on the wire, ahead of command, so this order must match
        // pack() field for field.
        param1 = p.getFloat();
        param2 = p.getFloat();
        param3 = p.getFloat();
        param4 = p.getFloat();
        param5 = p.getFloat();
        param6 = p.getFloat();
        param7 = p.getFloat();
        command = p.getShort() & 0xFFFF;
        // Unsigned bytes: the mask reads 0xFF as 255 rather than -1.
        target_system = (short) (p.get() & 0xFF);
        target_component = (short) (p.get() & 0xFF);
        confirmation = (short) (p.get() & 0xFF);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_COMMAND_LONG;
        ByteBuffer p = packet.payload;
        p.putFloat(param1);
        p.putFloat(param2);
        p.putFloat(param3);
        p.putFloat(param4);
        p.putFloat(param5);
        p.putFloat(param6);
        p.putFloat(param7);
        p.putShort((short) command);
        p.put((byte) target_system);
        p.put((byte) target_component);
        p.put((byte) confirmation);
        return packet;
    }
}
