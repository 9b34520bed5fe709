package qhs.codec;

import java.nio.ByteBuffer;

import app.core.PriorityFrameWriter;

public class PriorityFieldWriter
		extends PacketBase
		implements PriorityFrameWriter
{
	/**
	 * This method writes a priority frame, header and payload, to a
	 * pre-existing byte buffer.
	 * 
	 * @param buffer the buffer receiving the frame
	 * @param streamId the stream identifier
	 * @param e true to set the exclusive bit of the stream dependency
	 * @param streamDependency the stream this stream depends on
	 * @param weight the priority weight
	 * @return false if the frame header could not be written or
	 * 		insufficient space remains for the payload
	 */
	@Override
	public boolean write(
			ByteBuffer buffer,
			int streamId,
			boolean e,
			int streamDependency,
			int weight)
	{
		status = 0;
		resetState();
		if (!writeHeader(
				buffer,
				5,
				Codes.PRIORITY,// priority frame
				0, // no flags apply to this frame type
				streamId))
		{
			return false;
		}
		// The payload is the 5 bytes announced in the header: 4 for the dependency, 1 for the
		// weight.
		if (buffer.remaining() < 5)
		{
			codeLocation = 1010;
			status = -3;
			return false;
		}
		// The exclusive flag travels as the top bit of the 4-byte dependency, so stream 3 with e
		// set is written as 0x80000003. When e is false the value passes through unchanged, so a
		// caller value with its top bit already set still reads as exclusive.
		streamDependency = e ? streamDependency | 0x80000000 : streamDependency;
		buffer.put((byte) ((streamDependency >>> 24) & 0xff));
		buffer.put((byte) ((streamDependency >>> 16) & 0xff));
		buffer.put((byte) ((streamDependency >>> 8) & 0xff));
		buffer.put((byte) ((streamDependency >>> 0) & 0xff));
		// Only the low 8 bits of weight are written, so 256 goes out as 0 and -1 as 0xff.
		buffer.put((byte) (weight & 0xff));
		return true;
	}
	
}
