/*
 * Stand-in for the drone (a device, not rebuilt here): a small program that listens on TCP port
 * 333 of this machine, sends each connected app the MAVLink messages its script lists, repeats
 * the script's heartbeat once a second while the app stays connected, and prints every packet it
 * receives.
 *
 * Script: one message a line, its name then field=value pairs, for example
 *   heartbeat base_mode=129 custom_mode=0
 *   battery_status voltages=3700,12600 current_battery=150 temperature=2500 type=3
 *   command_long command=180 param1=4 param2=0.15
 * Lines starting with # are skipped.
 *
 * Run: java -cp target/classes com.lansalix.standin.DroneStandIn SCRIPT [PORT]
 */
package com.lansalix.standin;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_heartbeat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DroneStandIn implements Runnable {
    private final ServerSocket server;
    private final List<String> script;
    /** Every packet received, in order, as the line that was printed for it. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public DroneStandIn(int port, List<String> script) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.script = script;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 333;
        new DroneStandIn(port, Files.readAllLines(Paths.get(args[0]))).run();
    }

    /** Starts serving on a daemon thread. */
    public DroneStandIn start() {
        Thread thread = new Thread(this, "drone-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "drone-stand-in-link");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("drone: " + e);
                }
            }
        }
    }

    /** Sends the script to one app, then prints what it sends until it disconnects. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            System.out.println("drone: app connected");
            OutputStream os = s.getOutputStream();
            int seq = 0;
            List<MAVLinkPacket> packets = packets(script);
            for (MAVLinkPacket packet : packets) {
                packet.seq = seq++ & 0xff;
                packet.sysid = 1;
                packet.compid = 1;
                os.write(packet.encodePacket());
            }
            os.flush();
            Thread heartbeat = new Thread(() -> repeatHeartbeat(s, os, packets), "drone-stand-in-heartbeat");
            heartbeat.setDaemon(true);
            heartbeat.start();
            InputStream is = s.getInputStream();
            Parser parser = new Parser();
            int c;
            while ((c = is.read()) >= 0) {
                MAVLinkPacket packet = parser.mavlink_parse_char(c);
                if (packet != null) {
                    String line = describe(packet);
                    received.add(line);
                    System.out.println("drone: received " + line);
                }
            }
        } catch (IOException e) {
            System.out.println("drone: " + e);
        }
    }

    /** Sends the script's heartbeats again once a second until the app disconnects. */
    private static void repeatHeartbeat(Socket s, OutputStream os, List<MAVLinkPacket> packets) {
        try {
            while (!s.isClosed()) {
                Thread.sleep(1000);
                for (MAVLinkPacket packet : packets) {
                    if (packet.msgid == msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT) {
                        os.write(packet.encodePacket());
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app is gone.
        }
    }

    /** The script's messages, packed. */
    public static List<MAVLinkPacket> packets(List<String> script) throws IOException {
        List<MAVLinkPacket> packets = new ArrayList<>();
        for (String line : script) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            try {
                Object msg = Class.forName("com.MAVLink.common.msg_" + words[0]).getConstructor().newInstance();
                for (int i = 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    set(msg, msg.getClass().getField(pair[0]), pair[1]);
                }
                packets.add((MAVLinkPacket) msg.getClass().getMethod("pack").invoke(msg));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("bad script line: " + line, e);
            }
        }
        return packets;
    }

    private static void set(Object msg, Field field, String value) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == int[].class) {
            String[] parts = value.split(",");
            int[] array = (int[]) field.get(msg);
            for (int i = 0; i < parts.length; i++) {
                array[i] = Integer.parseInt(parts[i]);
            }
        } else if (type == float.class) {
            field.setFloat(msg, Float.parseFloat(value));
        } else if (type == long.class) {
            field.setLong(msg, Long.parseLong(value));
        } else if (type == int.class) {
            field.setInt(msg, Integer.parseInt(value));
        } else if (type == short.class) {
            field.setShort(msg, Short.parseShort(value));
        } else {
            field.setByte(msg, Byte.parseByte(value));
        }
    }

    /** The message's name and public fields, e.g. "set_mode custom_mode=16842752 ...". */
    public static String describe(MAVLinkPacket packet) {
        for (String name : new String[]{"heartbeat", "set_mode", "attitude", "attitude_quaternion",
                "manual_control", "command_long", "command_ack", "battery_status"}) {
            try {
                Class<?> type = Class.forName("com.MAVLink.common.msg_" + name);
                if (type.getField("MAVLINK_MSG_ID_" + name.toUpperCase()).getInt(null) != packet.msgid) {
                    continue;
                }
                Object msg = type.getConstructor(MAVLinkPacket.class).newInstance(packet);
                StringBuilder sb = new StringBuilder(name);
                for (Field field : type.getFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        Object value = field.get(msg);
                        sb.append(' ').append(field.getName()).append('=')
                                .append(value instanceof int[] ? java.util.Arrays.toString((int[]) value) : value);
                    }
                }
                return sb.toString();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return "msgid " + packet.msgid;
    }
}
