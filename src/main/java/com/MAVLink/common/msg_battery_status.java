/*
 * Turns the 36-byte BATTERY_STATUS payload into fields and back; the packet constructor and pack()
 * walk the same wire order, reading from a rewound buffer and writing into a new packet.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import java.nio.ByteBuffer;

/**
 * MAVLink message BATTERY_STATUS (id 147); fields in wire order, little-endian.
 */
public class msg_battery_status {
    public static final int MAVLINK_MSG_ID_BATTERY_STATUS = 147;
    /**
     * 4 + 4 + 2 bytes, ten 2-byte voltages (20), then 2 + 1 + 1 + 1 + 1: 36 in all.
     */
    public static final int MAVLINK_MSG_LENGTH = 36;

    public int current_consumed;
    public int energy_consumed;
    public short temperature;
    public int[] voltages = new int[10];
    public short current_battery;
    public short id;
    public short battery_function;
    public short type;
    public byte battery_remaining;

    public msg_battery_status() {
    }

    public msg_battery_status(MAVLinkPacket packet) {
        ByteBuffer p = packet.payload;
        p.rewind();
        current_consumed = p.getInt();
        energy_consumed = p.getInt();
        temperature = p.getShort();
        for (int i = 0; i < voltages.length; i++) {
            // Unsigned 16-bit cells: the mask turns bytes FF FF into 65535, not -1.
            voltages[i] = p.getShort() & 0xFFFF;
        }
        current_battery = p.getShort();
        id = (short) (p.get() & 0xFF);
        battery_function = (short) (p.get() & 0xFF);
        type = (short) (p.get() & 0xFF);
        battery_remaining = p.get();
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.msgid = MAVLINK_MSG_ID_BATTERY_STATUS;
        ByteBuffer p = packet.payload;
        p.putInt(current_consumed);
        p.putInt(energy_consumed);
        p.putShort(temperature);
        // Every element is written, so voltages must hold exactly 10 values to keep the later
        // fields at their offsets within 36 bytes.
        for (int v : voltages) {
            p.putShort((short) v);
        }
        p.putShort(current_battery);
        p.put((byte) id);
        p.put((byte) battery_function);
        p.put((byte) type);
        p.put(battery_remaining);
        return packet;
    }
}
