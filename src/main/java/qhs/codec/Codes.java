/*
 * Two groups of int constants: error codes 0 to 13, then frame type codes 0 to 9. Both groups
 * start at 0, so their values overlap; an int alone does not tell which group it comes from, and
 * the caller's context must decide.
 */
package qhs.codec;

public class Codes {
    /**
     * Error codes run densely from 0, and each hex comment matches its decimal value.
     */
    public static final int NO_ERROR = 0/*0x00*/;
    public static final int PROTOCOL_ERROR = 1/*0x01*/;
    public static final int INTERNAL_ERROR = 2/*0x02*/;
    public static final int FLOW_CONTROL_ERROR = 3/*0x03*/;
    public static final int SETTINGS_TIMEOUT = 4/*0x04*/;
    public static final int STREAM_CLOSED = 5/*0x05*/;
    public static final int FRAME_SIZE_ERROR = 6/*0x06*/;
    public static final int REFUSED_STREAM = 7/*0x07*/;
    public static final int CANCEL = 8/*0x08*/;
    public static final int COMPRESSION_ERROR = 9/*0x09*/;
    public static final int CONNECT_ERROR = 10/*0x0a*/;
    public static final int ENHANCE_YOUR_CALM = 11/*0x0b*/;
    public static final int INADEQUATE_SECURITY = 12/*0x0c*/;
    public static final int HTTP_1_1_REQUIRED = 13/*0x0d*/;

	/**
	 * Frame type codes also run densely from 0 and reuse the numbers of the error codes above.
	 */
	public static final int DATA = 0;
	public static final int HEADERS = 1;
	public static final int PRIORITY = 2;
	public static final int RST_STREAM = 3;
	public static final int SETTINGS = 4;
	public static final int PUSH_PROMISE = 5;
	public static final int PING = 6;
	public static final int GOAWAY = 7;
	public static final int WINDOW_UPDATE = 8;
	public static final int CONTINUATION = 9;

}
