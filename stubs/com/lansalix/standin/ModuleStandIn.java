/*
 * Stand-in for the camera module (a device, not rebuilt here): a small program on this machine
 * that answers the app from its state and its folder.
 *   UDP 8080  prints each command; answers the FF 53 54 requests (TF card, space, device info,
 *             upgrade check) and the version request {40}.
 *   TCP 8888  keeps the app's command connection; answers a picture request with
 *             FF FF <length, big-endian int32> <JPEG> of the newest .jpg in FOLDER/picture.
 *   FTP 8021  user "ftp", no password, serving FOLDER (picture/ and video/), through Apache
 *             FtpServer.
 *   TCP 8060  the video stream, when a stream file is given: a header (device type, 1 byte;
 *             width and height, 2 bytes each, big-endian; the device's name, writeUTF), then frames read from the file, each as
 *             a 4-byte big-endian length and the bytes, 25 a second, over and over. Device types
 *             10 and 11 send the whole file (one JPEG) as every frame; others send it in planar
 *             I420 frames of width * height * 3 / 2 bytes.
 *
 * Run: java -cp ... com.lansalix.standin.ModuleStandIn FOLDER [card=1] [total=N] [remain=N]
 *      [version=TEXT] [info=HEX] [stream=FILE type=N width=W height=H [device=NAME]]
 *      NAME is one of PlayInfo.DeviceType's, for example HZ_5G_720_1.
 */
