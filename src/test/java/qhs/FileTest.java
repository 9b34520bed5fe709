package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each test gets its own temp root and server process.
 */
class FileTest {

    @TempDir
    Path root;

    Process server;
    String base;

    /**
     * The client speaks HTTP/2 from the first byte on the cleartext port.
     */
    final OkHttpClient client = new OkHttpClient.Builder().protocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE)).build();

    @BeforeEach
    void start() throws Exception {
        int port = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, "", ""), Qhs.shutdown(Qhs.freePort(), "pw"));
        Qhs.echoModule(root);
        Files.writeString(root.resolve("htdocs/index.html"), "<p>qhs</p>");
        // This file lies outside htdocs, so the traversal test has something to leak.
        Files.writeString(root.resolve("secret.txt"), "secret");
        server = Qhs.startAndWait(root);
        base = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        server.destroyForcibly();
    }

    Response get(String path, String... header) throws Exception {
        Request.Builder request = new Request.Builder().url(base + path);
        if (header.length == 2) {
            request.header(header[0], header[1]);
        }
        return client.newCall(request.build()).execute();
    }

    @Test
    void fileWithValidatorsAndConditionalRequests() throws Exception {
        String etag;
        String lastModified;
        try (Response r = get("/index.html")) {
            assertEquals(200, r.code());
            assertEquals("<p>qhs</p>", r.body().string());
            assertEquals("text/html", r.header("content-type"));
            assertTrue(r.header("date").endsWith(" GMT"));
            etag = r.header("etag");
            // The ETag is two lowercase hex numbers joined by a dash, in quotes.
            assertTrue(etag.matches("\"[0-9a-f]+-[0-9a-f]+\""), etag);
            lastModified = r.header("last-modified");
            Instant mtime = Files.getLastModifiedTime(root.resolve("htdocs/index.html")).toInstant();
            // Last-Modified must be the file time at second precision, in RFC 1123 GMT form.
            assertEquals(DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).format(mtime), lastModified);
        }
        // A match on the second entry of the list is enough for 304.
        try (Response r = get("/index.html", "If-None-Match", "\"x\", " + etag)) {
            assertEquals(304, r.code());
            assertEquals("", r.body().string());
        }
        try (Response r = get("/index.html", "If-Modified-Since", lastModified)) {
            assertEquals(304, r.code());
        }
        try (Response r = get("/index.html", "If-None-Match", "\"other\"")) {
            assertEquals(200, r.code());
        }
    }

    @Test
    void errorsAreAnsweredWithTheirPage() throws Exception {
        try (Response r = get("/none.html")) {
            assertEquals(404, r.code());
            assertEquals("text/html; charset=utf-8", r.header("content-type"));
            assertTrue(r.body().string().contains("<h1>请求的文件不存在。</h1>"));
        }
        // The encoded slash decodes into a path that climbs out of the document root, so the
        // server must answer 403 without the file.
        try (Response r = get("/..%2Fsecret.txt")) {
            assertEquals(403, r.code());
            assertFalse(r.body().string().contains("secret"));
        }
        // Echo模块的status参数不是整数时抛出异常。
        try (Response r = get("/echo?status=x")) {
            assertEquals(500, r.code());
            assertTrue(r.body().string().contains("<h1>服务器内部错误。</h1>"));
        }
        // The exception from the module must also reach the log file.
        String log = new String(Files.readAllBytes(root.resolve("qhs.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("NumberFormatException"), log);
    }
}
