package qhs.codec;

public class Codes {
    public static final int CODE_0 = 0/*0x00*/;
    public static final int CODE_1 = 1/*0x01*/;
    public static final int CODE_2 = 2/*0x02*/;
    public static final int CODE_3 = 3/*0x03*/;
    public static final int CODE_4 = 4/*0x04*/;
    public static final int CODE_5 = 5/*0x05*/;
    public static final int CODE_6 = 6/*0x06*/;
    public static final int CODE_7 = 7/*0x07*/;
    public static final int CODE_8 = 8/*0x08*/;
    public static final int CODE_9 = 9/*0x09*/;
    public static final int CODE_10 = 10/*0x0a*/;
    public static final int CODE_11 = 11/*0x0b*/;
    public static final int CODE_12 = 12/*0x0c*/;
    public static final int CODE_13 = 13/*0x0d*/;

	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int SIX = 6;
	public static final int SEVEN = 7;
	public static final int EIGHT = 8;
	public static final int NINE = 9;

}
