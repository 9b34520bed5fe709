package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** 查询与表单字段经示例服务模块echo解析后回显。 */
class FormTest {

    @TempDir
    static Path root;

    static Process server;
    static String url;

    final OkHttpClient client = new OkHttpClient.Builder().protocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE)).build();

    @BeforeAll
    static void start() throws Exception {
        int port = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, "", ""), Qhs.shutdown(Qhs.freePort(), "pw"));
        Qhs.echoModule(root);
        server = Qhs.startAndWait(root);
        url = "http://127.0.0.1:" + port + "/echo";
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    Response post(String query, RequestBody body) throws Exception {
        return client.newCall(new Request.Builder().url(url + query).post(body).build()).execute();
    }

    @Test
    void urlencodedQueryAndBodyFieldsAreDecoded() throws Exception {
        // Field c has no '=' and is echoed bare. %C3%A9 decodes as UTF-8 to é, and the raw body is
        // echoed unchanged.
        RequestBody body = RequestBody.create("a=1&b=%C3%A9&c".getBytes(StandardCharsets.US_ASCII),
                MediaType.get("application/x-www-form-urlencoded"));
        // In the query, '+' decodes to a space and %41 to A.
        try (Response r = post("?x=%41b+c&u=%E4%B8%AD", body)) {
            String text = r.body().string();
            assertEquals(200, r.code(), text);
            assertTrue(text.contains("\nparam x=Ab c\nparam u=中\nfield a=1\nfield b=é\nfield c\nbody: a=1&b=%C3%A9&c\n"), text);
        }
    }

    @Test
    void multipartTextAndFilePartsAreEchoed() throws Exception {
        // The CRLF inside the file part must come back unchanged.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("a", "1")
                .addFormDataPart("f", "name.txt", RequestBody.create("con\r\ntent".getBytes(StandardCharsets.UTF_8),
                        MediaType.get("text/plain")))
                .build();
        try (Response r = post("", body)) {
            String text = r.body().string();
            assertEquals(200, r.code(), text);
            assertTrue(text.contains("\nfield a=1\nfile f=name.txt: con\r\ntent\nbody: --"), text);
        }
    }

    @Test
    void quotedPairInDispositionParameter() throws Exception {
        // The backslash-escaped quote does not end the filename. It is echoed as a\"b.txt,
        // backslash kept.
        RequestBody body = RequestBody.create("--abcdefgh\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a\\\"b.txt\"\r\n\r\nx\r\n--abcdefgh--"
                .getBytes(StandardCharsets.US_ASCII), MediaType.get("multipart/form-data; boundary=abcdefgh"));
        try (Response r = post("", body)) {
            String text = r.body().string();
            assertEquals(200, r.code(), text);
            assertTrue(text.contains("\nfile f=a\\\"b.txt: x\n"), text);
        }
    }

    @Test
    void malformedMultipartBodyIs500() throws Exception {
        // The body ends without a closing boundary, and this must give 500.
        RequestBody body = RequestBody.create("--abcdefgh\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1"
                .getBytes(StandardCharsets.US_ASCII), MediaType.get("multipart/form-data; boundary=abcdefgh"));
        try (Response r = post("", body)) {
            assertEquals(500, r.code());
        }
    }
}
