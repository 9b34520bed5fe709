/*
 * Reads an XML shutdown configuration from a file path. If the parsed settings are enabled, it
 * creates a PasswordShutdownGuard with the configured port and password hash, starts it, and
 * returns it as a one-element array. A missing, non-regular or unreadable file, disabled settings,
 * or an exception while locating or reading the file all yield an empty array. A parse failure or
 * a failure to start the guard yields null, so callers must tell the two outcomes apart. Each step
 * writes a progress line when writer is non-null.
 */
package qhs.codec;

import app.core.ServerLifecycle;
import qhs.core.LineWriter;
import app.core.ShutdownConfig;
import app.core.ShutdownLoader;

/**
 * Loads the shutdown configuration file and, when it asks for it,
 * starts a PasswordShutdownGuard server which listens at 127.0.0.1
 *
 */
public class ShutdownConfigLoader implements ShutdownLoader {

  public ShutdownConfigLoader() {
  }

  @Override
  public ServerLifecycle[] load(
                    String fileName,
                    LineWriter writer) {
    // Every path that reaches the final return assigns this, so null comes only from the two early
    // returns.
    ServerLifecycle[] servers = null;

    try {
      if(writer != null) {
        writer.writeLine(
            "\u5c1d\u8bd5\u52a0\u8f7d\u7528\u4e8e\u5f00" +
            "\u542fShutdown\u529f\u80fd\u7684\u914d\u7f6e\u6587" +
            "\u4ef6\uff1a" + fileName);
      }

      java.nio.file.Path configPath = java.nio.file.Paths.get(fileName);

      // Existence is tested before the regular-file and readability checks so that each case gets
      // its own message and falls back to an empty array.
      if(java.nio.file.Files.exists(configPath)) {
        if(java.nio.file.Files.isRegularFile(configPath) &&
           java.nio.file.Files.isReadable(configPath)) {
          // The whole file is loaded into memory before parsing.
          final byte[] content =
                    java.nio.file.Files.readAllBytes(configPath);
          final XmlConfigParser parser = new XmlConfigParser();

          try {
            parser.parse(content, true);

            if(writer != null) {
              writer.writeLine(
                  "\u6210\u529f\u5206\u6790" + fileName +
                  "\u914d\u7f6e\u6587\u4ef6\u3002");
            }
          } catch(Throwable t) {
            // A parse failure returns null at once instead of the empty array used for the other
            // failures. No settings are read and no server is created.
            if(writer != null) {
              writer.writeLine("\u9519\u8bef\uff1a" +
                  "\u5206\u6790" + fileName +
                  "\u914d\u7f6e\u6587\u4ef6\u65f6" +
                  "\u629b\u51fa\u5f02\u5e38\uff1a" +
                  t.getMessage());
            }

            return null;
          }

          // Settings are read only after parse has returned without throwing.
          final ShutdownConfig.Settings settings = parser.getSettings();

          if(settings.isEnabled()) {
            if(writer != null) {
              writer.writeLine(
                  fileName +
                  "\u914d\u7f6e\u6587\u4ef6\u8981\u6c42\u5f00" +
                  "\u542fShutdown\u529f\u80fd\uff0c" +
                  "\u5f00\u542fShutdown\u529f\u80fd\u65f6" +
                  "\u9700\u8981\u7ed1\u5b9a\u670d\u52a1" +
                  "\u5668\u5957\u63a5\u5b57\u5230127.0" +
                  ".0.1:" +
                  settings.getPort() +
                  "\u3002");
            }

            // The guard is created before it is started. If startServer throws, it is dropped and
            // never returned.
            final PasswordShutdownGuard secCtl =
                  new PasswordShutdownGuard(
                      settings.getPort(), settings.getPasswordHash());

            try {
              secCtl.startServer();

              if(writer != null) {
                writer.writeLine(
                    "\u6210\u529f\u7ed1\u5b9a\u670d" +
                    "\u52a1\u5668\u5957\u63a5\u5b57\u5230" +
                    "127.0.0.1:" + settings.getPort() +
                    "\u3002");
              }
            } catch(Throwable t) {
              if(writer != null) {
                writer.writeLine(
                    "\u9519\u8bef\uff1a" +
                    "\u521d\u59cb\u5316Shutdown\u529f\u80fd" +
                    "\u65f6\u629b\u51fa\u5f02\u5e38\uff1a" +
                    t.getMessage());
              }

              return null;
            }

            servers = new ServerLifecycle[] { secCtl };
          } else {
            if(writer != null) {
              writer.writeLine(
                  "\u7981\u6b62Shutdown\u529f" +
                  "\u80fd(\u6309\u7167" +
                  fileName +
                  "\u914d\u7f6e\u6587\u4ef6" +
                  "\u7684\u8981\u6c42)\u3002");
            }

            // An empty array signals that shutdown is disabled by configuration, which is
            // different from the null returned on failure.
            servers = new ServerLifecycle[0];
          }
        } else {
          if(writer != null) {
            writer.writeLine(
                fileName + "\u914d\u7f6e\u6587\u4ef6\u4e0d\u53ef\u8bfb\u3002");
            writer.writeLine("\u7981\u6b62Shutdown" +
                "\u529f\u80fd\u3002");
          }

          servers = new ServerLifecycle[0];
        }
      } else {
        if(writer != null) {
          writer.writeLine(
              "\u4e0d\u5b58\u5728" + fileName + "\u914d" +
              "\u7f6e\u6587\u4ef6\u3002");
          writer.writeLine("\u7981\u6b62Shutdown\u529f" +
              "\u80fd\u3002");
        }

        servers = new ServerLifecycle[0];
      }
    } catch(Throwable t) {
      // The outer catch turns exceptions from Paths.get, the file checks or readAllBytes into an
      // empty array instead of propagating them.
      if(writer != null) {
        writer.writeLine("\u9519\u8bef\uff1a" +
            "\u8bfb\u53d6" + fileName +
            "\u914d\u7f6e\u6587\u4ef6\u65f6" +
            "\u629b\u51fa\u5f02\u5e38\uff1a" +
            t.getMessage());
        writer.writeLine("\u7981\u6b62Shutdown" +
            "\u529f\u80fd\u3002");
      }
      servers = new ServerLifecycle[0];
    }

    return servers;
  }
}
