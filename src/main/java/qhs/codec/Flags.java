package qhs.codec;

public class Flags {
    public static final int FLAG_ONE = 1;

    public static final int FLAG_ONE_ALT = 0x01;

    public static final int FLAG_FOUR = 4;

    public static final int FLAG_EIGHT = 8;

    public static final int FLAG_THIRTY_TWO = 32;
}
