package qhs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/** 测试用：在临时目录中写配置文件，像README那样启动qhs进程。 */
final class Qhs {

    static int freePort() throws Exception {
        // The port is released before returning, so the server binds it later.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Config.xml：一个监听端口，more是追加的元素。 */
    static String config(int port, String socketAttrs, String more) {
        // ThreadCount 2 and ConnectionMaxCount 10 are the per-thread and per-connection object
        // counts ObjectsTest expects. 16384 is the HTTP/2 default maximum frame size.
        return "<Config><ThreadCount>2</ThreadCount><ConcurrentStreamMaxCount>100</ConcurrentStreamMaxCount>"
                + "<RequestDynamicTable MaxSize=\"4096\" HeaderMaxCount=\"128\"/>"
                + "<ResponseDynamicTable MaxSize=\"4096\" HeaderMaxCount=\"128\"/>"
                + "<ReceivingFrameMaxSize>16384</ReceivingFrameMaxSize><SendingFrameMaxSize>16384</SendingFrameMaxSize>"
                + "<DocumentRoot>htdocs</DocumentRoot>"
                + "<ServerSocket Address=\"127.0.0.1\" Port=\"" + port + "\" ConnectionMaxCount=\"10\" RequestMaxTimes=\"100\" "
                + socketAttrs + "/>"
                + "<HTTPRequest HeaderBlockBufferSize=\"16384\" PayloadBodyBufferSize=\"1048576\"/>"
                + "<URIParser PathMaxLength=\"1024\" QueryMaxLength=\"1024\"/>"
                + "<LogFile>qhs.log</LogFile>" + more + "</Config>";
    }

    static String shutdown(int port, String password) throws Exception {
        // The hash covers the password plus "\n", the same bytes send() writes. It is lowercase
        // hex, for example "pw\n" → SHA-256 → 64 hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((password + "\n").getBytes(StandardCharsets.UTF_8));
        return "<Config><Shutdown Enabled=\"true\" Port=\"" + port + "\" PasswordHash=\""
                + HexFormat.of().formatHex(hash) + "\"/></Config>";
    }

    /** 在root下写出config/Config.xml、config/Shutdown.xml与htdocs目录。 */
    static void write(Path root, String configXml, String shutdownXml) throws Exception {
        Files.createDirectories(root.resolve("config"));
        Files.createDirectories(root.resolve("htdocs"));
        Files.writeString(root.resolve("config/Config.xml"), configXml);
        Files.writeString(root.resolve("config/Shutdown.xml"), shutdownXml);
    }

    static Process start(String... args) throws Exception {
        return start(new Path[0], args);
    }

    /** classPath是追加到类路径中的jar文件。 */
    static Process start(Path[] classPath, String... args) throws Exception {
        // The child reuses the test class path, so qhs.Main and the test-compiled classes load
        // there.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (Path jar : classPath) {
            cp.append(java.io.File.pathSeparator).append(jar);
        }
        // 服务器的默认时区不是GMT：http日期仍须是GMT。
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-Duser.timezone=Asia/Shanghai", "-cp", cp.toString(), "qhs.Main"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so output() returns the console messages the tests search.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** 启动并等待日志文件出现“qhs已启动。”。 */
    static Process startAndWait(Path root, Path... classPath) throws Exception {
        Process p = start(classPath, "--ServerRoot=" + root);
        Path log = root.resolve("qhs.log");
        // Wait up to 200 × 50 ms = 10 s. A process that has already exited fails at once with its
        // output.
        for (int i = 0; i < 200; i++) {
            if (Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("qhs已启动。")) {
                return p;
            }
            if (!p.isAlive()) {
                throw new IllegalStateException(output(p));
            }
            Thread.sleep(50);
        }
        p.destroyForcibly();
        throw new IllegalStateException("qhs未启动");
    }

    /** 等待进程结束并返回其输出。 */
    static String output(Process p) throws Exception {
        // On timeout the process is killed, and whatever it printed is still returned.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** 用keytool生成JKS密钥库：一个自签名证书（127.0.0.1），密钥与密钥库的密码都是password。 */
    static void keyStore(Path file, String password) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "qhs", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", file.toString(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        String out = output(p);
        if (p.exitValue() != 0) {
            throw new IllegalStateException(out);
        }
    }

    /** 向Shutdown端口发送一行文本并读取回答。 */
    static String send(int port, String line) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads until the server closes the connection, so the reply is everything the server
            // sent.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** 把源文件编译并打包为root下的jarName。 */
    static void jar(Path root, String jarName, Path... sources) throws Exception {
        // The class directory sits inside root, so the TempDir cleanup removes it too.
        Path classes = Files.createTempDirectory(root, "classes");
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        for (Path source : sources) {
            args.add(source.toString());
        }
        // Null streams send compiler messages to System.out and System.err. A non-zero result
        // means compilation failed.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
        if (rc != 0) {
            throw new IllegalStateException("javac " + rc);
        }
        Files.createDirectories(root.resolve(jarName).getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve(jarName)));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // Jar entry names must use '/', whatever the platform's separator is.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
    }

    /** 把示例服务模块example/src/demo/Echo.java打包为root/modules/echo.jar，并写出config/Modules.xml。 */
    static void echoModule(Path root) throws Exception {
        // This path is relative to the working directory, which must be the project root.
        jar(root, "modules/echo.jar", Path.of("example/src/demo/Echo.java"));
        Files.writeString(root.resolve("config/Modules.xml"),
                "<Config><Modules JarFile=\"modules/echo.jar\"><Class Name=\"demo.Echo\"/></Modules></Config>");
    }

    /** 一个http2帧。 */
    record Frame(int type, int flags, int stream, byte[] payload) {
    }

    /** 建立原始http2连接：发送连接序言与空的SETTINGS帧。 */
    static Socket h2(int port) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // A 10 s read timeout makes a frame that never arrives fail the test instead of hanging
        // it.
        s.setSoTimeout(10000);
        OutputStream out = s.getOutputStream();
        out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // This is an empty SETTINGS frame: 24-bit length 0, type 4, flags 0, stream 0.
        out.write(new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0});
        return s;
    }

    /** 读取一个帧。 */
    static Frame read(Socket s) throws Exception {
        // DataInputStream does no buffering of its own, so a new one per call loses no bytes
        // between frames.
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The 24-bit length is read as 16 high bits followed by 8 low bits, for example 0x00 0x40
        // 0x00 → 16384.
        int length = in.readUnsignedShort() << 8 | in.readUnsignedByte();
        int t = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        // The reserved high bit is not masked off.
        int stream = in.readInt();
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(t, flags, stream, payload);
    }

    /** 读取帧直到指定类型的帧。 */
    static Frame until(Socket s, int type) throws Exception {
        // Frames of other types are discarded. If the type never comes, the socket timeout ends
        // the wait.
        while (true) {
            Frame f = read(s);
            if (f.type() == type) {
                return f;
            }
        }
    }

    /** 发送一个帧。 */
    static void write(Socket s, int type, int flags, int stream, byte[] payload) throws Exception {
        // Shifting the length left 8 bits and adding the type packs the 24-bit length and the type
        // into the first 4 bytes. payload must be shorter than 2^24 bytes.
        ByteBuffer b = ByteBuffer.allocate(9 + payload.length).putInt(payload.length << 8 | type).put((byte) flags).putInt(stream);
        s.getOutputStream().write(b.put(payload).array());
    }
}
