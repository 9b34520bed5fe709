/*
 * Appends text lines to a file, opening and closing it for each line. writeLine gets a channel
 * from openChannel, which creates the file if needed and puts a UTF-8 byte order mark at the start
 * of an empty one. It then sends the line with a CRLF ending to writeBytes, which copies it
 * through one shared 50-byte buffer, and the channel is closed whatever happens. Because writeLine
 * is synchronized, two writes never use that buffer at once.
 */
package qhs.codec;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import qhs.core.LineWriter;

public class FileLogger implements LineWriter {

    /**
     * These callbacks are optional; a null listener turns off every notification.
     */
    public interface Listener {
        void onOpened(FileChannel channel);

        void onClosed();

        void onHeaderWritten();

        void onProgress(int count);

    }

    /**
     * This is the chunk size for writeBytes, so a longer payload goes out in several forced
     * writes.
     */
    public static final int BUFFER_SIZE = 50;
    private final String filePath;
    private final Listener listener;
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    public FileLogger(String filePath) {
        this(filePath, null);
    }

    public FileLogger(String filePath, Listener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }


    /**
     * onClosed fires in the finally block, so it is reported even when close throws; a null
     * channel produces no callback.
     */
    private void closeChannel(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {

            } finally {
                Listener listener = this.listener;
                if (listener != null) {
                    listener.onClosed();
                }
            }
        }
    }


    private FileChannel openChannel() {
        FileChannel channel = null;
        try {
            Paths.get(filePath);
            channel = FileChannel.open(Paths.get(filePath), StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.SYNC, StandardOpenOption.WRITE);
            long position = channel.size();
            Listener listener = this.listener;
            if (listener != null) {
                listener.onOpened(channel);
            }
            // Under APPEND the size is where writing starts, so zero means a new or empty file
            // that still needs the mark.
            if (position <= 0) {
                // 空文件先写入UTF-8 BOM
                byte[] data = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                boolean result = writeBytes(channel, data, true);
                // A failed mark write becomes an exception, so the catch below closes the channel
                // and returns null.
                if (!result) {
                    throw new Exception();
                } else if (listener != null) {
                    listener.onHeaderWritten();
                }

            }

            return channel;
        } catch (Exception e) {
            closeChannel(channel);
            return null;
        }
    }

    /**
     * Returns false on an I/O error instead of throwing. Progress counts chunks: a 120-byte line
     * goes out as 50, 50 and 20 bytes and reports 1, 2 and 3, while header writes report nothing.
     */
    private boolean writeBytes(FileChannel channel, byte[] data, boolean header) {
        try {
            int position = 0;
            int count = 0;
            ByteBuffer buffer = this.buffer;
            while (position < data.length) {
                int capacity = buffer.capacity();
                if (capacity > data.length - position) {
                    capacity = data.length - position;
                }
                buffer.clear();// 清空
                buffer.put(data, position, capacity);
                buffer.position(0);
                buffer.limit(capacity);
                channel.write(buffer);
                channel.force(true);
                position += capacity;
                if (header == false) {
                    Listener listener = this.listener;
                    if (listener != null) {
                        listener.onProgress(++count);
                    }

                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized void writeLine(String line) {
        FileChannel channel = null;
        try {
            // openChannel returns null on failure; then nothing is written and closeChannel below
            // ignores the null channel.
            if ((channel = openChannel()) != null) {
                byte[] data = (line + "\r\n").getBytes("utf-8");
                writeBytes(channel, data, false);
            }
        } catch (Exception e) {

        } finally {
            closeChannel(channel);
        }
    }

    public synchronized Listener getListener() {
        return this.listener;
    }

}
