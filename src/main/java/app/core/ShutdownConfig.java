package app.core;

public interface ShutdownConfig {
    void parse(byte[] data, boolean check) throws Exception;

    Settings getSettings();

    interface Settings {
        boolean isEnabled();

        int getPort();

        /**
         * Only a hash of the password is kept, not the password itself.
         */
        byte[] getPasswordHash();
    }
}
