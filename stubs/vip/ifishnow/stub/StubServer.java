/*
 * Answers each connection on its own thread with one response, then closes it. Config, nonce,
 * check and device get fixed JSON. A random 32-byte pack key is made once per name and reused. Any
 * other path is read from the data folder.
 */
package vip.ifishnow.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's server: a small HTTP/1.1 server on 127.0.0.1 serving config (with a
 * fresh session cookie), nonce, check, device, pack keys, and the files of a data folder (Range
 * answered with 206). Header names go out exactly as written (the JDK's server would rename
 * Set-Cookie).
 */
public final class StubServer {
    private final ServerSocket socket;
    private final File data;
    private final Map<String, String> packKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StubServer(File data) throws IOException {
        this.data = data;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = request[0];
            String path = request[1].split("\\?")[0];
            if (path.equals("/app/config.json")) {
                send(out, 200, "Set-Cookie: ifn_s=" + UUID.randomUUID() + "; Path=/; HttpOnly\r\n", "{\"servers\":[\"" + url() + "\"]}");
            } else if (path.equals("/app/nonce")) {
                send(out, 200, "", "{\"nonce\":\"" + UUID.randomUUID() + "\"}");
            } else if (path.equals("/app/check") && method.equals("POST")) {
                send(out, 200, "", "{\"allow\":true}");
            } else if (path.equals("/app/device") && method.equals("POST")) {
                send(out, 200, "", "{}");
            } else if (path.startsWith("/app/packkey/")) {
                String key = packKeys.computeIfAbsent(path.substring(13), v -> {
                    byte[] raw = new byte[32];
                    random.nextBytes(raw);
                    return Base64.getEncoder().encodeToString(raw);
                });
                send(out, 200, "", "{\"key\":\"" + key + "\"}");
            } else {
                sendFile(out, new File(data, path), headers.get("range"));
            }
        } catch (Exception ignored) {
        }
    }

    private void sendFile(OutputStream out, File f, String range) throws IOException {
        if (!f.isFile()) {
            send(out, 404, "", "{}");
            return;
        }
        long len = f.length();
        long start = 0;
        String extra = "";
        int code = 200;
        // Only an open-ended range such as bytes=100- gets a 206 from that offset; any other Range
        // form gets the whole file with 200.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            extra = "Content-Range: bytes " + start + "-" + (len - 1) + "/" + len + "\r\n";
            code = 206;
        }
        head(out, code, extra + "Content-Type: application/octet-stream\r\n", len - start);
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            file.seek(start);
            byte[] buf = new byte[65536];
            int n;
            while ((n = file.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void head(OutputStream out, int code, String headers, long length) throws IOException {
        out.write(("HTTP/1.1 " + code + " X\r\n" + headers + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        head(out, code, headers + "Content-Type: application/json\r\n", bytes.length);
        out.write(bytes);
    }
}
