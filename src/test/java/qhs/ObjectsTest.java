package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qhs.codec.JarClassLoader;

/** Objects.xml的全局对象、线程特定对象与连接特定对象；不能加载的类使启动终止。 */
class ObjectsTest {

    @TempDir
    Path root;

    // record文件中等于line的行数。
    long count(Path record, String line) throws Exception {
        // The record file appears only when the first generated object writes to it, so a missing
        // file counts as zero lines.
        return Files.exists(record) ? Files.readAllLines(record).stream().filter(line::equals).count() : 0;
    }

    @Test
    void objectsAreCreatedPerServerThreadAndConnectionAndCleared() throws Exception {
        Path record = root.resolve("objects.txt");
        // Each generated class gets exactly one of these three static methods, returning its own
        // name. It is the only thing that differs between the three kinds.
        String[][] kinds = {{"Global", "getGlobalObjectID"}, {"PerThread", "getThreadSpecificObjectID"},
            {"PerConnection", "getConnectionSpecificObjectID"}};
        Path[] sources = new Path[kinds.length];
        String classes = "";
        for (int i = 0; i < kinds.length; i++) {
            String name = kinds[i][0];
            sources[i] = Files.createDirectories(root.resolve("src/demo")).resolve(name + ".java");
            // The generated constructor and clear() append "new NAME" and "clear NAME" lines to
            // record. The assertions below count these lines.
            Files.writeString(sources[i], "package demo; public class " + name + " {"
                    + " public static String " + kinds[i][1] + "() { return \"" + name + "\"; }"
                    + " public " + name + "() throws Exception { write(\"new " + name + "\"); }"
                    + " public void clear() throws Exception { write(\"clear " + name + "\"); }"
                    + " static void write(String text) throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of(\""
                    + record + "\"), text + \"\\n\", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } }");
            classes += "<Class Name=\"demo." + name + "\"/>";
        }
        Qhs.jar(root, "lib/objects.jar", sources);
        int port = Qhs.freePort();
        int shutdownPort = Qhs.freePort();
        Qhs.write(root, Qhs.config(port, "", ""), Qhs.shutdown(shutdownPort, "pw"));
        Files.writeString(root.resolve("config/Objects.xml"),
                "<Config><Objects JarFile=\"" + root.resolve("lib/objects.jar") + "\">" + classes + "</Objects></Config>");
        // The jar goes both on the server's class path and in Objects.xml's JarFile attribute.
        Process server = Qhs.startAndWait(root, root.resolve("lib/objects.jar"));
        // With ThreadCount 2 and ConnectionMaxCount 10 from Qhs.config, startup makes 1 global
        // object, 2 per-thread objects and 10 per-connection objects.
        assertEquals(1, count(record, "new Global"));
        assertEquals(2, count(record, "new PerThread"));
        assertEquals(10, count(record, "new PerConnection"));
        // Waiting for the server's SETTINGS frame (type 4) proves the connection was accepted
        // before it is closed.
        try (Socket s = Qhs.h2(port)) {
            Qhs.until(s, 4);
        }
        // Clearing after the close is asynchronous, so poll up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && count(record, "clear PerConnection") == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, count(record, "clear PerConnection"));
        // The global object lives until shutdown.
        assertEquals(0, count(record, "clear Global"));
        assertEquals("密码正确，正在终止qhs的运行...", Qhs.send(shutdownPort, "pw"));
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, count(record, "clear Global"));
        assertEquals(2, count(record, "clear PerThread"));
        // This is the 1 cleared after the closed connection plus the 10 cleared at shutdown.
        assertEquals(11, count(record, "clear PerConnection"));
    }

    @Test
    void classesThatCannotBeLoadedStopTheStart() throws Throwable {
        // Shutdown is disabled, so the failed start must exit on its own with code 1.
        Qhs.write(root, Qhs.config(Qhs.freePort(), "", ""), "<Config><Shutdown Enabled=\"false\"/></Config>");
        Qhs.echoModule(root);
        Path jar = root.resolve("modules/echo.jar");
        Files.writeString(root.resolve("config/Objects.xml"),
                "<Config><Objects JarFile=\"" + jar + "\"><Class Name=\"demo.Missing\"/></Objects></Config>");
        Process p = Qhs.start("--ServerRoot=" + root);
        String out = Qhs.output(p);
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("不能加载“demo.Missing”类。") && out.contains("qhs终止启动。"), out);
        // Without Objects.xml, the second failure can only come from Modules.xml naming the same
        // absent class.
        Files.delete(root.resolve("config/Objects.xml"));
        Files.writeString(root.resolve("config/Modules.xml"),
                "<Config><Modules JarFile=\"modules/echo.jar\"><Class Name=\"demo.Missing\"/></Modules></Config>");
        p = Qhs.start("--ServerRoot=" + root);
        out = Qhs.output(p);
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("文件装载demo.Missing类。") && out.contains("qhs终止启动。"), out);
        // This confirms that demo.Missing really is absent from the jar, so both failures above
        // are genuine load failures.
        try (java.io.InputStream in = Files.newInputStream(jar)) {
            JarClassLoader loader = new JarClassLoader(getClass().getClassLoader(), in, null);
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("demo.Missing"));
        }
    }
}
