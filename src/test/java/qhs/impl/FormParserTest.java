package qhs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.UFormDataListener;

/** HTTPRequestImpl.parsePayloadBody遇到无效表单时抛出带解析器消息的异常。 */
class FormParserTest {

    static HTTPRequestImpl request(String contentType, String body) {
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        RequestHeader[] headers = {new RequestHeaderImpl("content-type".getBytes(StandardCharsets.US_ASCII),
                contentType.getBytes(StandardCharsets.US_ASCII))};
        return new HTTPRequestImpl("POST", null, headers, b, b.length);
    }

    /**
     * Both listeners accept every callback, so each exception comes from the parser itself.
     */
    static final UFormDataListener FIELDS = new UFormDataListener() {
        public boolean parsedName(char[] name, int length) {
            return true;
        }

        public boolean parsedValue(char[] value, int length) {
            return true;
        }
    };

    static final MFormDataListener PARTS = new MFormDataListener() {
        public boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount) {
            return true;
        }

        public boolean readingBodyArea(byte[] buffer, int fill) {
            return true;
        }

        public boolean readBodyArea() {
            return true;
        }
    };

    @Test
    void truncatedPercentEncoding() {
        HTTPRequestImpl r = request("application/x-www-form-urlencoded", "a=%4");
        // "%4" has only one hex digit before the body ends.
        assertEquals("无效pct-encoded部件", assertThrows(Exception.class, () -> r.parsePayloadBody(FIELDS, null, new char[16])).getMessage());
    }

    @Test
    void missingBoundary() {
        // The content type has no boundary parameter, so the request is rejected even though the
        // body holds delimiter lines.
        HTTPRequestImpl r = request("multipart/form-data", "--abcdefgh\r\n\r\n1\r\n--abcdefgh--");
        assertEquals("无效参数值", assertThrows(Exception.class, () -> r.parsePayloadBody(PARTS, new byte[128])).getMessage());
    }

    @Test
    void headerCountAndBoundaryAfterParsing() {
        byte[] body = "--abcdefgh\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-Type: text/plain\r\n\r\n1\r\n--abcdefgh--"
                .getBytes(StandardCharsets.US_ASCII);
        MFormDataParserImpl parser = new MFormDataParserImpl();
        // The boundary is passed without its leading "--" and with length 8. A result of 0 comes
        // with both header lines of the part counted.
        assertEquals(0, parser.parseHeaders(body, 0, body.length, "abcdefgh".getBytes(StandardCharsets.US_ASCII), 8, PARTS, new byte[128]));
        assertEquals(2, parser.getHeaderCount());
        assertEquals("abcdefgh", parser.getBoundary());
    }

    @Test
    void partWithoutContentDisposition() {
        HTTPRequestImpl r = request("multipart/form-data; boundary=abcdefgh",
                "--abcdefgh\r\nContent-Type: text/plain\r\n\r\n1\r\n--abcdefgh--");
        // The part carries only Content-Type, and the error names the missing Content-Disposition.
        assertEquals("表单部件没有Content-Disposition头域。", assertThrows(Exception.class, () -> r.parsePayloadBody(PARTS, new byte[128])).getMessage());
    }
}
