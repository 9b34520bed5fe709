package app.core;

public interface ResponseWriter {

    void writeHeader(String name, String value);

    void writeStatus(int index, boolean endStream, boolean hasExtension, int headerBlockLength);

    void writeFrame(int name, boolean endStream, boolean lengthOnly, int frames);

    void writeEnd(int endStream, boolean frames, int index);
}
