/*
 * Scans a byte array slice for tokens, quoted strings, decimal numbers and comma separators,
 * leaving the grammar to a subclass. scan checks the slice bounds, installs the buffer, calls
 * reset and then parse, and stores parse's return value as the result. The helpers share position,
 * currentByte, status and codeLocation: each takes the byte at position, advances position past
 * what it accepts, leaves the next byte in currentByte, and on failure sets a negative status plus
 * a codeLocation that identifies which check failed.
 */
package qhs.codec;

import app.core.ReadHandler;

public abstract class ByteTokenScanner implements ReadHandler
{
    public static final byte TAB=0x09;
    public static final byte LF=0x0A;
    public static final byte CR=0x0D;
    public static final byte SPACE=0x20;
    
    protected static final int OK=0;
    protected static final int ERROR_END_OF_INPUT=-1090;
    protected static final int ERROR_EXPECTED_QUOTE=-1030;
    
    /**
     * Outcome of the last scan call, read through getResult; status instead holds the outcome of
     * the last helper call.
     */
    private int result=0;
    protected int status;
    protected byte currentByte=0;
    protected byte[] buffer=null;
    protected int startOffset;
    /**
     * Exclusive upper bound; every helper compares position against it before reading buffer.
     */
    protected int end;
    protected int position;
    /**
     * Zero after a reset, otherwise the number of the last failing check.
     */
    protected int codeLocation;
    protected void resetCodeLocation()
    {
        this.codeLocation=0;
    }
    public final int getCodeLocation()
    {
        return(this.codeLocation);
    }
    protected final int failUnterminatedString()
    {
        this.codeLocation=1000;
        return(this.status=-1040);// bad string
    }
    public final int getResult()
    {
        return result;
    }
    public final int getPosition()
    {
        return(this.position);
    }
    public final byte getCurrentByte()
    {
        return(this.currentByte);
    }
    /**
     * Returns the first non-whitespace byte as 0..255, or a negative status if whitespace runs to
     * end; currentByte changes only on success.
     */
    protected final int skipWhitespace(byte bt)
    {
        while(true)
        {
            if((bt==SPACE) || (bt==CR) || (bt==LF) || (bt==TAB))
            {
                this.position++;
                if(this.position >= this.end)
                {
                    this.codeLocation=2010;
                    return(this.status=ERROR_END_OF_INPUT);
                }
                bt=this.buffer[this.position];
            }
            else
            {
                this.currentByte=bt;
                return(bt&255);
            }
        }
    }
    protected final int readToken(byte bt)
    {
        int count=0;
        // The range 0x5E..0x7A also admits '^', '_' and the backquote alongside the lowercase
        // letters.
        while( (0x5E <= bt) && (bt <= 0x7A) //'^'~'z'
            || (0x30 <= bt) && (bt <= 0x39) //'0'~'9'
            || (0x41 <= bt) && (bt <= 0x5A) //'A'~'Z'
            || (0x23 <= bt) && (bt <= 0x27) //'#'~''' NOTE:$=0x24 %=0x25 &=0x26
            || (bt=='-') || (bt=='.') || (bt=='+') || (bt=='*')
            || (bt=='!') || (bt=='|') || (bt=='~')
            )
        {
            count++;
            this.position++;
            // Running off the end mid-token reports end of input, so a token needs at least one
            // byte after it.
            if(this.position >= this.end)
            {
                this.codeLocation=3010;
                return(this.status=ERROR_END_OF_INPUT);
            }
            bt=this.buffer[this.position];
        }
        this.currentByte=bt;
        if(count > 0)
        {
            this.status=OK;
            return(OK);
        }
        this.codeLocation=3020;
        return(this.status=-1070);// bad token
    }
    protected final int readString(byte bt)
    {
        if(bt != '"')
        {
            this.codeLocation=4010;
            return(this.status=ERROR_EXPECTED_QUOTE);
        }
        // There is no escape handling: the first quote after the opening one closes the string.
        do
        {
            this.position++;
            if(this.position >= this.end)
            {
                return(failUnterminatedString());
            }
        }while(this.buffer[this.position] != '"');
        // For input "ab", starting at the opening quote, the closing quote is at index 3, position
        // becomes 4 and currentByte is the comma.
        this.position++;
        if(this.position < this.end)
        {
            this.currentByte=this.buffer[this.position];
            this.status=OK;
            return(OK);
        }
        this.codeLocation=4020;
        return(this.status=ERROR_END_OF_INPUT);
    }
    protected final long readNumber(byte bt)
    {
        this.status=OK;
        long number=0;
        int count=0;
        while(true)
        {
            // Bytes 0x80 and above are negative as Java bytes, so they also stop the number.
            if( (bt < 48) || (57 < bt) )
                break;
            count++;
            // Sixteen digits at most keeps the value below Long.MAX_VALUE, so the multiply below
            // cannot overflow.
            if(count > 16)
            {
                this.codeLocation=5010;
                this.status=-1050;
                return(-1);
            }
            number*=10;
            number+=bt-'0';
            this.position++;
            // The digits read so far are returned here, so callers must check status rather than
            // rely on a -1 return.
            if(this.position >= this.end)
            {
                this.codeLocation=5020;
                this.status=ERROR_END_OF_INPUT;
                return(number);
            }
            bt=this.buffer[this.position];
        }
        this.currentByte=bt;
        if(count > 0)
        {
            return(number);
        }
        this.codeLocation=5030;
        this.status=-1060;// bad number
        return(-1);
    }
    protected final int readComma(byte bt)
    {
        // Optional whitespace may come before the first comma, but at least one comma is required;
        // both failure paths reuse the ERROR_EXPECTED_QUOTE code.
        if(bt != ',' )
        {
            if( (bt == SPACE) || (bt == CR) || (bt == LF) || (bt == TAB) )
            {
                int ch=this.skipWhitespace(bt);
                if(ch < 0)
                {
                    this.codeLocation=5035;
                    return(this.status=ERROR_EXPECTED_QUOTE);
                }
                this.currentByte=0;
                bt=(byte)ch;
            }
            if(bt != ',')
            {
                this.codeLocation=5040;
                return(this.status=ERROR_EXPECTED_QUOTE);
            }
        }
        // Consumes any run of commas and whitespace; for ", ,x" the loop stops with currentByte
        // 'x'.
        while(bt==',')
        {
            this.position++;
            if(this.position >= this.end)
            {
                this.codeLocation=5050;
                return(this.status=ERROR_END_OF_INPUT);
            }
            bt=this.buffer[this.position];
            if( (bt==SPACE) || (bt==CR) || (bt==LF) || (bt==TAB) )
            {
                int ch=this.skipWhitespace(bt);
                if(ch < 0)
                {
                    // The status here is the end-of-input error set by skipWhitespace.
                    this.currentByte=0;
                    return(this.status);
                }
                this.currentByte=0;
                bt=(byte)ch;
            }
        }
        this.currentByte=bt;
        this.status=OK;
        return(OK);
    }
    protected abstract void reset();
    protected abstract int parse();
    @Override
    public final int scan(byte[] buffer, int position, int end)
    {
        this.resetCodeLocation();
        if(buffer==null)
        {
            this.codeLocation=6010;
            return(this.result=-1010);// bad buffer
        }
        if(position<0)
        {
            this.codeLocation=6020;
            return(this.result=(-1020));// bad offset
        }
        // Requires position to index a real byte, while end is exclusive and may equal
        // buffer.length.
        if(position >= buffer.length )
        {
            this.codeLocation=6030;
            return(this.result=(-1020));// bad offset
        }
        if(end < 0)
        {
            this.codeLocation=6040;
            return(this.result=(-1020));// bad length
        }
        if(end > buffer.length )
        {
            this.codeLocation=6050;
            return(this.result=(-1020));// bad length
        }
        if(position > end)
        {
            this.codeLocation=6060;
            return(this.result=(-1020));// bad length
        }
        if(position == end)
        {
            this.codeLocation=6070;
            return(this.result=(-1080));// end of input
        }
        // reset runs before the new buffer and bounds are stored, so it must not depend on them.
        this.reset();
        this.status=OK;
        this.buffer=buffer;
        this.position=position;
        this.startOffset=position;
        this.end=end;
        this.currentByte=0;
        return(this.result=this.parse());
    }
}
