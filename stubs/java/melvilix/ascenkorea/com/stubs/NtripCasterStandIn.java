// Stand-in (stubs/): an NTRIP caster on 127.0.0.1.
package melvilix.ascenkorea.com.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an NTRIP caster (a server that can't be had here), listening on 127.0.0.1.
 * "GET /" gets the source table of its mountpoints; "GET /MOUNTPOINT" (also in the absolute
 * form http://host:port/MOUNTPOINT) with a known user's Basic credentials gets "ICY 200 OK" and
 * then that mountpoint's correction bytes, sent over and over in chunks, while the GGA lines the
 * client sends are kept; wrong credentials get 401 Unauthorized, an unknown mountpoint the source
 * table.
 */
public class NtripCasterStandIn implements Runnable {
    private final Map<String, byte[]> mMountpoints = new LinkedHashMap<>();
    private final Map<String, String> mUsers = new LinkedHashMap<>();
    private ServerSocket mServer;

    public final List<String> mGgaLines = Collections.synchronizedList(new ArrayList<>());
    public volatile int mBytesSent = 0;

    public void addMountpoint(String name, byte[] corrections) {
        mMountpoints.put(name, corrections);
    }

    public void addUser(String user, String password) {
        mUsers.put(user, password);
    }

    /** Returns the port it listens on. */
    public int start(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "NTRIP caster");
        thread.setDaemon(true);
        thread.start();
        return mServer.getLocalPort();
    }

    public void stop() throws IOException {
        mServer.close();
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try {
                final Socket client = mServer.accept();
                Thread thread = new Thread(() -> serve(client), "NTRIP client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            String requestLine = readLine(in);
            String authorization = "";
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("authorization: basic "))
                    authorization = header.substring(21).trim();
            }
            String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
            if (request.length < 2 || !request[0].equals("GET")) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
                return;
            }

            String target = request[1];
            if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7));
            String mountpoint = target.substring(1);

            if (!mMountpoints.containsKey(mountpoint)) {
                out.write(sourceTable());
                return;
            }
            String[] credentials = new String(Base64.getMimeDecoder().decode(authorization), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length < 2 || !credentials[1].equals(mUsers.get(credentials[0]))) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/\"\r\n\r\n".getBytes());
                return;
            }

            out.write("ICY 200 OK\r\n\r\n".getBytes());
            byte[] corrections = mMountpoints.get(mountpoint);
            StringBuilder line = new StringBuilder();
            int pos = 0;
            // The stored bytes are replayed in chunks of up to 100 bytes every 200 ms, wrapping
            // back to the start without regard to message boundaries, unlike a real caster, whose
            // stream follows the base station's own epochs.
            while (true) {
                int count = Math.min(100, corrections.length - pos);
                out.write(corrections, pos, count);
                out.flush();
                mBytesSent += count;
                pos = (pos + count) % corrections.length;

                while (in.available() > 0) {
                    int b = in.read();
                    if (b == '\n') {
                        if (line.toString().trim().startsWith("$")) mGgaLines.add(line.toString().trim());
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private byte[] sourceTable() {
        StringBuilder table = new StringBuilder();
        for (String name : mMountpoints.keySet()) {
            // Every mountpoint gets the same fixed STR fields here (format, messages, systems, the
            // 37.57, 126.98 position, bitrate), while a real caster's source table describes each
            // stream as it actually is.
            table.append("STR;").append(name).append(";").append(name)
                    .append(";RTCM 3.2;1005(10),1077(1),1087(1);2;GPS+GLO+BDS;NONE;KOR;37.57;126.98;1;0;stand-in;none;B;N;9600;\r\n");
        }
        table.append("ENDSOURCETABLE\r\n");
        byte[] body = table.toString().getBytes();
        String head = "SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\n\r\n";
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(head.getBytes());
        reply.writeBytes(body);
        return reply.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.append((char) b);
        if (b == -1 && line.length() == 0) return null;
        return line.toString().replace("\r", "");
    }
}
