package app.core;

public interface KeyStream {
    void loadKey(byte[] data, boolean check) throws Exception;

    KeyData getKeyData();

    interface KeyData {
        boolean isPrivate();

        int getKeyType();

        byte[] getKeyBytes();
    }
}
