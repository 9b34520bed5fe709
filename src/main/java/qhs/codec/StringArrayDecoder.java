/*
 * Parses a byte layout of nullable string arrays into String[][]. After a leading marker byte of
 * 2, each array is either a zero byte for null, or a nonzero flag followed by a one-byte count and
 * that many strings. Each string is either a zero byte for null, or a nonzero flag followed by a
 * four-byte big-endian length and that many UTF-8 bytes. Parsing runs until the end bound, and a
 * truncated record throws.
 */
package qhs.codec;

import java.util.ArrayList;

public class StringArrayDecoder {
    /**
     * Reads big-endian, so bytes 00 00 01 02 give 258.
     */
    public static int readInt(byte[] data, int position) {
        return ((data[position] & MASK) << 24) | ((data[position + 1] & MASK) << 16) | ((data[position + 2] & MASK) << 8) | (data[position + 3] & MASK);
    }

    private final String CHARSET = "utf-8";
    private static final int MASK = 0xFF;

    private static void checkAvailable(int position, int count, int end) {
        // The check is written as count > end - position so a large count cannot overflow the sum;
        // a shortfall throws IllegalStateException.
        if (count < 0 || position < 0 || count > end - position) {
            throw new IllegalStateException("格式错误。");
        }
    }

    public String[][] decodeStringArrays(byte[] data, int position, int limit) {
        String errorMessage;
        if (position >= 0 && position < data.length && data[position] == 2) {
            position++;
            // The limit is capped at the array length, so a limit past the end of the data does no
            // harm.
            final int end = Math.min(limit, data.length);
            final ArrayList<String[]> list = new ArrayList<>();
            while (position < end) {

                final String[] stringArray;
                if (data[position] == 0) {
                    position++;
                    list.add(null);
                    continue;
                }
                position++;
                checkAvailable(position, 1, end);
                // The count is masked to 0..255, so one array holds at most 255 strings.
                final int stringLength = data[position] & MASK;
                position++;
                stringArray = new String[stringLength];
                for (int i = 0; i < stringLength; ++i) {
                    checkAvailable(position, 1, end);
                    if (data[position] == 0) {
                        position++;
                        stringArray[i] = null;
                        continue;
                    }
                    position++;
                    checkAvailable(position, 4, end);
                    int utf8Length = readInt(data, position);
                    position += 4;
                    checkAvailable(position, utf8Length, end);
                    try {
                        stringArray[i] = new String(data, position, utf8Length, CHARSET);
                    } catch (Throwable e) {
                    }
                    position += utf8Length;
                }
                list.add(stringArray);
            }
            String[][] others = new String[list.size()][];
            list.toArray(others);
            list.clear();
            return others;
        } else {
            errorMessage = "格式错误。";
            throw new IllegalStateException(errorMessage);
        }
    }
}
