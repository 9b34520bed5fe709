/*
 * Holds a named byte array as an ExtendedReader. Construction copies the supplied bytes, either
 * the whole array or a bounded slice, and getContent returns a fresh copy on each call, so callers
 * never share the stored array. The issuer is always null.
 */
package qhs.codec;

import app.core.ExtendedReader;

public class NamedData implements ExtendedReader{
    private final String name;
        private final byte[] content;
    
    private NamedData()
    {
        this.name=null;
        this.content=null;
    }
    
    public NamedData(byte[] script, String name)
    {
        this.name=name;
        // Cloning detaches the stored content from the caller's array; a null script fails here
        // with NullPointerException.
        this.content=script.clone();
    }
    
    public NamedData(byte[] script, int position, int limit, String name)
    {
        if(script==null)
        {
            throw new IllegalArgumentException("1.");
        }
        else
        {
            if(position<0)
            {
                throw new IllegalArgumentException("2.");
            }
            else if(position>=script.length)
            {
                throw new IllegalArgumentException("3.");
            }
            else if(script.length-position<limit)
            {
                // Rejects slices that run past the end: with length 10 and position 7, a limit of
                // 4 fails because only 3 bytes remain.
                throw new IllegalArgumentException("4.");
            }
            else
            {
                if(name==null)
                {
                    throw new IllegalArgumentException("5.");
                }
                else
                {
                    this.name=name;
                    content=new byte[limit];
                    int c=0;
                    int p=position;
                    while(c<limit)
                    {
                        content[c++]=script[p++];
                    }
                }
            }
        }
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public String getIssuer()
    {
        return null;
    }
    
    @Override
    public byte[] getContent()
    {
        return content.clone();
    }
}
