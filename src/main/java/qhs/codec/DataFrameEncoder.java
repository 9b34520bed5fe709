/*
 * Encodes DATA frames into a ByteBuffer, with an optional one-byte pad length and trailing
 * padding, as a bodyless empty frame, or as a lone header for a body the caller writes afterwards.
 * Every public method first clears status and calls resetState, then builds the flags and hands
 * the header to writeHeader from PacketBase. Bad arguments set status to -1, too little room for
 * the body sets -3, and each failure sets a distinct codeLocation before returning false.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import app.core.DataFrameWriter;

/**
 * This class writes frames into byte buffers.
 */
public class DataFrameEncoder extends PacketBase
    implements DataFrameWriter
{
    /**
     * On success the frame is laid out as header, then the pad length byte if padded, then the
     * body range, then the padding range.
     */
    @Override
    public boolean write
    (
        ByteBuffer      output,
        boolean         endStream,
        boolean         padded,
        int             streamId,
        byte[]          body,
        int             bodyOffset,
        int             bodyBound,
        byte[]          padding,
        int             paddingOffset,
        int             paddingBound
    )
    {
        //
        // Clear the status.
        //
        this.status = 0;
        // Clearing status and resetState at the top keeps an earlier call's failure from showing
        // through on this one.
        this.resetState();

        //
        // Check the parameters.
        //
        if(bodyOffset < 0)
        {
            this.codeLocation = 1010;
            this.status = -1;
            return false;
        }
        if(bodyOffset >= body.length)
        {
            this.codeLocation = 1020;
            this.status = -1;
            return false;
        }
        if(bodyBound < 0)
        {
            this.codeLocation = 1030;
            this.status = -1;
            return false;
        }
        if(bodyBound > body.length)
        {
            this.codeLocation = 1040;
            this.status = -1;
            return false;
        }
        // Together with the checks above, this requires a non-empty body range, so an empty array
        // or bodyBound equal to bodyOffset fails here; zero-length frames go through writeEmpty
        // instead.
        if(bodyBound <= bodyOffset)
        {
            this.codeLocation = 1050;
            this.status = -1;
            return false;
        }

        //
        // Check the optional parameters.
        //
        int paddingSize = 0;
        if(padded)
        {
            if(padding == null)
            {
                this.codeLocation = 1060;
                this.status = -1;
                return false;
            }
            if(paddingOffset < 0)
            {
                this.codeLocation = 1070;
                this.status = -1;
                return false;
            }
            if(paddingOffset >= padding.length)
            {
                this.codeLocation = 1080;
                this.status = -1;
                return false;
            }
            if(paddingBound < 0)
            {
                this.codeLocation = 1090;
                this.status = -1;
                return false;
            }
            if(paddingBound > padding.length)
            {
                this.codeLocation = 1100;
                this.status = -1;
                return false;
            }
            // Equal bounds are allowed, so zero bytes of padding pass, but only when paddingOffset
            // still lies inside the array, because of the check at 1080.
            if(paddingBound < paddingOffset)
            {
                this.codeLocation = 1110;
                this.status = -1;
                return false;
            }
            paddingSize = paddingBound - paddingOffset;
            // The padding length has to fit in the single pad length byte written below, so
            // anything above 255 is rejected.
            if(paddingSize > 255)
            {
                this.codeLocation = 1115;
                this.status = -1;
                return false;
            }
        }

        //
        // Compute the frame size.
        //
        int bodySize = bodyBound - bodyOffset;
        // For example, padded with a 10-byte body and 5 padding bytes gives 1 + 10 + 5 = 16.
        int allSize = (padded ? 1 : 0) + bodySize + paddingSize;
        
        //
        // Compute the flags.
        //
        int flags = 0;
        if(endStream)
        {
            flags |= Flags.END_STREAM;
        }
        if(padded)
        {
            flags |= Flags.PADDED;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, allSize, Codes.DATA, flags, streamId))
        {
            return false;
        }

        //
        // Check if the output can hold the body.
        //
        if(output.remaining() < allSize)
        {
            this.codeLocation = 1120;
            this.status = -3;
            return false;
        }

        //
        // Copy the data and return to the caller.
        //
        if(padded)
        {
            // The cast keeps the low byte, which is the full value because paddingSize was limited
            // to 255 above.
            output.put((byte)paddingSize);
        }
        output.put(body, bodyOffset, bodySize);
        if(padded)
        {
            output.put(padding, paddingOffset, paddingSize);
        }
        return true;
    }

    @Override
    public boolean write
    (
        ByteBuffer      output,
        boolean         endStream,
        int             streamId,
        byte[]          body,
        int             bodyOffset,
        int             bodyBound
    )
    {
        // With padded false the padding array and bounds are never read, so the null and -1 values
        // have no effect.
        return this.write
        (
            output,
            endStream,
            false,
            streamId,
            body,
            bodyOffset,
            bodyBound,
            null,
            -1,
            -1
        );
    }

    /**
     * Writes only a header with length 0, so no body space is checked or written.
     */
    @Override
    public boolean writeEmpty
    (
        ByteBuffer      output,
        boolean         endStream,
        int             streamId
    )
    {
        //
        // Clear the status.
        //
        this.status = 0;
        this.resetState();

        //
        // Compute the flags.
        //
        int flags = 0;
        if(endStream)
        {
            flags |= Flags.END_STREAM;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, 0, Codes.DATA, flags, streamId))
        {
            return false;
        }

        //
        // Success.
        //
        return true;
    }

    @Override
    public boolean writeEndStream
    (
        ByteBuffer      output,
        int             streamId
    )
    {
        // A zero-length DATA frame that carries END_STREAM.
        return this.writeEmpty(output, true, streamId);
    }

    /**
     * length is put in the header unchecked, and nothing follows it, so the caller must then write
     * exactly length body bytes into output.
     */
    @Override
    public boolean writeFrameHeader
    (
        ByteBuffer      output,
        boolean         endStream,
        int             streamId,
        int             length
    )
    {
        //
        // Clear the status.
        //
        this.status = 0;
        this.resetState();

        //
        // Compute the flags.
        //
        int flags = 0;
        if(endStream)
        {
            flags |= Flags.END_STREAM;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, length, Codes.DATA, flags, streamId))
        {
            return false;
        }

        //
        // Success.
        //
        return true;
    }
}