package com.lansalix.standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleStandIn {
    private static final byte[] PICTURE_REQUEST = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};

    private final File folder;
    public boolean cardPresent = true;
    public int totalSpace = 30000;
    public int remainSpace = 12000;
    public String version = "V3.1.6";
    public byte[] info = {1, 2, 3};
    public File streamFile;
    public int streamType = 1;
    public int streamWidth = 720;
    public int streamHeight = 576;
    public String device = "";
    /** Every command received over UDP or TCP, as hex. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private ServerSocket stream;
    private FtpServer ftp;
    private volatile File lastStored;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    public ModuleStandIn(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        ModuleStandIn module = new ModuleStandIn(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            switch (pair[0]) {
                case "card": module.cardPresent = "1".equals(pair[1]); break;
                case "total": module.totalSpace = Integer.parseInt(pair[1]); break;
                case "remain": module.remainSpace = Integer.parseInt(pair[1]); break;
                case "version": module.version = pair[1]; break;
                case "info": module.info = hex(pair[1]); break;
                case "stream": module.streamFile = new File(pair[1]); break;
                case "type": module.streamType = Integer.parseInt(pair[1]); break;
                case "width": module.streamWidth = Integer.parseInt(pair[1]); break;
                case "height": module.streamHeight = Integer.parseInt(pair[1]); break;
                case "device": module.device = pair[1]; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        module.start();
        System.out.println("module: serving " + module.folder);
        Thread.currentThread().join();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public ModuleStandIn start() throws IOException, FtpException {
        udp = new DatagramSocket(8080, loopback);
        tcp = new ServerSocket(8888, 5, loopback);
        daemon(this::serveUdp);
        daemon(() -> accept(tcp, this::serveTcp));
        if (streamFile != null) {
            stream = new ServerSocket(8060, 5, loopback);
            daemon(() -> accept(stream, this::serveStream));
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(8021);
        listener.setServerAddress(loopback.getHostAddress());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword("");
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        factory.setFtplets(new java.util.HashMap<>(Map.of("upload", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
                lastStored = new File(folder, session.getFileSystemView().getWorkingDirectory().getAbsolutePath()
                        + "/" + request.getArgument());
                System.out.println("module: stored " + lastStored);
                return FtpletResult.DEFAULT;
            }
        })));
        ftp = factory.createServer();
        ftp.start();
        return this;
    }

    /** Closes every port and every open connection, as a module that is switched off. */
    public void stop() throws IOException {
        for (Socket socket : connections) {
            socket.close();
        }
        udp.close();
        tcp.close();
        if (stream != null) {
            stream.close();
        }
        ftp.stop();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "module-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void received(String channel, byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        commands.add(sb.toString());
        System.out.println("module: " + channel + " " + sb);
    }

    private void serveUdp() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                received("udp", buffer, packet.getLength());
                byte[] reply = answer(java.util.Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    System.out.println("module: " + e);
                }
            }
        }
    }

    /** The reply to one UDP command, or null for a command that has none. */
    byte[] answer(byte[] cmd) throws IOException {
        if (cmd.length == 1 && cmd[0] == 40) {
            return concat(new byte[]{40}, version.getBytes(StandardCharsets.US_ASCII));
        }
        if (cmd.length < 5 || cmd[0] != (byte) 0xFF || cmd[1] != 0x53 || cmd[2] != 0x54) {
            return null;
        }
        byte[] head = {(byte) 0xFF, 0x53, 0x54, cmd[3]};
        if (cmd[3] == 0x00 && cmd[4] == 0x01) {
            return concat(head, new byte[]{1, (byte) (cardPresent ? 1 : 0)});
        }
        if (cmd[3] == 0x00 && cmd[4] == 0x03) {
            return concat(head, ByteBuffer.allocate(9).put((byte) 3).putInt(totalSpace).putInt(remainSpace).array());
        }
        if (cmd[3] == 0x18) {
            return concat(head, info);
        }
        if (cmd[3] == 0x19 && cmd.length > 5) {
            int sum = 0;
            if (lastStored != null) {
                for (byte b : Files.readAllBytes(lastStored.toPath())) {
                    sum += b;
                }
            }
            boolean good = lastStored != null && (byte) sum == cmd[5];
            return concat(head, new byte[]{(byte) (good ? 1 : 2)});
        }
        return null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Serves each connection to server on a thread of its own. */
    private void accept(ServerSocket server, java.util.function.Consumer<Socket> serve) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                daemon(() -> {
                    serve.accept(socket);
                    connections.remove(socket);
                });
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("module: " + e);
                }
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                received("tcp", buffer, n);
                if (n >= 12 && java.util.Arrays.equals(java.util.Arrays.copyOf(buffer, 10), PICTURE_REQUEST)
                        && buffer[10] == buffer[11] && (buffer[10] == 0x11 || buffer[10] == 0x17)) {
                    File newest = newestPicture();
                    if (newest == null) {
                        return;
                    }
                    byte[] jpeg = Files.readAllBytes(newest.toPath());
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
                    reply.write(ByteBuffer.allocate(4).putInt(jpeg.length).array());
                    reply.write(jpeg);
                    out.write(reply.toByteArray());
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("module: " + e);
        }
    }

    private void serveStream(Socket socket) {
        try (Socket s = socket) {
            java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
            out.writeByte(streamType);
            out.writeShort(streamWidth);
            out.writeShort(streamHeight);
            out.writeUTF(device);
            byte[] data = Files.readAllBytes(streamFile.toPath());
            int frameSize = streamType == 10 || streamType == 11 ? data.length : streamWidth * streamHeight * 3 / 2;
            System.out.println("module: streaming " + streamFile + " to " + s.getRemoteSocketAddress());
            for (int offset = 0; ; offset += frameSize) {
                if (offset + frameSize > data.length) {
                    offset = 0;
                }
                out.writeInt(frameSize);
                out.write(data, offset, frameSize);
                out.flush();
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("module: stream ended: " + e);
        }
    }

    private File newestPicture() {
        File[] pictures = new File(folder, "picture").listFiles((dir, name) -> name.endsWith(".jpg"));
        File newest = null;
        if (pictures != null) {
            for (File picture : pictures) {
                if (newest == null || picture.lastModified() > newest.lastModified()) {
                    newest = picture;
                }
            }
        }
        return newest;
    }
}
