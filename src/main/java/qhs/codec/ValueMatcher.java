/*
 * Scans a comma-separated list of quoted strings in the scanner's buffer and records whether any
 * string's raw bytes equal a pattern set beforehand. setPattern stores a slice of a caller array,
 * parse runs scanString, and parse always clears the stored pattern afterwards, so the pattern
 * must be set again before each parse. The matched flag outlives the parse and reads back through
 * isMatched until reset clears it.
 */
package qhs.codec;

import app.core.PatternMatcher;

/**
 * This class scans a comma separated list of JSON strings and checks
 * whether one of them equals a given byte pattern.
 */
public class ValueMatcher
    extends ByteTokenScanner
    implements PatternMatcher
{
    private byte[]          input = null;
    private int             offset = 0;
    private int             length = 0;
    /**
     * Once true, later strings in the same scan are no longer compared.
     */
    private boolean         matched = false;

    @Override
    protected void reset()
    {
        // Only the flag is cleared; the stored pattern stays as it is.
        this.matched = false;
    }

    @Override
    public boolean setPattern
    (
        byte[]      input,
        int         offset,
        int         length
    )
    {
        //
        // Clear or check the pattern.
        //
        if(input == null)
        {
            this.input = null;
        }
        else
        {
            //
            // Check the input.
            //
            if(offset < 0)
            {
                return false;
            }
            // Because this runs even when length is 0, an empty pattern still needs a non-empty
            // array; each rejection returns false and leaves the previous pattern in place.
            if(offset >= input.length)
            {
                return false;
            }
            if(length < 0)
            {
                return false;
            }
            if(offset + length > input.length)
            {
                return false;
            }
            
            //
            // Save the pattern.
            //
            this.input = input;
            this.offset = offset;
            this.length = length;
        }

        return true;
    }

    @Override
    public byte[] getPattern()
    {
        return this.input;
    }

    @Override
    public boolean isMatched()
    {
        return this.matched;
    }

    private int scanString()
    {
        byte within            = 0;
        byte chr               = 0;

        //
        // Get the first byte.
        //
        chr = this.buffer[this.position];
        int valueStart, valueEnd;
        int res;
        /*
        WS             = (  SMALL_SPACE / '\r' / '\n' / HTAB)*
        SMALL_SPACE    = \x20
        HTAB           = \x09 */
        if(chr == ' ' || chr == '\r' || chr == '\n' || chr == '\t')
        {
            // skipWhitespace hands back the first byte after the whitespace, or a negative value
            // if it fails.
            if((res = this.skipWhitespace(chr)) < 0)
            {
                this.codeLocation = 7005;
                return -1030;
            }
            chr = (byte)res;
        }
        
        //
        // String (WS Comma String)*.
        //
        while(true)
        {
            //
            // String, unless a comma comes first.
            //
            if(chr != ',')
            {
                // Skipping the string when a comma comes first lets empty elements through, such
                // as ",," in the list.
                if(chr != '"')
                {
                    this.codeLocation = 7010;
                    return -2000;
                }
                valueStart = this.position + 1;
                res = this.readString(chr);
                valueEnd = this.position - 1;
                // Reaching the end of input while reading a string is not an error here; the
                // string is still compared below before returning 0.
                if(res < 0 && res != ERROR_END_OF_INPUT)
                {
                    this.codeLocation = 7020;
                    return -2000;
                }

                //
                // Compare the string with the pattern.
                //
                if(this.input != null && !this.matched)
                {
                    // The bytes from valueStart up to valueEnd are compared one by one with the
                    // pattern, with no unescaping, so an escaped string only matches a pattern
                    // holding the same escapes.
                    if(this.length == valueEnd - valueStart)
                    {
                        this.matched = true;
                        for(int x = 0; x < this.length; ++x)
                        {
                            if
                            (
                                this.input[this.offset + x] !=
                                this.buffer[valueStart + x]
                            )
                            {
                                this.matched = false;
                                break;
                            }
                        }
                    }
                }
                if(res == ERROR_END_OF_INPUT)
                {
                    this.resetCodeLocation();
                    return 0;
                }
                chr = this.currentByte;
            }

            //
            // WS
            //
            if(chr == ' ' || chr == '\r' || chr == '\n' || chr == '\t')
            {
                // Running out of input while skipping whitespace after a string ends the list
                // normally rather than failing.
                if((res = this.skipWhitespace(chr)) < 0)
                {
                    this.resetCodeLocation();
                    return 0;
                }
                chr = (byte)res;
            }

            //
            // Comma
            //
            if((res = this.readComma(chr)) < 0)
            {
                // End of input where a comma was expected also ends the list with 0; any other
                // byte there is an error.
                if(res == ERROR_END_OF_INPUT)
                {
                    this.resetCodeLocation();
                    return 0;
                }
                this.codeLocation = 7030;
                return -1030;
            }
            chr = this.currentByte;
        }
    }

    @Override
    protected int parse()
    {
        try
        {
            return this.scanString();
        }
        finally
        {
            // Running in finally, this drops the pattern even when scanString throws, so
            // getPattern returns null after any parse.
            this.input = null;
        }
    }
}
