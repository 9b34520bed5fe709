package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class Http2Test {

    @TempDir
    Path root;

    Process server;
    int port;
    int shutdownPort;

    final OkHttpClient client = new OkHttpClient.Builder().protocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE)).build();

    /** 启动服务器；Config.xml中的from替换为to。 */
    void start(String from, String to) throws Exception {
        // Replacing "" with "" leaves the config unchanged.
        port = Qhs.freePort();
        shutdownPort = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, "", "").replace(from, to), Qhs.shutdown(shutdownPort, "pw"));
        Qhs.echoModule(root);
        server = Qhs.startAndWait(root);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    Response call(Request.Builder request) throws Exception {
        return client.newCall(request.build()).execute();
    }

    @Test
    void getAndPostReachTheModule() throws Exception {
        start("", "");
        // The 70000-character body exceeds the HTTP/2 default initial window of 65535, so it needs
        // window updates to arrive in full.
        String url = "http://127.0.0.1:" + port + "/echo?x=1&status=201&size=70000";
        try (Response r = call(new Request.Builder().url(url).header("x-test", "hello"))) {
            String body = r.body().string();
            assertEquals(Protocol.H2_PRIOR_KNOWLEDGE, r.protocol());
            assertEquals(201, r.code());
            assertEquals("text/plain; charset=utf-8", r.header("content-type"));
            assertTrue(body.startsWith("method: GET\npath: /echo\nquery: x=1&status=201&size=70000\n"), body);
            assertTrue(body.contains("\nx-test: hello\n"), body);
            StringBuilder extra = new StringBuilder();
            // The expected tail repeats a to z.
            for (int i = 0; i < 70000; i++) {
                extra.append((char) ('a' + i % 26));
            }
            assertTrue(body.endsWith("\nbody: \n" + extra), body.length() + "");
        }
        // 100000 bytes also exceed 65535, so the upload depends on the server granting window
        // updates.
        byte[] big = new byte[100000];
        java.util.Arrays.fill(big, (byte) 'z');
        try (Response r = call(new Request.Builder().url("http://127.0.0.1:" + port + "/echo")
                .post(RequestBody.create(big, MediaType.get("text/plain"))))) {
            String body = r.body().string();
            assertEquals(200, r.code());
            assertTrue(body.startsWith("method: POST\n"), body);
            assertTrue(body.contains("body: " + new String(big) + "\n"));
        }
    }

    @Test
    void unknownPathIs404() throws Exception {
        start("", "");
        try (Response r = call(new Request.Builder().url("http://127.0.0.1:" + port + "/none"))) {
            assertEquals(404, r.code());
        }
    }

    @Test
    void malformedFrameGetsGoawayProtocolError() throws Exception {
        start("", "");
        try (Socket s = Qhs.h2(port)) {
            // 流0上的DATA帧。
            s.getOutputStream().write(new byte[] {0, 0, 1, 0, 0, 0, 0, 0, 0, 'x'});
            // DATA on stream 0 is a connection error in HTTP/2, answered with GOAWAY (type 7). The
            // error code follows the 4-byte last-stream-id, and 1 is PROTOCOL_ERROR.
            Qhs.Frame goaway = Qhs.until(s, 7);
            assertEquals(1, ByteBuffer.wrap(goaway.payload()).getInt(4));
        }
    }

    @Test
    void connectionOverMaxCountIsClosed() throws Exception {
        // Lowers the pool to a single connection state.
        start("ConnectionMaxCount=\"10\"", "ConnectionMaxCount=\"1\"");
        try (Socket first = Qhs.h2(port); Socket second = Qhs.h2(port)) {
            // Waiting for SETTINGS (type 4) shows the first connection holds the only state. The
            // second then sees end of stream or a reset.
            Qhs.until(first, 4);
            try {
                assertEquals(-1, second.getInputStream().read());
            } catch (java.net.SocketException reset) {
                // 服务器关闭时丢弃了未读的数据。
            }
        }
    }

    @Test
    void stopSendsGoawayOnOpenConnections() throws Exception {
        start("", "");
        try (Socket s = Qhs.h2(port)) {
            Qhs.until(s, 4);
            assertEquals("密码正确，正在终止qhs的运行...", Qhs.send(shutdownPort, "pw"));
            Qhs.Frame goaway = Qhs.until(s, 7);
            // A server stop sends GOAWAY with NO_ERROR (0).
            assertEquals(0, ByteBuffer.wrap(goaway.payload()).getInt(4));
        }
        // The process must exit by itself with status 0 within 20 seconds.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
