/*
 * Wraps another URIParser and forwards every call to it with the same arguments, returning its
 * results unchanged; this covers parsing and the access and editing of scheme, userinfo, host,
 * port, path and query. The wrapper keeps no state besides the wrapped parser and takes no lock. A
 * parse followed by getters, or a chain of path edits, therefore only hangs together if no other
 * thread uses the same wrapped parser meanwhile.
 */
package qhs.impl.outer;

import qhs.interfaces.UFormDataListener;

public class URIParser implements qhs.interfaces.URIParser{
    /**
     * The only field, so every value set, cleared or parsed through this wrapper is stored in this
     * object, and other holders of it see the same changes.
     */
    private final qhs.interfaces.URIParser uriParser;
    public URIParser( qhs.interfaces.URIParser uriParser ){
        this.uriParser = uriParser;
    }

    @Override
    public String getConfig(String key) {
        return this.uriParser.getConfig(key);
    }

    @Override
    public int getSchemeLength() {
        return this.uriParser.getSchemeLength();
    }

    @Override
    public byte[] getScheme() {
        return this.uriParser.getScheme();
    }

    @Override
    public int getScheme(byte[] dest) {
        return this.uriParser.getScheme(dest);
    }

    @Override
    public boolean setScheme(byte[] sch) {
        return this.uriParser.setScheme(sch);
    }

    @Override
    public void clearScheme() {
        this.uriParser.clearScheme();
    }

    @Override
    public int getUserinfoLength(boolean percentEncoded) {
        return this.uriParser.getUserinfoLength(percentEncoded);
    }

    @Override
    public byte[] getUserinfo(boolean percentEncoded) {
        return this.uriParser.getUserinfo(percentEncoded);
    }

    @Override
    public int getUserinfo(boolean percentEncoded, byte[] dest, int destOffset) {
        return this.uriParser.getUserinfo(percentEncoded, dest, destOffset);
    }

    @Override
    public boolean setUserinfo(boolean percentEncoded, byte[] userinfo) {
        return this.uriParser.setUserinfo(percentEncoded, userinfo);
    }

    @Override
    public void clearUserinfo() {
        this.uriParser.clearUserinfo();
    }

    @Override
    public boolean setHost(boolean percentEncoded, byte[] host) {
        return this.uriParser.setHost(percentEncoded, host);
    }

    @Override
    public boolean setHost(byte[] host) {
        return this.uriParser.setHost(host);
    }

    @Override
    public boolean isIPv4Address() {
        return this.uriParser.isIPv4Address();
    }

    @Override
    public boolean isIPv6Address() {
        return this.uriParser.isIPv6Address();
    }

    @Override
    public boolean isRegname() {
        return this.uriParser.isRegname();
    }

    @Override
    public int getHostLength(boolean percentEncoded) {
        return this.uriParser.getHostLength(percentEncoded);
    }

    @Override
    public byte[] getHost(boolean percentEncoded) {
        return this.uriParser.getHost(percentEncoded);
    }

    @Override
    public int getHost(boolean percentEncoded, byte[] dest, int destOffset) {
        return this.uriParser.getHost(percentEncoded, dest, destOffset);
    }

    @Override
    public void clearHost() {
        this.uriParser.clearHost();
    }

    @Override
    public int getPort() {
        return this.uriParser.getPort();
    }

    @Override
    public void setPort(int port) {
        this.uriParser.setPort(port);
    }

    @Override
    public void clearPort() {
        this.uriParser.clearPort();
    }

    @Override
    public int getPathLength(boolean percentEncoded) {
        return this.uriParser.getPathLength(percentEncoded);
    }

    @Override
    public int getPath(boolean percentEncoded, byte[] dest, int destOffset) {
        return this.uriParser.getPath(percentEncoded, dest, destOffset);
    }

    @Override
    public byte[] getPath(boolean percentEncoded) {
        return this.uriParser.getPath(percentEncoded);
    }

    @Override
    public boolean setPath(boolean percentEncoded, byte[] b, int offset) {
        return this.uriParser.setPath(percentEncoded, b, offset);
    }

    @Override
    public boolean setPath(boolean percentEncoded, byte[] b) {
        return this.uriParser.setPath(percentEncoded, b);
    }

    @Override
    public void clearPath() {
        this.uriParser.clearPath();
    }

    @Override
    public int getPathMaxLength() {
        return this.uriParser.getPathMaxLength();
    }

    @Override
    public boolean pathEquals(byte[] b) {
        return this.uriParser.pathEquals(b);
    }

    @Override
    public boolean pathStartsWith(byte[] b) {
        return this.uriParser.pathStartsWith(b);
    }

    @Override
    public boolean pathEndsWith(byte[] b) {
        return this.uriParser.pathEndsWith(b);
    }

    @Override
    public int pathIndexOf(int fromIndex, byte[] b) {
        return this.uriParser.pathIndexOf(fromIndex, b);
    }

    @Override
    public int pathReplace(int fromIndex, byte[] original, byte[] replacement) {
        return this.uriParser.pathReplace(fromIndex, original, replacement);
    }

    @Override
    public boolean pathAppend(byte[] buff, int offset, int length) {
        return this.uriParser.pathAppend(buff, offset, length);
    }

    @Override
    public boolean pathRemove(int start, int end) {
        return this.uriParser.pathRemove(start, end);
    }

    @Override
    public boolean pathInsert(int offset,byte[] buff) {
        return this.uriParser.pathInsert(offset,buff);
    }

    @Override
    public int getQueryLength(boolean percentEncoded) {
        return this.uriParser.getQueryLength(percentEncoded);
    }

    @Override
    public int getQuery(boolean percentEncoded, byte[] dest, int offset) {
        return this.uriParser.getQuery(percentEncoded, dest, offset);
    }

    @Override
    public byte[] getQuery(boolean percentEncoded) {
        return this.uriParser.getQuery(percentEncoded);
    }

    @Override
    public boolean setQuery(boolean percentEncoded, byte[] b, int start) {
        return this.uriParser.setQuery(percentEncoded, b, start);
    }

    @Override
    public boolean setQuery(boolean percentEncoded, byte[] b) {
        return this.uriParser.setQuery(percentEncoded, b);
    }

    @Override
    public void clearQuery() {
        this.uriParser.clearQuery();
    }

    @Override
    public int getQueryMaxLength() {
        return this.uriParser.getQueryMaxLength();
    }

    @Override
    public void parseQuery(UFormDataListener listener, char[] buff) throws Exception {
        this.uriParser.parseQuery(listener, buff);
    }

    @Override
    public int getParsingResult() {
        return this.uriParser.getParsingResult();
    }

    @Override
    public String getParsingResultString() {
        return this.uriParser.getParsingResultString();
    }

    @Override
    public boolean parse(byte[] buff,int offset,int valueEnd) {
        return this.uriParser.parse(buff, offset, valueEnd);
    }

    @Override
    public boolean parse(byte[] buff) {
        return this.uriParser.parse(buff);
    }

    @Override
    public int getURILength() {
        return this.uriParser.getURILength();
    }

    @Override
    public byte[] getURI() {
        return this.uriParser.getURI();
    }

    @Override
    public int getURI(byte[] dest) {
        return this.uriParser.getURI(dest);
    }
    
    @Override
    public String toString() {
        return this.uriParser.toString();
    }

}
