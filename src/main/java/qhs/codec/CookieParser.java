/*
 * Parses a Cookie header held in the inherited input buffer into name/value pairs separated by ';'
 * or ',', passing each pair to the registered WebSocketHandler through onFrame. parse() scans from
 * position up to length with readToken, readString and skipWhitespace, reading the stop byte from
 * currentByte after each token. One NameValueToken per call is reused for every pair; it stores
 * only index ranges into the input array instead of copied bytes. Without a handler the same scan
 * still runs, but no token is built or reported. Reaching the end after a complete pair calls
 * finish() and returns 0, while malformed input sets codeLocation and returns a negative code.
 */
package qhs.codec;

import qhs.utils.Tool;
import app.core.WebSocketHost;

/**
 * 解析Cookie协议头
 */
public class CookieParser extends ByteTokenScanner implements WebSocketHost {
    /**
     * Cookie解析回调处理器
     */
    private WebSocketHandler listener = null;

    /**
     * Cookie的name字符串逻辑段
     */
    private static class NameValueToken implements FrameStream {
        /**
         * Shared input array, not a copy; the token only keeps half-open ranges into it, so the
         * bytes must stay unchanged while a handler reads the token.
         */
        private final byte[] data;
        /**
         * 指定Cookie的name段索引区间, 半开区间
         */
        private int nameStart = 0;
        private int nameEnd = 0;
        /**
         * 指定Cookie的value段索引区间, 半开区间
         */
        private int valueStart = 0;
        private int valueEnd = 0;
        /**
         * 是否是value值用双引号包裹
         */
        private boolean quoted = false;

        /**
         * 初始化Cookie解析结果载体
         *
         * @param data 字节数组
         */
        private NameValueToken(byte[] data) {
            this.data = data;
        }

        /**
         * 获取当前Cookie的name长度
         *
         * @return 字节数量
         */
        @Override
        public int getOpcode() {
            // Name length from the range, e.g. nameStart 3 and nameEnd 7 give 4.
            return nameEnd - nameStart;
        }

        /**
         * 获取当前Cookie的name.
         *
         * @return 字节数组
         */
        @Override
        public byte[] getPayload() {
            // An empty name range yields a new zero-length array rather than null.
            if (nameEnd > nameStart) {
                final byte[] payload = new byte[nameEnd - nameStart];

                // The result is a new array sized to the name range, so the caller can keep it
                // after the input buffer is reused.
                Tool.copyBytes(data, nameStart, nameEnd, payload);
                return payload;
            }
            return new byte[0];
        }

