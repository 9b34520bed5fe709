package qhs.codec;

import java.nio.ByteBuffer;

import app.core.PingFrameWriter;

/**
 * This class writes 8 byte frames into byte buffers.
 */
public class PingFrameEncoder extends PacketBase implements PingFrameWriter
{
    /**
     * Writes a PING frame on stream 0 with a fixed 8-byte payload; ack sets only the ACK flag.
     */
    @Override
    public boolean write
    (
        ByteBuffer      output,
        boolean         ack,
        byte[]          value,
        int             offset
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
        if(offset < 0)
        {
            this.codeLocation = 1010;
            this.status = -1;
            return false;
        }
        // value must hold 8 bytes from offset. Both parameter checks run before writeHeader, so a
        // rejected call never touches output.
        if(offset + 8 > value.length)
        {
            this.codeLocation = 1020;
            this.status = -1;
            return false;
        }

        //
        // Compute the flags.
        //
        int flags = 0;
        if(ack)
        {
            flags |= Flags.ACK;
        }

        //
        // Write the header.
        //
        if(!this.writeHeader(output, 8, Codes.PING, flags, 0))
        {
            return false;
        }

        //
        // Check if the output can hold the body.
        //
        if(output.remaining() < 8)
        {
            // Unlike the parameter checks, this one runs after writeHeader has been called.
            this.codeLocation = 1030;
            this.status = -3;
            return false;
        }

        //
        // Copy the data and return to the caller.
        //
        for(int x = 0; x < 8; ++x)
        {
            output.put(value[offset + x]);
        }
        return true;
    }
}
