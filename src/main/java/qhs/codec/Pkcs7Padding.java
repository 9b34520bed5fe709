/*
 * Implements PKCS#7 padding: pad fills a block's tail with bytes whose value is the tail length,
 * and decode checks that tail and returns the unpadded length.
 */
package qhs.codec;

public class Pkcs7Padding extends BlockPadding{
    @Override
    public void pad(byte[] data, int offset)
    {
        checkIndex(data,offset);
        // For a 16-byte block with offset 13, three bytes of value 3 are written.
        byte pad=(byte)(data.length-offset);
        for(int c=offset;c<data.length;c++)
        {
            data[c]=pad;
        }
    }
    
    @Override
    public int decode(byte[] data)
    {
        checkLength(data);
        int pad=((int)data[data.length-1])&255;
        if(pad==0||pad>data.length)
        {
            throw new IllegalArgumentException("1.");
        }
        for(int c=data.length-pad;c<data.length;c++)
        {
            if(data[c]!=(byte)pad)
            {
                throw new IllegalArgumentException("2.");
            }
        }
        return data.length-pad;
    }
}
