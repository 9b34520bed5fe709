package qhs.codec;

import java.nio.ByteBuffer;

import app.core.ByteCodec;

/**
 * This class writes frames into byte buffers.
 */
public class DataFrameEncoder extends PacketBase
    implements ByteCodec
{
    @Override
    public boolean decodeFrame
    (
        ByteBuffer      output,
        boolean         response,
        boolean         hasTag,
        int             tag,
        byte[]          body,
        int             bodyOffset,
        int             bodyBound,
        byte[]          tagBody,
        int             tagBodyOffset,
        int             tagBodyBound
    )
    {
        //
        // Clear the status.
        //
        this.status = 0;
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
        if(bodyBound <= bodyOffset)
        {
            this.codeLocation = 1050;
            this.status = -1;
            return false;
        }

        //
        // Check the optional parameters.
        //
        int tagBodySize = 0;
        if(hasTag)
        {
            if(tagBody == null)
            {
                this.codeLocation = 1060;
                this.status = -1;
                return false;
            }
            if(tagBodyOffset < 0)
            {
                this.codeLocation = 1070;
                this.status = -1;
                return false;
            }
            if(tagBodyOffset >= tagBody.length)
            {
                this.codeLocation = 1080;
                this.status = -1;
                return false;
            }
            if(tagBodyBound < 0)
            {
                this.codeLocation = 1090;
                this.status = -1;
                return false;
            }
            if(tagBodyBound > tagBody.length)
            {
                this.codeLocation = 1100;
                this.status = -1;
                return false;
            }
            if(tagBodyBound < tagBodyOffset)
            {
                this.codeLocation = 1110;
                this.status = -1;
                return false;
            }
            tagBodySize = tagBodyBound - tagBodyOffset;
            if(tagBodySize > 255)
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
        int allSize = (hasTag ? 1 : 0) + bodySize + tagBodySize;
        
        //
        // Compute the flags.
        //
        int flags = 0;
        if(response)
        {
            flags |= Flags.END_STREAM;
        }
        if(hasTag)
        {
            flags |= Flags.PADDED;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, allSize, Codes.DATA, flags, tag))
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
        if(hasTag)
        {
            output.put((byte)tagBodySize);
        }
        output.put(body, bodyOffset, bodySize);
        if(hasTag)
        {
            output.put(tagBody, tagBodyOffset, tagBodySize);
        }
        return true;
    }

    @Override
    public boolean decodeChunk
    (
        ByteBuffer      output,
        boolean         response,
        int             tag,
        byte[]          body,
        int             bodyOffset,
        int             bodyBound
    )
    {
        return this.decodeFrame
        (
            output,
            response,
            false,
            tag,
            body,
            bodyOffset,
            bodyBound,
            null,
            -1,
            -1
        );
    }

    @Override
    public boolean skipChunk
    (
        ByteBuffer      output,
        boolean         hasTag,
        int             tag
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
        if(hasTag)
        {
            flags |= Flags.END_STREAM;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, 0, Codes.DATA, flags, tag))
        {
            return false;
        }

        //
        // Success.
        //
        return true;
    }

    @Override
    public boolean checkHeader
    (
        ByteBuffer      output,
        int             tag
    )
    {
        return this.skipChunk(output, true, tag);
    }

    @Override
    public boolean readFlag
    (
        ByteBuffer      output,
        boolean         response,
        int             tag,
        int             result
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
        if(response)
        {
            flags |= Flags.END_STREAM;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, result, Codes.DATA, flags, tag))
        {
            return false;
        }

        //
        // Success.
        //
        return true;
    }
}