        /**
         * 比较当前Cookie的name是否与指定字节相同
         *
         * @param name 待比较的name
         * @return true, 相同
         * false, 不同
         */
        @Override
        public boolean appendPayload(byte[] name) {
            if (name == null) {
                throw new NullPointerException("name == null");
            } else if (name.length == 0) {
                throw new IllegalArgumentException("name.length == 0");
            } else {
                // Bytes are compared only when the lengths match; a mismatch such as stored "sid2"
                // against "sid" (4 against 3) falls through to false.
                final int n = nameEnd - nameStart;

                if (n == name.length) {
                    for (int i = 0; i < n; ++i) {
                        if (data[nameStart + i] != name[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * 获取当前Cookie的value长度
         *
         * @return 字节数量
         */
        @Override
        public int getLength() {
            // For a quoted value the range excludes both quotes, because parse starts it after the
            // opening quote and ends it before the closing one.
            return valueEnd - valueStart;
        }

        /**
         * 获取当前Cookie的value.
         *
         * @return 字节数组
         */
        @Override
        public byte[] getMask() {
            final int size = getLength();

            if (size > 0) {
                final byte[] mask = new byte[size];

                // The copy goes through unmask so its null and length checks apply here too.
                unmask(mask);
                return mask;
            }
            return new byte[0];
        }

        /**
         * 获取Cookie的value字节数据
         *
         * @param mask 返回结果
         * @return 字节数量
         */
        @Override
        public int unmask(byte[] mask) {
            if (mask == null) {
                throw new NullPointerException("buffer == null");
            } else {
                final int size = getLength();

                if (size > 0) {
                    // mask may be longer than the value; an empty value returns 0 without touching
                    // mask.
                    if (size > mask.length) {
                        throw new IllegalArgumentException("buffer too short");
                    }
                    return Tool.copyBytes(data, valueStart, valueEnd, mask);
                }
                return 0;
            }
        }

        /**
         * 检测Cookie的value值是否用双引号包裹
         *
         * @return true, 是
         * false, 否
         */
        @Override
        public boolean isFinal() {
            return quoted;
        }

        /**
         * 将Cookie解析结果转为文本字符串
         *
         * @return Cookie字符串
         */
        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();

            try {
                final byte[] payload = getPayload();

                result.append(Tool.bytesToString(payload, payload.length));
                final byte[] mask = getMask();

                // A quoted value always prints with =, even when empty, so name="" keeps its
                // quotes, while an empty unquoted value prints the name alone.
                if (isFinal()) {
                    result.append('=').append('"');
                    if (mask.length > 0) {
                        result.append(Tool.bytesToString(mask, mask.length));
                    }
                    result.append('"');
                } else if (mask.length > 0) {
                    result.append('=').append(Tool.bytesToString(mask, mask.length));
                }
                return result.toString();
            } finally {
                // Runs after toString() has already produced the returned string, so clearing the
                // builder does not affect the result.
                result.setLength(0);
            }
        }

        /**
         * 重置当前实例状态
         */
        private void reset() {
            // Called before each pair is filled in, so a bare name never carries the previous
            // pair's value range or quoted flag.
            quoted = false;
            nameEnd = nameStart = valueEnd = valueStart = 0;
        }
    }

    /**
     * 该实现无需重载该方法
     */
    @Override
    protected void reset() {
    }

    /**
     * 设置Cookie解析回调对象
     *
     * @param h WebSocketHandler实例
     */
    @Override
    public void setHandler(WebSocketHandler h) {
        listener = h;
    }

    /**
     * 获取Cookie解析回调对象
     *
     * @return WebSocketHandler实例
     */
    @Override
    public WebSocketHandler getHandler() {
        return listener;
    }

    private static void noop() {
    }

    @Override
    protected int parse() {
        int ch;
        // Reads input[position] without a bounds check, so callers must ensure at least one byte
        // remains.
        byte b = input[position];

        // Leading whitespace that runs to the end is an error here (-1030, codeLocation 7005),
        // unlike whitespace after a separator, which ends parsing with 0.
        if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
            if ((ch = skipWhitespace(b)) < 0) {
                codeLocation = 7005;
                return -1030;
            }
            b = (byte) ch;
        }
        // Allocated only when a handler is present; every report below is guarded by the same null
        // check.
        final NameValueToken nvToken = listener != null ? new NameValueToken(input) : null;
        // Each pass handles at most one pair and then one separator; s and e hold the name range,
        // i the readToken result.
        for (int i = -1, s, e; ; ) {
            // When b is already a separator, as in "a=1;;b", the empty segment skips the pair part
            // and only the separator is consumed.
            if (b != ';' && b != ',') {
                s = position;
                // A name running to the end of input (ERROR_END_OF_INPUT) is accepted as a final
                // bare name; any other negative result is error -2000.
                i = readToken(input[position]);
                e = position;
                if (i < 0) {
                    if (i == ERROR_END_OF_INPUT) {
                        if (listener != null) {
                            nvToken.reset();
                            nvToken.nameStart = s;
                            nvToken.nameEnd = e;
                            listener.onFrame(nvToken);
                        }
                        finish();
                        return 0;
                    }
                    codeLocation = 7010;
                    return -2000;
                }
                b = currentByte;
                if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
                    if ((ch = skipWhitespace(b)) < 0) {
                        if (listener != null) {
                            nvToken.reset();
                            nvToken.nameStart = s;
                            nvToken.nameEnd = e;
                            listener.onFrame(nvToken);
                        }
                        finish();
                        return 0;
                    }
                    b = (byte) ch;
                }
                // A bare name followed by a separator, as in "flag;", is reported with an empty
                // value.
                if (b == ';' || b == ',') {
                    if (listener != null) {
                        nvToken.reset();
                        nvToken.nameStart = s;
                        nvToken.nameEnd = e;
                        listener.onFrame(nvToken);
                    }
                } else if (b == '=') {
                    // '=' as the last byte is error -2020 (codeLocation 7030).
                    if (++position >= length) {
                        codeLocation = 7030;
                        return -2020;
                    }
                    b = input[position];
                    if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
                        if ((ch = skipWhitespace(b)) < 0) {
                            codeLocation = 7040;
                            return -2020;
                        }
                        b = (byte) ch;
                    }
                    final int s1, e1;
                    final boolean q;

                    // For a quoted value s1 skips the opening quote and e1 = position - 1 drops
                    // the byte before the stop position, the closing quote.
                    if (b == '"') {
                        s1 = position + 1;
                        ch = readString(b);
                        e1 = position - 1;
                        q = true;
                    } else {
                        s1 = position;
                        ch = readToken(b);
                        e1 = position;
                        q = false;
                    }
                    // A value that runs to the end of input is still reported with its range and
                    // quoted flag before finishing with 0.
                    if (ch < 0) {
                        if (ch == ERROR_END_OF_INPUT) {
                            if (listener != null) {
                                nvToken.reset();
                                nvToken.nameStart = s;
                                nvToken.nameEnd = e;
                                nvToken.valueStart = s1;
                                nvToken.valueEnd = e1;
                                nvToken.quoted = q;
                                listener.onFrame(nvToken);
                            }
                            finish();
                            return 0;
                        }
                        codeLocation = 7050;
                        return -2020;
                    }
                    if (listener != null) {
                        nvToken.reset();
                        nvToken.nameStart = s;
                        nvToken.nameEnd = e;
                        nvToken.valueStart = s1;
                        nvToken.valueEnd = e1;
                        nvToken.quoted = q;
                        listener.onFrame(nvToken);
                    }
                    // After a value, trailing whitespace that runs to the end ends parsing
                    // successfully.
                    b = currentByte;
                    if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
                        if ((ch = skipWhitespace(b)) < 0) {
                            finish();
                            return 0;
                        }
                        b = (byte) ch;
                    }
                } else {
                    // Any byte other than ';', ',' or '=' after a name is error -2010.
                    codeLocation = 7020;
                    return -2010;
                }
            }
            // A pair must be followed by a separator; "a=b c" fails here with -1030 at
            // codeLocation 7060.
            if (b != ';' && b != ',') {
                codeLocation = 7060;
                return -1030;
            }
            // A trailing separator at the end, as in "a=b;", finishes with 0 rather than looking
            // for another pair.
            if (++position >= length) {
                finish();
                return 0;
            }
            b = input[position];
            if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
                if ((ch = skipWhitespace(b)) < 0) {
                    finish();
                    return 0;
                }
                b = (byte) ch;
            }
        }
    }
}
