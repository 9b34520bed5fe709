package app.core;

public interface HeaderWriter2 {
    void setHeader(String p0, String p1);

    void removeHeader(String p0);
}
