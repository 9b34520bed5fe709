package qhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path root;

    @Test
    void helpShowsUsage() throws Exception {
        Process p = Qhs.start("--Help");
        String out = Qhs.output(p);
        assertEquals(0, p.exitValue());
        assertTrue(out.contains("--ServerRoot=qhs的安装目录"), out);
    }

    @Test
    void missingServerRootIsReported() throws Exception {
        Process p = Qhs.start("--ServerRoot=" + root.resolve("none"));
        String out = Qhs.output(p);
        // Only a non-zero exit code is required here, not a particular one.
        assertTrue(p.exitValue() != 0);
        assertTrue(out.contains("目录不存在。"), out);
    }

    @Test
    void configMistakeIsReported() throws Exception {
        // "two" is not an integer, so configuration reading fails before any port is opened.
        Qhs.write(root, Qhs.config(Qhs.freePort(), "", "").replace("<ThreadCount>2<", "<ThreadCount>two<"),
                "<Config><Shutdown Enabled=\"false\"/></Config>");
        Process p = Qhs.start("--ServerRoot=" + root);
        String out = Qhs.output(p);
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("ThreadCount元素未说明整数值。"), out);
    }

    @Test
    void passwordStopsTheServer() throws Exception {
        int port = Qhs.freePort();
        // The listening port and the shutdown port are separate. Only the shutdown port is used
        // here.
        Qhs.write(root, Qhs.config(Qhs.freePort(), "", ""), Qhs.shutdown(port, "secret"));
        Process p = Qhs.startAndWait(root);
        // One wrong password leaves 9 of the 10 attempts.
        assertEquals("密码错误，还有9次终止qhs运行的机会。", Qhs.send(port, "wrong"));
        assertEquals("密码正确，正在终止qhs的运行...", Qhs.send(port, "secret"));
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
