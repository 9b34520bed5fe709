package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 服务器推送：示例服务模块的push方法、PUSH_PROMISE帧与被推送的响应。 */
class PushTest {

    @TempDir
    Path root;

    Process server;
    int port;

    @AfterEach
    void stop() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    void start(String socketAttrs) throws Exception {
        port = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, socketAttrs, ""), Qhs.shutdown(Qhs.freePort(), "pw"));
        Qhs.echoModule(root);
        server = Qhs.startAndWait(root);
    }

    @Test
    void moduleSendsAPushedResponseBeforeItsOwn() throws Exception {
        // The java.net.http client is used over TLS here. It receives pushes through the
        // PushPromiseHandler.
        Qhs.keyStore(root.resolve("keystore.jks"), "secret");
        start("SSLServerSocket=\"true\" KeyStore=\"keystore.jks\" Password=\"secret\"");
        HttpClient client = TlsTest.client(null);
        ConcurrentHashMap<HttpRequest, CompletableFuture<HttpResponse<String>>> pushed = new ConcurrentHashMap<>();
        HttpResponse.PushPromiseHandler<String> handler = HttpResponse.PushPromiseHandler.of(r -> HttpResponse.BodyHandlers.ofString(), pushed);
        // The push target is percent-encoded as a query value and decodes to /echo?p=1.
        HttpResponse<String> r = client.sendAsync(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/echo?push=/echo%3Fp%3D1")).build(),
                HttpResponse.BodyHandlers.ofString(), handler).get(20, TimeUnit.SECONDS);
        assertTrue(r.body().startsWith("method: GET\npath: /echo\n") && r.body().endsWith("\npush: PROMISED\n"), r.body());
        assertEquals(1, pushed.size());
        Map.Entry<HttpRequest, CompletableFuture<HttpResponse<String>>> promise = pushed.entrySet().iterator().next();
        assertEquals("https://127.0.0.1:" + port + "/echo?p=1", promise.getKey().uri().toString());
        HttpResponse<String> p = promise.getValue().get(20, TimeUnit.SECONDS);
        assertEquals(200, p.statusCode());
        assertEquals("text/plain; charset=utf-8", p.headers().firstValue("content-type").get());
        assertEquals("pushed: /echo?p=1\n", p.body());
        pushed.clear();
        // "/a%20b" decodes to a path containing a space. The module reports INVALID_URI, and no
        // PUSH_PROMISE reaches the client.
        r = client.sendAsync(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/echo?push=/a%20b")).build(),
                HttpResponse.BodyHandlers.ofString(), handler).get(20, TimeUnit.SECONDS);
        assertTrue(r.body().endsWith("\npush: INVALID_URI\n"), r.body());
        assertTrue(pushed.isEmpty());
    }

    /** 在stream上发送GET path请求，返回响应的负载主体；promises收集PUSH_PROMISE帧，GOAWAY使测试失败。 */
    static String get(Socket s, int stream, String path, List<Qhs.Frame> promises) throws Exception {
        byte[] p = path.getBytes(StandardCharsets.US_ASCII);
        // :method GET、:scheme http（静态表索引），:path为不索引的字面值。
        ByteBuffer block = ByteBuffer.allocate(4 + p.length).put((byte) 0x82).put((byte) 0x86).put((byte) 0x04).put((byte) p.length).put(p);
        // Type 1 is HEADERS. Flags 0x05 is END_HEADERS|END_STREAM, so the request has no body.
        Qhs.write(s, 1, 0x05, stream, block.array());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            Qhs.Frame f = Qhs.read(s);
            // Type 7 is GOAWAY, which means the server treated something as a connection error.
            assertFalse(f.type() == 7, "GOAWAY");
            // Type 5 is PUSH_PROMISE. These frames are collected whatever stream they arrive on.
            if (f.type() == 5) {
                promises.add(f);
            } else if (f.type() == 0 && f.stream() == stream) {
                body.write(f.payload());
                if ((f.flags() & 1) != 0) {
                    return body.toString(StandardCharsets.UTF_8);
                }
            }
        }
    }

    @Test
    void clientSettingsAndResetsOfPromisedStreams() throws Exception {
        start("");
        List<Qhs.Frame> promises = new ArrayList<>();
        // SETTINGS_ENABLE_PUSH为0：不调用push方法。
        try (Socket s = Qhs.h2(port)) {
            // This setting has identifier 0x2 (ENABLE_PUSH) and value 0.
            Qhs.write(s, 4, 0, 0, new byte[] {0, 2, 0, 0, 0, 0});
            assertFalse(get(s, 1, "/echo?push=/x", promises).contains("push:"));
        }
        // SETTINGS_MAX_CONCURRENT_STREAMS为0：不推送。
        try (Socket s = Qhs.h2(port)) {
            // This setting has identifier 0x3 (MAX_CONCURRENT_STREAMS) and value 0, so any
            // promised stream would exceed the limit.
            Qhs.write(s, 4, 0, 0, new byte[] {0, 3, 0, 0, 0, 0});
            assertTrue(get(s, 1, "/echo?push=/x", promises).endsWith("\npush: CONCURRENT_STREAMS_EXCEEDED\n"));
        }
        assertTrue(promises.isEmpty());
        // 客户端对被承诺的流发送RST_STREAM与WINDOW_UPDATE不是连接错误。
        try (Socket s = Qhs.h2(port)) {
            assertTrue(get(s, 1, "/echo?push=/x", promises).endsWith("\npush: PROMISED\n"));
            assertEquals(1, promises.size());
            // The promised stream id is in the first 4 bytes, since no PADDED flag is expected.
            // Server-initiated ids are even: 2, then 4.
            assertEquals(2, ByteBuffer.wrap(promises.get(0).payload()).getInt());
            // RST_STREAM (type 3) on promised stream 2, with error code 8 (CANCEL).
            Qhs.write(s, 3, 0, 2, new byte[] {0, 0, 0, 8});
            // WINDOW_UPDATE (type 8) on the now reset stream 2, with an increment of 1.
            Qhs.write(s, 8, 0, 2, new byte[] {0, 0, 0, 1});
            // Client streams are odd and increasing, so the next request uses stream 3.
            assertTrue(get(s, 3, "/echo?push=/y", promises).endsWith("\npush: PROMISED\n"));
            assertEquals(4, ByteBuffer.wrap(promises.get(1).payload()).getInt());
        }
    }
}
