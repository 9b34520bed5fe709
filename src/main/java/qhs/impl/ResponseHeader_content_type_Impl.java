/*
 * Content-Type response header whose name is fixed to StaticName.content_type and whose value is
 * parsed from characters by the ContentTypeParser. setValue replaces the parsed value and
 * invalidates the cached length. getValueLength and getRawBytes lazily decode the value into a
 * private 110-byte buffer. copyBytes and readValueBytes write directly into the caller's array
 * instead. The name-based methods and getConfigValue throw UnsupportedOperationException, so
 * callers must use the static name.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_content_type;
import qhs.sys.StaticName;
import qhs.header.ContentTypeParser;
import qhs.header.ContentTypeValue;

public class ResponseHeader_content_type_Impl implements ResponseHeader_content_type {

    /**
     * Fixed-size scratch area that decodeInto fills from offset 0.
     */
    private final byte[] buffer=new byte[110];
    /**
     * -1 means the buffer has not been filled for the current value.
     */
    private int encodedLength=-1;

    private final ContentTypeParser parser;
    
    public ResponseHeader_content_type_Impl(ContentTypeParser parser){
        if(parser==null)throw new NullPointerException("1");
        this.parser=parser;
    }

    private ContentTypeValue parsedValue=null;

    public void setValue(char[] chars,int offset,int length) {
        // Resetting the length forces the buffer to be refilled for the new value on the next
        // read.
        parsedValue=parser.parseChars(chars, offset, length);
        encodedLength=-1;
    }

    public boolean isValueSet(){
        return parsedValue !=null;
    }

    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int readBytes(byte[] dst,int dstOffset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public StaticName getStaticName() {
        return StaticName.content_type;
    }

    public int getLength() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte[] getValueBytes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int writeBytes(byte[] dst, int dstOffset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getValue() {
        if(parsedValue!=null)return new String(parsedValue.getInBuffer());
        return null;
    }

    public int readValueBytes(byte[] dst,int dstOffset) {
        if(parsedValue!=null){
            return parsedValue.encodeInto(dst, dstOffset);
        }
        return -1;
    }

    // Fills the buffer once per value; setValue resets the cached length.
    private void ensureEncoded(){
        // Only a positive length counts as cached, so a zero or negative result from decodeInto is
        // recomputed on every call. With no value set, the length stays -1.
        if(this.encodedLength>0)return;
        if(parsedValue!=null){
            this.encodedLength=parsedValue.decodeInto(this.buffer, 0);
        }
    }

    public int getValueLength() {
        ensureEncoded();
        return this.encodedLength;
    }

    public byte[] getRawBytes() {
        ensureEncoded();
        // Copies exactly encodedLength bytes out of the shared buffer; returns null when there is
        // no value or the decoded length is not positive.
        if (this.encodedLength > 0) {
            byte[] rl = new byte[this.encodedLength];
            for(int i=0;i<rl.length;i++)rl[i]=this.buffer[i];
            return rl;
        }
        return null;
    }

    public int copyBytes(byte[] dst, int dstOffset) {
        // Decodes directly into the caller's array and bypasses the cached buffer; returns -1 when
        // no value is set.
        if(parsedValue!=null)return this.parsedValue.decodeInto(dst, dstOffset);
        return -1;
    }

    public String getConfigValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean getWriteType() {
        // Constant true for this header type; it is not derived from the value.
        return true;
    }

}
