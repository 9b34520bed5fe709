package qhs.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import qhs.impl.ResponseHeaderImpl;
import qhs.impl.ResponseHeader_date_Impl;
import qhs.interfaces.ResponseHeader;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.StaticName;

class HpackTest {

    private static final String GET_HTTP = ":method: GET|:scheme: http|:path: /|:authority: www.example.com";

    // 解码一个头部块，字段以"|"连接
    private static String decode(HeaderBlockDecoder decoder, byte[] block, int end) {
        List<String> fields = new ArrayList<>();
        assertTrue(decoder.decode(block, 0, end, (name, value) -> fields.add(new String(name) + ": " + new String(value))),
                "codeLocation " + decoder.getCodeLocation());
        return String.join("|", fields);
    }

    private static String decode(HeaderBlockDecoder decoder, String hex) {
        byte[] block = HexFormat.of().parseHex(hex);
        return decode(decoder, block, block.length);
    }

    // 动态表的内容（新的在前）和尺寸
    private static String table(HeaderBlockDecoder decoder) {
        DynamicHeaderTable table = decoder.getDynamicTable();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < table.getEntryCount(); i++) {
            entries.add(new String(table.getEntry(i).getName()) + ": " + new String(table.getEntry(i).getValue()));
        }
        return String.join("|", entries) + " size=" + (table.getMaxSize() - table.getUnusedSize());
    }

    // RFC 7541 C.3（plain=true）与C.4（Huffman）
    private static void requests(boolean plain) {
        // One decoder serves all three blocks, so its dynamic table carries over and later blocks
        // can index earlier entries.
        HeaderBlockDecoder decoder = new HeaderBlockDecoder(4096, 100);
        assertEquals(GET_HTTP, decode(decoder, plain ? "828684410f7777772e6578616d706c652e636f6d"
                : "828684418cf1e3c2e5f23a6ba0ab90f4ff"));
        assertEquals(":authority: www.example.com size=57", table(decoder));

        // 0xbe is index 62, the newest dynamic entry (":authority") after the 61 static entries.
        assertEquals(GET_HTTP + "|cache-control: no-cache", decode(decoder, plain ? "828684be58086e6f2d6361636865"
                : "828684be5886a8eb10649cbf"));
        // 57 + (13 + 8 + 32) = 110, with the newest entry listed first.
        assertEquals("cache-control: no-cache|:authority: www.example.com size=110", table(decoder));

        assertEquals(":method: GET|:scheme: https|:path: /index.html|:authority: www.example.com|custom-key: custom-value",
                decode(decoder, plain ? "828785bf400a637573746f6d2d6b65790c637573746f6d2d76616c7565"
                        : "828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf"));
        // 110 + (10 + 12 + 32) = 164.
        assertEquals("custom-key: custom-value|cache-control: no-cache|:authority: www.example.com size=164",
                table(decoder));
    }

    @Test
    void requestsWithoutHuffman() {
        requests(true);
    }

    @Test
    void requestsWithHuffman() {
        requests(false);
    }

    @Test
    void responseRoundTrip() throws Exception {
        HeaderBlockEncoder encoder = new HeaderBlockEncoder(4096, 100);
        HeaderBlockDecoder decoder = new HeaderBlockDecoder(4096, 100);
        ResponseHeader_date_Impl date = new ResponseHeader_date_Impl();
        // The first assertion shows that these milliseconds format as "Sun, 06 Nov 1994 08:49:37
        // GMT".
        date.setValue(784111777000L);
        ResponseHeader cache = ResponseHeaderCreater.create(StaticName.cache_control, "no-cache");
        ResponseHeader custom = new ResponseHeaderImpl("x-custom", "abc", "abc".getBytes(), true);
        byte[] out = new byte[256];

        int end = encoder.encode(201, new ResponseHeader[] { date, cache, custom }, 3, out, 0);
        assertEquals(":status: 201|date: Sun, 06 Nov 1994 08:49:37 GMT|cache-control: no-cache|x-custom: abc",
                decode(decoder, out, end));

        // The same encoder is reused, so its dynamic table still holds "x-custom" from the first
        // block.
        end = encoder.encode(200, new ResponseHeader[] { custom }, 1, out, 0);
        // :status 200为静态表第8项，x-custom为动态表第62项
        assertArrayEquals(new byte[] { (byte) 0x88, (byte) 0xbe }, Arrays.copyOf(out, end));
        assertEquals(":status: 200|x-custom: abc", decode(decoder, out, end));
        // Only "x-custom" is in the table (8 + 3 + 32 = 43), so the first block did not index
        // "date" or "cache-control".
        assertEquals("x-custom: abc size=43", table(decoder));
    }
}
