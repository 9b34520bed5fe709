package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSL监听端口：ALPN协商h2，密钥库的密码。 */
class TlsTest {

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

    /** 写出一个SSL监听端口的配置、密钥库（密码secret）与示例服务模块；attrs是追加的ServerSocket属性。 */
    void write(String attrs) throws Exception {
        port = Qhs.freePort();
        // attrs come after KeyStore. Without a Password attribute the server has to get the
        // keystore password some other way.
        Qhs.write(root, Qhs.config(port, "SSLServerSocket=\"true\" KeyStore=\"keystore.jks\" " + attrs, ""),
                Qhs.shutdown(Qhs.freePort(), "pw"));
        // The keystore and key passwords are both "secret", the password client() uses to load the
        // same file.
        Qhs.keyStore(root.resolve("keystore.jks"), "secret");
        Qhs.echoModule(root);
    }

    /** 信任任何服务器证书的客户端；keyStore不为null时出示其中的证书。 */
    static HttpClient client(Path keyStore) throws Exception {
        KeyManager[] keys = null;
        if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(keyStore)) {
                ks.load(in, "secret".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "secret".toCharArray());
            keys = kmf.getKeyManagers();
        }
        // Every certificate check is empty, so the self-signed certificate from Qhs.keyStore is
        // accepted.
        TrustManager trustAll = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public void checkClientTrusted(X509Certificate[] c, String a, Socket s) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a, Socket s) {
            }

            public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(keys, new TrustManager[] {trustAll}, null);
        // HTTP_2 is only a preference. The tests assert version() to prove h2 was negotiated
        // through ALPN.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(context).build();
    }

    HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path));
    }

    @Test
    void http2OverTlsReachesTheModuleAndAFile() throws Exception {
        write("Password=\"secret\"");
        Files.writeString(root.resolve("htdocs/index.html"), "<p>qhs</p>");
        server = Qhs.startAndWait(root);
        HttpClient client = client(null);
        // size=70000 makes the echo module add 70000 bytes of a–z. That is more than the
        // 65535-byte default initial flow-control window.
        HttpResponse<String> r = send(client, request("/echo?x=1&size=70000"));
        assertEquals(HttpClient.Version.HTTP_2, r.version());
        assertEquals(200, r.statusCode());
        assertTrue(r.body().startsWith("method: GET\npath: /echo\nquery: x=1&size=70000\n"), r.body());
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 70000; i++) {
            extra.append((char) ('a' + i % 26));
        }
        assertTrue(r.body().endsWith("\nbody: \n" + extra), r.body().length() + "");
        // 100000 bytes needs several 16384-byte DATA frames and window updates. It still fits the
        // 1048576-byte PayloadBodyBufferSize.
        String big = "z".repeat(100000);
        r = send(client, request("/echo").header("content-type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(big)));
        assertEquals(HttpClient.Version.HTTP_2, r.version());
        assertTrue(r.body().startsWith("method: POST\n"), r.body());
        assertTrue(r.body().contains("body: " + big + "\n"));
        r = send(client, request("/index.html"));
        assertEquals(HttpClient.Version.HTTP_2, r.version());
        assertEquals(200, r.statusCode());
        assertEquals("<p>qhs</p>", r.body());
    }

    @Test
    void authClientAsksForACertificate() throws Exception {
        write("Password=\"secret\" AuthClient=\"true\"");
        server = Qhs.startAndWait(root);
        // Without a client certificate, the handshake fails while AuthClient is true.
        assertThrows(IOException.class, () -> send(client(null), request("/echo")));
        // The client presents the certificate from the server's own keystore, which the server
        // accepts here.
        HttpResponse<String> r = send(client(root.resolve("keystore.jks")), request("/echo"));
        assertEquals(HttpClient.Version.HTTP_2, r.version());
        assertEquals(200, r.statusCode());
    }

    @Test
    void wrongPasswordIsReportedAtStart() throws Exception {
        write("Password=\"wrong\"");
        Process p = Qhs.start("--ServerRoot=" + root);
        String out = Qhs.output(p);
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("keystore.jks”密钥库文件（密码错误？）。") && out.contains("qhs终止启动。"), out);
        String log = new String(Files.readAllBytes(root.resolve("qhs.log")), StandardCharsets.UTF_8);
        // The log keeps the underlying KeyStore exception text, and the console shows the short
        // message.
        assertTrue(log.contains("password was incorrect"), log);
    }

    @Test
    void missingPasswordWithoutDisplayStopsTheStart() throws Exception {
        // The child runs headless with piped streams, so no keystore password can be entered and
        // the start must stop.
        write("");
        Process p = Qhs.start("--ServerRoot=" + root);
        String out = Qhs.output(p);
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("没有输入“") && out.contains("keystore.jks”密钥库文件的密码。") && out.contains("qhs终止启动。"), out);
    }
}
