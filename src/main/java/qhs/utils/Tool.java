package qhs.utils;

import java.io.FileInputStream;
import java.util.ArrayList;

public class Tool {

    public static String removeWhitespaces(String s) {
        if (s == null) {
            return new String();
        }

        if (s.length() == 0) {
            return new String();
        }

        final StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0, l = s.length(); i < l; i++) {
                char c = s.charAt(i);
                if (('\u0000' <= c && c <= ' ')) {
                    continue;
                }
                sb.append(c);
            }
            return sb.toString();
        } finally {
            sb.setLength(0);
        }

    }

    public static String[][] getConfigs(String s) {
        s = removeWhitespaces(s);

        if (s.length() == 0) {
            return new String[][] {};
        }

        ArrayList<String[]> configPairs = new ArrayList<String[]>();
        final StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (c == ',' || i == s.length() - 1) {
                    if (c != ',') {
                        sb.append(c);
                    }

                    if (sb.length() > 0) {
                        String configPair = sb.toString();
                        int index = configPair.indexOf('=');

                        if (0 < index && index < configPair.length() - 1) {
                            String pair[] = new String[2];
                            pair[0] = configPair.substring(0, index);
                            pair[1] = configPair.substring(index + 1);

                            configPairs.add(pair);
                        }
                        sb.setLength(0);
                    }
                } else {
                    sb.append(c);
                }
            }

        } finally {
            sb.setLength(0);
        }

        String[][] res = new String[configPairs.size()][];
        configPairs.toArray(res);
        configPairs.clear();
        return res;
    }

    public static String bytesToString(byte[] ba, int startIndex, int endIndex) {
        if (ba == null) {
            throw new NullPointerException("ba == null");
        }

        if (startIndex < 0) {
            throw new NullPointerException("startIndex < 0");
        }

        if (ba.length <= startIndex) {
            throw new NullPointerException("ba.length <= startIndex");
        }

        if (endIndex < 0) {
            throw new NullPointerException("endIndex < 0");
        }

        if (ba.length < endIndex) {
            throw new NullPointerException("ba.length < endIndex");
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = startIndex; i < endIndex; i++) {
            char c = (char)(ba[i] & 0x00FF);
            sb.append(c);
        }

        try {
            return sb.toString();
        } finally {
            sb.setLength(0);
        }
    }

    public static String bytesToString(byte[] ba, int endIndex) {
        return bytesToString(ba, 0, endIndex);
    }

    public static int copyBytes(byte[] baSrc, int startIndex1, int endIndex1, byte[] baDest,
            int startIndex2) {
        if (baSrc == null) {
            throw new NullPointerException("src == null");
        }

        if (startIndex1 < 0) {
            throw new IllegalArgumentException("startIndex1 < 0");
        }

        if (baSrc.length <= startIndex1) {
            throw new IllegalArgumentException("src.length <= startIndex1");
        }

        if (endIndex1 < 0) {
            throw new IllegalArgumentException("endIndex1 < 0");
        }

        if (baSrc.length < endIndex1) {
            throw new IllegalArgumentException("src.length < endIndex1");
        }

        if (endIndex1 <= startIndex1) {
            throw new IllegalArgumentException("endIndex1 <= startIndex1");
        }

        if (baDest == null) {
            throw new NullPointerException("dst == null");
        }

        if (startIndex2 < 0) {
            throw new IllegalArgumentException("startIndex2 < 0");
        }

        if (baDest.length <= startIndex2) {
            throw new IllegalArgumentException("dst.length <= startIndex2");
        }

        int length = endIndex1 - startIndex1;
        if (length > (baDest.length - startIndex2)) {
            length = baDest.length - startIndex2;
        }

        for (int i = 0; i < length; i++) {
            baDest[startIndex2 + i] = baSrc[startIndex1 + i];
        }

        return length;
    }

    public static int copyBytes(byte[] baSrc, int startIndex1, int endIndex1, byte[] baDest) {
        return copyBytes(baSrc, startIndex1, endIndex1, baDest, 0);
    }

    public static byte[] loadFile(String filepath) {
        if (filepath == null) {
            throw new NullPointerException("fileName == null");
        }

        byte[] data = new byte[0];
        byte[] temp = new byte[32];
        int temCount;

        FileInputStream in = null;
        try {

            in = new FileInputStream(filepath);
            while ((temCount = in.read(temp)) >= 0) {
                if (temCount == 0) {
                    continue;
                }

                byte[] newData = new byte[data.length + temCount];
                System.arraycopy(data, 0, newData, 0, data.length);
                System.arraycopy(temp, 0, newData, data.length, temCount);
                data = newData;
            }

            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * 将utf-8编码的数据转换成char数组。char数组不能以'\0'做为结尾标志。
     * @param bytes 数组
     * @param startIndex 第一个字节的位置
     * @param endIndex 最后一个字节之后的位置
     * @param charBuffer 存放结果的char数组
     * @return 写入的char数量; charBuffer空间不足时返回-1
     */
    public static int decodeUTF8Bytes(byte[] bytes, int startIndex, int endIndex, char[] charBuffer) {
        {
            if (bytes == null) {
                throw new NullPointerException("utf8Bytes == null");
            }

            if (startIndex < 0) {
                throw new IllegalArgumentException("startIndex < 0");
            }

            if (endIndex <= 0) {
                throw new IllegalArgumentException("endIndex <= 0");
            }

            if (bytes.length < endIndex) {
                throw new IllegalArgumentException("utf8Bytes.length < endIndex");
            }

            if (startIndex >= endIndex) {
                throw new IllegalArgumentException("startIndex >= endIndex");
            }

            if (charBuffer == null) {
                throw new NullPointerException("charBuffer == null");
            }

            int character;
            int nByteLength;
            int ucs_char;
            int i, j, k;
            int offset;

            int len = endIndex;
            offset = startIndex;
            j = 0;
            for (i = offset; i < len; j++) {
                character = bytes[i++] & 0xff;
                nByteLength = -1;

                if (0 <= character && character <= 0x0000007F) {
                    // 1 byte
                    ucs_char = character;
                    nByteLength = 0;
                } else if (0xC0 == (character & 0xE0)) {
                    // 110x xxxx: 2 bytes
                    nByteLength = 1;
                    ucs_char = character & 0x1F;
                } else if (0xE0 == (character & 0xF0)) {
                    // 1110 xxxx: 3 bytes
                    nByteLength = 2;
                    ucs_char = character & 0xF;
                } else if (0xF0 == (character & 0xF8)) {
                    // 1111 0xxx: 4 bytes
                    nByteLength = 3;
                    ucs_char = character & 0x7;
                } else if (0xF8 == (character & 0xFC)) {
                    // 1111 10xx: 5 bytes
                    nByteLength = 4;
                    ucs_char = character & 0x3;
                } else if (0xFC == (character & 0xFE)) {
                    // 1111 110x: 6 bytes
                    nByteLength = 5;
                    ucs_char = character & 0x1;
                } else {
                    // UCS 字符 0xFFFD 用来标志不能被描述为有效的 Unicode 字符
                    ucs_char = 0xFFFD;
                }

                for (k = 0; k < nByteLength && i < len; k++) {
                    character = bytes[i++] & 0xFF;
                    if ((character & 0x000000C0) != 0x00000080) {// 10xx-xxxx
                        i--;
                        ucs_char = 0xFFFD;
                        break;
                    }

                    if (i >= len && k < nByteLength - 1) {
                        // 数据不完整
                        ucs_char = 0xfffd;
                        break;
                    }

                    ucs_char = (ucs_char << 6) | (character & 0x0000003F);
                }

                if (k < nByteLength) {
                    // 数据不完整
                    ucs_char = 0xFFFD;
                } else if (ucs_char > 0x10FFFF) {
                    ucs_char = 0xFFFD;
                }

                // 超出UCS2的区域用2个UTF-16代理字符表示
                if (ucs_char <= 0xFFFF) {
                    if (j < charBuffer.length) {
                        charBuffer[j] = (char) ucs_char;
                    } else {
                        j = -1;
                        break;
                    }
                } else {// 超出UCS2的区域
                    ucs_char -= 0x10000;
                    if (j < charBuffer.length) {
                        charBuffer[j] = (char) (0xD800 | (ucs_char >> 10));
                        j++;
                    } else {
                        j = -1;
                        break;
                    }

                    if (j < charBuffer.length) {
                        charBuffer[j] = (char) (0xDC00 | (ucs_char & 0x000003FF));
                    } else {
                        j = -1;
                        break;
                    }
                }

                if (j < 0) {
                    break;
                }
            }

            return j;
        }
    }
}
