/*
 * Holds one response header as UTF-8 name and value bytes. The name is either a free string or a
 * StaticName. readBytes and writeValueBytes copy the raw bytes out. The other byte methods use a
 * compressed form that ensureEncoded builds on first use with the current thread's Compressor and
 * then caches. getLength, getValueBytes and writeBytes work on the encoded name, and report -1,
 * null or -3 for static names, which have none. getEncodedLength, getRawBytes and copyBytes work
 * on the encoded value. Every public method is synchronized, so the lazy cache is filled once and
 * read consistently.
 */
package qhs.impl;

import app.core.Compressor;
import app.core.ExtendedHeader;
import qhs.codec.PerThreadStore;

public class ResponseHeaderImpl implements ExtendedHeader {

    private static void touch(){}


    private final byte[] nameBytes;
    private final qhs.sys.StaticName staticName;
    /**
     * Kept verbatim and only returned by getConfigValue; it may be null.
     */
    private final String configValue;
    private final byte[] valueBytes;
    private final boolean writeType;

    /**
     * Both stay null until ensureEncoded runs; encodedName stays null for static names.
     */
    private byte[] encodedName=null;
    private byte[] encodedValue=null;

    private static final String CHARSET_NAME="utf-8";

    public ResponseHeaderImpl(String name,String configValue,byte[] value,boolean writeType) throws Exception {
        // The messages identify which argument failed; an empty name is rejected with the same
        // exception type.
        if(name==null)throw new NullPointerException("1");
        if(name.length()==0)throw new NullPointerException("2");
        if(value==null)throw new NullPointerException("3");
        this.nameBytes=name.getBytes(CHARSET_NAME);
        this.staticName=null;
        this.configValue=configValue;
        // Cloned so later changes to the caller's array cannot alter the header.
        this.valueBytes=value.clone();
        this.writeType=writeType;
    }

    public ResponseHeaderImpl(qhs.sys.StaticName staticName,String configValue,byte[] value,boolean writeType) throws Exception {
        if(staticName==null)throw new NullPointerException("1");
        if(value==null)throw new NullPointerException("2");
        // The byte name comes from the static name's text, so readBytes still works for static
        // headers.
        this.nameBytes=staticName.getName().getBytes(CHARSET_NAME);
        this.staticName=staticName;
        this.configValue=configValue;
        this.valueBytes=value.clone();
        this.writeType=writeType;
    }

    public synchronized String getName() {
        try {
            return new String(nameBytes, CHARSET_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the offset just past the copied name, or -1, -2 or -3 for a null array, negative
     * offset or lack of room. Example: a 6-byte name at offset 10 in a 20-byte array fills 10 to
     * 15 and returns 16; a 15-byte array returns -3.
     */
    public synchronized int readBytes(byte[] dst,int dstOffset) {
        if (dst == null) {
            return -1;
        }
        if (dstOffset < 0) {
            return -2;
        }
        if (dstOffset + this.nameBytes.length > dst.length) {
            return -3;
        }
        int i=0;
        while(i<this.nameBytes.length){
            dst[dstOffset++] = this.nameBytes[i++];
        }
        return dstOffset;
    }

    public synchronized qhs.sys.StaticName getStaticName() {
        return staticName;
    }

    public synchronized String getValue() {
        try {
            return new String(valueBytes, CHARSET_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract as readBytes, applied to the raw value bytes.
     */
    public synchronized int writeValueBytes(byte[] dst,int dstOffset) {
        if (dst == null) {
            return -1;
        }
        if (dstOffset < 0) {
            return -2;
        }
        if (dstOffset + this.valueBytes.length > dst.length) {
            return -3;
        }
        int i=0;
        while(i<this.valueBytes.length){
            dst[dstOffset++] = this.valueBytes[i++];
        }
        return dstOffset;
    }

    public synchronized String getConfigValue() {
        return configValue;
    }

    // Lazily encodes the value, and the name too unless it is a static name.
    private void ensureEncoded(){
        // encodedValue is the "done" marker. It is assigned last, so if compressAll throws it
        // stays null and the next call retries.
        if(encodedValue!=null)return;
        // The compressor is fetched from PerThreadStore on each encoding rather than stored in the
        // header.
        Compressor c=PerThreadStore.get();

        if(staticName==null)encodedName=c.compressAll(this.nameBytes);

        // Empty values skip the compressor and cache a zero-length array.
        if(valueBytes.length==0){
            encodedValue=new byte[0];
        }else{
            encodedValue = c.compressAll(valueBytes);
        }
    }

    public synchronized int getLength() {
        ensureEncoded();
        // Static names have no encoded name, so -1 signals that the caller must emit the name
        // another way.
        if(this.staticName!=null)return -1;
        return encodedName.length;
    }

    public synchronized byte[] getValueBytes() {
        ensureEncoded();
        if(this.staticName!=null)return null;
        // Returns a copy so callers cannot corrupt the cached encoding.
        return encodedName.clone();
    }

    public synchronized int writeBytes(byte[] dst, int dstOffset) {
        if (dst == null) {
            return -1;
        }
        if (dstOffset < 0) {
            return -2;
        }
        ensureEncoded();

        // Because -3 is taken by the static-name case here, lack of room is reported as -4, unlike
        // the sibling copy methods.
        if(this.staticName!=null)return -3;

        if (dstOffset + this.encodedName.length > dst.length) {
            return -4;
        }
        int i = 0;
        while (i < this.encodedName.length) {
            dst[dstOffset++] = encodedName[i++];
        }
        return dstOffset;
    }

    public synchronized int getEncodedLength() {
        ensureEncoded();
        return encodedValue.length;
    }

    public synchronized byte[] getRawBytes() {
        ensureEncoded();
        // Cloned for the same reason as getValueBytes: the cache must stay intact.
        return encodedValue.clone();
    }

    public synchronized int copyBytes(byte[] dst, int dstOffset) {
        if (dst == null) {
            return -1;
        }
        if (dstOffset < 0) {
            return -2;
        }
        ensureEncoded();
        if (dstOffset + this.encodedValue.length > dst.length) {
            return -3;
        }
        int i = 0;
        while (i < this.encodedValue.length) {
            dst[dstOffset++] = encodedValue[i++];
        }
        return dstOffset;
    }

    public synchronized boolean getWriteType() {
        return writeType;
    }

    @Override
    public synchronized String toString(){
        // Uses the decoded UTF-8 name and value, so either side may print as "null" if decoding
        // fails.
        return this.getName()+"|"+this.getValue();
    }
}
