/*
 * Turns a throwable's stack trace into a String with printStackTrace, decoding the captured bytes
 * with the platform default charset.
 */
package qhs.codec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StackTraces {
    public static String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        throwable.printStackTrace(ps);
        try {
            return out.toString();
        } finally {
            ps.close();
        }
    }

}
