/*
 * Implements RequestURI by forwarding each call unchanged to the URIParser given at construction.
 * It keeps no state of its own. Results, including the meaning of the decode flags, the returned
 * lengths and counts, and any exceptions, are whatever the parser produces.
 */
package qhs.impl;

import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.URIParser;

public class RequestURIImpl implements RequestURI{
    /**
     * Not null-checked; a null parser fails on the first forwarded call.
     */
    private final URIParser p;

    public RequestURIImpl(URIParser p){
        this.p=p;
    }

    public int getSchemeLength() {
        return p.getSchemeLength();
    }

    public byte[] getScheme() {
        return p.getScheme();
    }

    public int getScheme(byte[] dst) {
        return p.getScheme(dst);
    }

    /**
     * Each part comes as a length, a new array, or a copy into dst. Pass the same decode flag to
     * the length call and the copy call so the sizes refer to the same form.
     */
    public int getUserinfoLength(boolean decode) {
        return p.getUserinfoLength(decode);
    }

    public byte[] getUserinfo(boolean decode) {
        return p.getUserinfo(decode);
    }

    public int getUserinfo(boolean decode, byte[] dst, int dstOffset) {
        return p.getUserinfo(decode, dst, dstOffset);
    }

    public boolean isIPv4Address() {
        return p.isIPv4Address();
    }

    public boolean isIPv6Address() {
        return p.isIPv6Address();
    }

    public boolean isRegname() {
        return p.isRegname();
    }

    public int getHostLength(boolean decode) {
        return p.getHostLength(decode);
    }

    public byte[] getHost(boolean decode) {
        return p.getHost(decode);
    }

    public int getHost(boolean decode, byte[] dst, int dstOffset) {
        return p.getHost(decode,dst,dstOffset);
    }

    public int getPort() {
        return p.getPort();
    }

    public int getPathLength(boolean decode) {
        return p.getPathLength(decode);
    }

    public int getPath(boolean decode, byte[] dst, int dstOffset) {
        return p.getPath(decode,dst,dstOffset);
    }

    public byte[] getPath(boolean decode) {
        return p.getPath(decode);
    }

    public int getQueryLength(boolean decode) {
        return p.getQueryLength(decode);
    }

    public int getQuery(boolean decode, byte[] dst, int dstOffset) {
        return p.getQuery(decode,dst, dstOffset);
    }
    
    public byte[] getQuery(boolean decode) {
        return p.getQuery(decode);
    }

    /**
     * Passes both the listener and the caller's char buffer straight to the parser; its exceptions
     * propagate to the caller.
     */
    public void parseQuery(UFormDataListener l, char[] chars) throws Exception {
        p.parseQuery(l,chars);
    }

    public int getURILength() {
        return p.getURILength();
    }

    public byte[] getURI() {
        return p.getURI();
    }

    public int getURI(byte[] dst) {
        return p.getURI(dst);
    }

    @Override
    public String toString() {
        // Delegates to the parser so the printed form matches the parsed URI.
        return p.toString();
    }
}
