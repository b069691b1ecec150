/*
 * Turns the 3-byte COMMAND_ACK payload, a 2-byte command then a 1-byte result, into fields and
 * back in that order.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message COMMAND_ACK (id 77); fields in wire order, little-endian.
 */
public class msg_command_ack {
    public static final int MAVLINK_MSG_ID_COMMAND_ACK = 77;
    public static final int MAVLINK_MSG_LENGTH = 3;

    public int command;
    public short result;

    public msg_command_ack() {
    }

    public msg_command_ack(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        // Both fields are unsigned on the wire; masking keeps command 0xFFFF as 65535 and result
        // 0xFF as 255.
        command = p.getShort() & 0xFFFF;
        result = (short) (p.get() & 0xFF);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_COMMAND_ACK;
        ByteBuffer p = packet.payload;
        // Only the low 16 bits of command go out, so 65536 would be sent as 0.
        p.putShort((short) command);
        p.put((byte) result);
        return packet;
    }
}
