// A plain stand-in for the TV box's own adbd (network debugging on 127.0.0.1:5555), for tests and tries here.
// It accepts any client without AUTH and runs each shell-v2 command with /bin/sh -c, stubs/bin first on its PATH.
package adbd;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandInAdbd implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    /** Where stubs/bin's input, screencap, am, pm and reboot write their name and arguments, a line a call. */
    public final File log;
    private final String path;
    private final ServerSocket server;

    /** Folders in {@code first} come before stubs/bin on the shell's PATH. */
    public StandInAdbd(File log, File... first) throws IOException {
        this.log = log;
        StringBuilder path = new StringBuilder();
        for (File folder : first) path.append(folder.getAbsolutePath()).append(':');
        this.path = path.append(new File("stubs/bin").getAbsolutePath()).append(':').append(System.getenv("PATH")).toString();
        server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try { while (true) { Socket socket = server.accept(); new Thread(() -> serve(socket)).start(); } }
            catch (IOException closed) { }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int nextId = 1;
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                // Unlike adbd, which drops a message whose magic word is not the command's bitwise
                // complement, this class checks neither magic nor checksum.
                int command = header.getInt(0), remote = header.getInt(4);
                byte[] payload = new byte[header.getInt(12)];
                in.readFully(payload);
                if (command == CNXN) send(out, CNXN, 0x01000000, 1 << 20, "device::;features=shell_v2".getBytes(StandardCharsets.UTF_8));
                else if (command == WRTE) send(out, OKAY, header.getInt(8), remote, new byte[0]);
                else if (command == OPEN) {
                    int local = nextId++;
                    String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    send(out, OKAY, local, remote, new byte[0]);
                    ProcessBuilder shell = new ProcessBuilder("/bin/sh", "-c", service.substring(service.indexOf(':') + 1));
                    shell.environment().put("PATH", path);
                    shell.environment().put("ADBD_LOG", log.getAbsolutePath());
                    File errors = File.createTempFile("adbd", ".err");
                    Process process = shell.redirectError(errors).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
                    // The whole output is gathered until the command ends and sent in one packet,
                    // whereas adbd streams shell output while the command runs.
                    byte[] output = process.getInputStream().readAllBytes();
                    int code = process.waitFor();
                    send(out, WRTE, local, remote, packet(1, output));
                    send(out, WRTE, local, remote, packet(2, Files.readAllBytes(errors.toPath())));
                    send(out, WRTE, local, remote, packet(3, new byte[]{(byte) code}));
                    send(out, CLSE, local, remote, new byte[0]);
                    errors.delete();
                }
            }
        } catch (IOException | InterruptedException closed) { }
    }

    private static byte[] packet(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(data.length).put(data).array();
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
        out.write(message.array());
        out.flush();
    }

    @Override public void close() throws IOException { server.close(); }

    /** Runs the stand-in alone: java -cp target/test-classes adbd.StandInAdbd [log file]. */
    public static void main(String[] args) throws Exception {
        StandInAdbd adbd = new StandInAdbd(new File(args.length > 0 ? args[0] : "target/adbd.log"));
        System.out.println("stand-in adbd on 127.0.0.1:5555, tools log " + adbd.log.getAbsolutePath());
        Thread.currentThread().join();
    }
}
