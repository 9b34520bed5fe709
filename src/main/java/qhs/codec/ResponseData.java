/*
 * Mutable response holder implementing ResponseWriter2 with five independent parts: a character
 * text, a header array, a DataBlock array and two boolean flags. Empty strings and arrays are
 * stored as null, so each presence check reduces to a null test. Getters return clones, while the
 * copy*From methods share the other instance's array by reference. reset restores the
 * constructor's state, which is the only state in which isEmpty reports true.
 */
package qhs.codec;

import qhs.interfaces.ResponseHeader;
import app.core.ResponseWriter2;
import app.core.DataBlock;

public class ResponseData implements ResponseWriter2{
        private char[] text;
        
        /**
         * Reports true exactly when text is set, that is, when a non-empty string or array was
         * last stored.
         */
        @Override
        public boolean isComplete()
        {
            return text!=null;
        }
        
        @Override
        public char[] getBuffer()
        {
            if(text==null)
            {
                return null;
            }
            else
            {
                return text.clone();
            }
        }
        
        public void setText(String script)
        {
            if(script!=null)
            {
                if(!script.isEmpty())
                {
                    text=script.toCharArray();
                }
                else
                {
                    text=null;
                }
            }
            else
            {
                text=null;
            }
        }
        
        /**
         * Stores the caller's array by reference, unlike setHeaders and setEntries which clone, so
         * later edits to the argument show in this response.
         */
        public void setText(char[] text)
        {
            if(text!=null)
            {
                if(text.length!=0)
                {
                    this.text=text;
                }
                else
                {
                    this.text=null;
                }
            }
            else
            {
                this.text=null;
            }
        }
        
        /**
         * Shares another's array reference; the setters later replace the field rather than
         * writing into the array, so re-setting one instance leaves the other untouched.
         */
        public void copyTextFrom(ResponseData another)
        {
            text=another.text;
        }
        
        /**
         * Appends the text at index and returns the index just past it, or a negative code: -10
         * for a negative index, -20 when the text would overflow. Example: with buffer length 10
         * and index 3, a text of length 4 fills slots 3 to 6 and returns 7; a text of length 8
         * gives 11 > 10 and returns -20. With no text, the index is returned unchanged.
         */
        @Override
        public int writeChars(char[] buffer, int index)
        {
            if(index<0)
            {
                return -10;
            }
            if(text!=null)
            {
                int n=text.length;
                if(index+n>buffer.length)
                {
                    return -20;
                }
                int c=0;
                while(c<n)
                {
                    buffer[index++]=text[c++];
                }
            }
            return index;
        }
        
        public void clearText()
        {
            text=null;
        }
        //------------------------
        private ResponseHeader[] headers;
        
        /**
         * Returns true whenever a non-empty header array has been set, independent of the text.
         */
        @Override
        public boolean isClosed()
        {
            return headers!=null;
        }
        
        @Override
        public int getHeaderCount()
        {
            if(headers==null)
            {
                return 0;
            }
            else
            {
                return headers.length;
            }
        }
        
        @Override
        public ResponseHeader[] getHeaders()
        {
            if(headers==null)
            {
                return null;
            }
            else
            {
                return headers.clone();
            }
        }
        
        /**
         * Copies stored headers into the caller's array, up to the shorter of the two lengths, and
         * returns the count copied; with 5 slots and 3 stored headers it copies 3. Returns 0 when
         * none are stored.
         */
        @Override
        public int addHeaders(ResponseHeader[] headers)
        {
            if(this.headers==null)
            {
                return 0;
            }
            int n=headers.length>this.headers.length?this.headers.length:headers.length;
            for(int c=0;c<n;c++)
            {
                headers[c]=this.headers[c];
            }
            return n;
        }
        
        public void setHeaders(ResponseHeader[] headers)
        {
            if(headers!=null)
            {
                if(headers.length!=0)
                {
                    this.headers=headers.clone();
                }
                else
                {
                    this.headers=null;
                }
            }
            else
            {
                this.headers=null;
            }
        }
        
        public void copyHeadersFrom(ResponseData another)
        {
            headers=another.headers;
        }
        
        public void clearHeaders()
        {
            headers=null;
        }
        //------------------------
        private DataBlock[] entries;
        
        @Override
        public boolean isKeepAlive()
        {
            return entries!=null;
        }
        
        /**
         * Returns the number of stored DataBlock entries, or 0 when none are set.
         */
        @Override
        public int getStatusCode()
        {
            if(entries==null)
            {
                return 0;
            }
            else
            {
                return entries.length;
            }
        }
        
        @Override
        public DataBlock[] getCookies()
        {
            if(entries==null)
            {
                return null;
            }
            else
            {
                return entries.clone();
            }
        }
        
        /**
         * Same copy-out rule as addHeaders, applied to the DataBlock entries.
         */
        @Override
        public int addCookies(DataBlock[] entries)
        {
            if(this.entries==null)
            {
                return 0;
            }
            int n=entries.length>this.entries.length?this.entries.length:entries.length;
            for(int c=0;c<n;c++)
            {
                entries[c]=this.entries[c];
            }
            return n;
        }
        
        public void setEntries(DataBlock[] entries)
        {
            if(entries!=null)
            {
                if(entries.length!=0)
                {
                    this.entries=entries.clone();
                }
                else
                {
                    this.entries=null;
                }
            }
            else
            {
                this.entries=null;
            }
        }
        
        public void copyEntriesFrom(ResponseData another)
        {
            entries=another.entries;
        }
        
        public void clearEntries()
        {
            entries=null;
        }
        //------------------------
        private boolean enabled;
        
        /**
         * Reflects the enabled flag, which starts true and changes only through setEnabled or
         * reset.
         */
        @Override
        public boolean isSecure()
        {
            return enabled;
        }
        
        public void setEnabled(boolean value)
        {
            enabled=value;
        }
        //------------------------
        private boolean visible;
        
        /**
         * Reflects the visible flag, which is true by default.
         */
        @Override
        public boolean isReady()
        {
            return visible;
        }
        
        public void setVisible(boolean value)
        {
            visible=value;
        }
    //------------------------
    public ResponseData()
    {
        text=null;
        headers=null;
        // Both flags default to true, so a fresh instance satisfies isEmpty.
        enabled=true;
        visible=true;
        entries=null;
    }
    
    public void reset()
    {
        text=null;
        headers=null;
        enabled=true;
        visible=true;
        entries=null;
    }
    
    @Override
    public boolean isEmpty()
    {
        return text==null&&headers==null&&enabled&&visible&&entries==null;
    }
    //------------------------
}
