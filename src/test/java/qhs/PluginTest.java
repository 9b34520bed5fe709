package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

class PluginTest {

    @TempDir
    Path root;

    /**
     * The source starts with its package declaration, so IMPORTS plus a class body forms a
     * complete compilation unit.
     */
    static final String IMPORTS = "package demo; import qhs.interfaces.*; import qhs.sys.*;";

    // 把把插件类的源代码写出并打包为plugins/NAME.jar，返回Config.xml中的元素。
    String plugin(String element, String name, String body) throws Exception {
        Path source = Files.createDirectories(root.resolve("src/demo")).resolve(name + ".java");
        Files.writeString(source, IMPORTS + "public class " + name + " {" + body + "}");
        Qhs.jar(root, "plugins/" + name + ".jar", source);
        return "<" + element + " JarFile=\"plugins/" + name + ".jar\" ClassName=\"demo." + name + "\"/>";
    }

    /**
     * Every plugin needs update(String). pluginWithoutARequiredMethodIsRefusedAtStart shows that
     * start is refused without it.
     */
    static final String UPDATE = "public String update(String s) { return null; }";

    @Test
    void pluginsRewriteAnswerErrorsAndRecordFrames() throws Exception {
        Path record = root.resolve("debug.txt");
        String recorder = "";
        // One method per debug output kind. Each writes its own name before the text, so the
        // assertions can tell the kinds apart by prefix.
        for (String method : new String[] {"output", "outputRequest", "outputResponse", "outputRequestDynamicTableState",
                "outputResponseDynamicTableState", "outputReceivedFrame", "outputSendingFrame"}) {
            recorder += "public void " + method + "(long id, String text) throws Exception { write(\"" + method + " \" + text); }";
        }
        recorder += "void write(String text) throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of(\""
                + record + "\"), text + \"\\n\", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); }"
                + "public void initialize() throws Exception { write(\"initialize\"); }"
                + "public void finish() throws Exception { write(\"finish\"); }";
        // Only the path is replaced. The echo below still shows query x=1, so the query survives
        // the rewrite.
        String plugins = plugin("URLRewriter", "Rewriter", "public RewriteResult rewrite(ThreadContext tc, URIParser p) {"
                + " if (p.pathEquals(\"/hello\".getBytes())) p.setPath(false, \"/echo\".getBytes());"
                + " return RewriteResult.RESOURCE_URL; }" + UPDATE)
                + plugin("ErrorResponseCreater", "ErrorPage", "public void invoke(ThreadContext tc, ErrorReason er) throws Exception {"
                + " tc.getResponse().tryToSendPartOfPayloadBody((\"custom: \" + er.get()).getBytes(\"UTF-8\")); }" + UPDATE)
                + plugin("DebugOutputer", "Recorder", recorder);
        int port = Qhs.freePort();
        int shutdownPort = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, "", plugins), Qhs.shutdown(shutdownPort, "pw"));
        Qhs.echoModule(root);
        Process server = Qhs.startAndWait(root);
        // The listening port is plain TCP, so the client must speak h2 without any upgrade or
        // ALPN.
        OkHttpClient client = new OkHttpClient.Builder().protocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE)).build();
        try (Response r = client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/hello?x=1").build()).execute()) {
            assertTrue(r.body().string().startsWith("method: GET\npath: /echo\nquery: x=1\n"));
        }
        try (Response r = client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/none").build()).execute()) {
            assertEquals(404, r.code());
            assertEquals("custom: 请求的文件不存在。", r.body().string());
        }
        assertEquals("密码正确，正在终止qhs的运行...", Qhs.send(shutdownPort, "pw"));
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        String text = Files.readString(record);
        // initialize must come before any frame output, and finish must be written last, during
        // shutdown.
        assertTrue(text.startsWith("initialize\n") && text.endsWith("finish\n"), text);
        // The recorded request holds the path as received, /hello, not the rewritten /echo. Header
        // lines end in \r\n.
        assertTrue(text.contains("outputRequest :method: GET\r\n") && text.contains(":path: /hello?x=1\r\n"), text);
        assertTrue(text.contains("outputResponse :status: 404\r\n"), text);
        assertTrue(text.contains("outputReceivedFrame {\n  \"frameType\": \"HEADERS\""), text);
        assertTrue(text.contains("outputSendingFrame {\n  \"frameType\": \"DATA\""), text);
        assertTrue(text.contains("outputRequestDynamicTableState {"), text);
    }

    @Test
    void pluginWithoutARequiredMethodIsRefusedAtStart() throws Exception {
        String rewriter = plugin("URLRewriter", "Rewriter",
                "public RewriteResult rewrite(ThreadContext tc, URIParser p) { return null; }");
        Qhs.write(root, Qhs.config(Qhs.freePort(), "", rewriter), "<Config><Shutdown Enabled=\"false\"/></Config>");
        Process server = Qhs.start("--ServerRoot=" + root);
        String out = Qhs.output(server);
        assertEquals(1, server.exitValue());
        assertTrue(out.contains("demo.Rewriter类未定义有“public java.lang.String update(java.lang.String str)”实例方法"), out);
    }
}
