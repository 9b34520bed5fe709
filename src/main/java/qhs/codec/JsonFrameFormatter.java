/*
 * Renders decoded HTTP/2 frame fields and dynamic header table state as pretty-printed JSON
 * strings for debugging output. Each frame method builds a fresh JsonObject holding a frameType
 * name, a frameFlags string and the stream identifier, adds that frame's own fields, and
 * serializes it through the one Gson instance made in the constructor. Several optional integer
 * fields are left out when negative, so the JSON shows only what the caller supplied. No state is
 * kept between calls beyond that shared serializer.
 */
package qhs.codec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.core.DynamicTableState;
import app.core.FrameDebugStringCreator;

public class JsonFrameFormatter
		implements FrameDebugStringCreator
{
	/**
	 * Built once with pretty printing, so every returned string spans several indented lines; the
	 * instance keeps no per-call state and is reused by every method.
	 */
	private final Gson gson;
	
	public JsonFrameFormatter()
	{
		super();
		gson = new GsonBuilder().setPrettyPrinting().create();
	}
	
	@Override
	public String formatGoaway(
			int frameFlags,
			int streamId,
			int lastStreamId,
			int errorCode,
			int additionalDebugDataLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "GOAWAY");
		// GOAWAY reports an empty flag string whatever frameFlags holds, since no flag bits are
		// examined here.
		node.addProperty("frameFlags", "");
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("lastStreamID", lastStreamId);
		node.addProperty("errorCode", errorCode);
		// A negative length leaves the property out; zero is still written.
		if (0 <= additionalDebugDataLength)
		{
			node.addProperty("additionalDebugDataLength", additionalDebugDataLength);
		}
		return gson.toJson(node);
	}
	
	@Override
	public String formatHeaders(
			int frameFlags,
			int streamIdentifier,
			int padLength,
			int e,
			int streamDependency,
			int weight,
			int headerBlockFragmentLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "HEADERS");
		// Flag names are appended in a fixed order (END_HEADERS, END_STREAM, PADDED, PRIORITY),
		// with a comma separator only when a name already precedes; for example END_STREAM plus
		// PRIORITY gives "END_STREAM, PRIORITY", and no set bits give an empty string.
		String flagList = new String();
		if (0 < (frameFlags & Flags.END_HEADERS))
		{
			flagList += "END_HEADERS";
		}
		if (0 < (frameFlags & Flags.END_STREAM))
		{
			flagList += (flagList.isEmpty())? "" : ", "; 
			flagList += "END_STREAM";
		}
		if (0 < (frameFlags & Flags.PADDED))
		{
			flagList += (flagList.isEmpty())? "" : ", "; 
			flagList += "PADDED";
		}
		if (0 < (frameFlags & Flags.PRIORITY))
		{
			flagList += (flagList.isEmpty())? "" : ", "; 
			flagList += "PRIORITY";
		}
		node.addProperty("frameFlags", flagList);
		node.addProperty("streamIdentifier", streamIdentifier);
		// padLength, e, streamDependency and weight are each written only when non-negative, so -1
		// keeps any of them out of the output.
		if (0 <= padLength)
		{
			node.addProperty("padLength", padLength);
		}
		if (0 <= e)
		{
			// Unlike formatPriority, e is written as the string "true" or "false", with any
			// positive value counting as true.
			node.addProperty("e", (e == 0)? "false" : "true");
		}
		if (0 <= streamDependency)
		{
			node.addProperty("streamDependency", streamDependency);
		}
		if (0 <= weight)
		{
			node.addProperty("weight", weight);
		}
		node.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return gson.toJson(node);
	}
	
	@Override
	public String formatData(int frameFlags, int streamIdentifier, int dataLength, int padLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "DATA");
		// Same comma-joined scheme as formatHeaders, limited to END_STREAM then PADDED.
		String flagList = new String();
		if (0 < (frameFlags & Flags.END_STREAM))
		{
			flagList += "END_STREAM";
		}
		if (0 < (frameFlags & Flags.PADDED))
		{
			flagList += (flagList.isEmpty())? "" : ", "; 
			flagList += "PADDED";
		}
		node.addProperty("frameFlags", flagList);
		node.addProperty("streamIdentifier", streamIdentifier);
		node.addProperty("dataLength", dataLength);
		if (0 <= padLength)
		{
			node.addProperty("padLength", padLength);
		}
		return gson.toJson(node);
	}

	@Override
	public String formatPriority(
			int frameFlags,
			int streamId,
			boolean e,
			int streamDependency,
			int weight)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "PRIORITY");
		node.addProperty("frameFlags", "");
		node.addProperty("streamIdentifier", streamId);
		// Here e arrives as a boolean and becomes a JSON boolean, and every field is written
		// without a range check.
		node.addProperty("e", e);
		node.addProperty("streamDependency", streamDependency);
		node.addProperty("weight", weight);
		return gson.toJson(node);
	}

	@Override
	public String formatRstStream(int streamId, int errorCode)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "RST_STREAM");
		node.addProperty("frameFlags", "");
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("errorCode", errorCode);
		return gson.toJson(node);
	}

	@Override
	public String formatSettings(
			int flags,
			int streamId,
			int[] codes,
			int[] bits)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "SETTINGS");
		// Only the ACK bit is reported; any other bits in flags are ignored.
		node.addProperty("frameFlags", ((flags & Flags.ACK) > 0)? "ACK" : "");
		node.addProperty("streamIdentifier", streamId);
		JsonObject parameters = new JsonObject();
		// Counts the settings that received a label, deciding below whether the parameters object
		// is attached.
		int count = 0;
		
		if ( (codes != null)
			&& (bits != null))
		{
			// Walks only as far as the shorter array, pairing codes[index] with bits[index]; a
			// pair is skipped when its value is negative or its code is not one of 1 to 6 or 8.
			// Example: codes {1, 9, 4} with bits {4096, 1, -1} yield only
			// SETTINGS_HEADER_TABLE_SIZE = 4096 and a count of 1.
			for (int index = 0; (index < codes.length) && (index < bits.length); index += 1)
			{
				if (0 <= bits[index])
				{
					String label = null;
					
					if (codes[index] == 1)
					{
						label = "SETTINGS_HEADER_TABLE_SIZE";
					}
					else if (codes[index] == 8)
					{
						label = "SETTINGS_ENABLE_CONNECT_PROTOCOL";
					}
					else if (codes[index] == 2)
					{
						label = "SETTINGS_ENABLE_PUSH";
					}
					else if (codes[index] == 3)
					{
						label = "SETTINGS_MAX_CONCURRENT_STREAMS";
					}
					else if (codes[index] == 4)
					{
						label = "SETTINGS_INITIAL_WINDOW_SIZE";
					}
					else if (codes[index] == 5)
					{
						label = "SETTINGS_MAX_FRAME_SIZE";
					}
					else if (codes[index] == 6)
					{
						label = "SETTINGS_MAX_HEADER_LIST_SIZE";
					}
					
					if (label != null)
					{
						// Reusing a code overwrites the earlier property of the same label, yet
						// count still rises for each occurrence.
						parameters.addProperty(label, (long) bits[index]);
						count += 1;
					}
				}
			}
		}
		
		// The parameters key is added only when at least one setting was labelled, so a SETTINGS
		// frame with null arrays or no recognised entries has no parameters key.
		if ((0 < count))
		{
			node.add("parameters", parameters);
		}
		return gson.toJson(node);
	}

	@Override
	public String formatPing(
			int frameFlags,
			int streamId,
			int opaqueDataLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "PING");
		// As with SETTINGS, ACK is the only flag decoded.
		node.addProperty("frameFlags", (frameFlags & Flags.ACK) > 0? "ACK" : "");
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("opaqueDataLength", opaqueDataLength);
		return gson.toJson(node);
	}

	@Override
	public String formatWindowUpdate(
			int frameFlags,
			int streamId,
			int windowSizeIncrement)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "WINDOW_UPDATE");
		node.addProperty("frameFlags", "");
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("windowSizeIncrement", windowSizeIncrement);
		return gson.toJson(node);
	}

	@Override
	public String formatContinuation(
			int frameFlags,
			int streamId,
			int headerBlockFragmentLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "CONTINUATION");
		// CONTINUATION lists END_HEADERS then END_STREAM, joined the same way as in formatHeaders.
		String flagList = new String();
		if (0 < (frameFlags & Flags.END_HEADERS))
		{
			flagList += "END_HEADERS";
		}
		if (0 < (frameFlags & Flags.END_STREAM))
		{
			flagList += (flagList.isEmpty())? "" : ", "; 
			flagList += "END_STREAM";
		}
		node.addProperty("frameFlags", flagList);
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return gson.toJson(node);
	}

	@Override
	public String formatPushPromise(
			int frameFlags,
			int streamId,
			int promisedStreamId,
			int headerBlockFragmentLength)
	{
		JsonObject node = new JsonObject();
		node.addProperty("frameType", "PUSH_PROMISE");
		String flagList = new String();
		// Only END_HEADERS is checked for PUSH_PROMISE; any other bits leave the flag string
		// unchanged.
		if (0 < (frameFlags & Flags.END_HEADERS))
		{
			flagList += "END_HEADERS";
		}
		node.addProperty("frameFlags", flagList);
		node.addProperty("streamIdentifier", streamId);
		node.addProperty("promisedStreamID", promisedStreamId);
		node.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return gson.toJson(node);
	}
	
	@Override
	public String formatDynamicTableState(DynamicTableState instance)
	{
		JsonObject top = new JsonObject();
		{
			int availableSpace = instance.getMaxSize();
			int remainingSpace = instance.getUnusedSize();
			// Used space is derived rather than read: a maximum of 4096 with 4000 unused reports
			// usedSpace 96.
			int consumedSpace = availableSpace - remainingSpace;
			int count = instance.getEntryCount();
			
			top.addProperty("availableSpace", availableSpace);
			top.addProperty("usedSpace", consumedSpace);
			top.addProperty("unusedSpace", remainingSpace);
			top.addProperty("headerCount", count);
			// The headers object is omitted for an empty table; otherwise entries are keyed by
			// their index as a string ("0", "1", and so on) in the order getEntry returns them.
			if (0 < count)
			{
				JsonObject parent = new JsonObject();
				for (int index = 0; index < count; index += 1)
				{
					DynamicTableState.HeaderField entry = instance.getEntry(index);
					// Name and value are joined with a single colon and no space, so "a" and "b"
					// appear as "a:b".
					String listing = new String(entry.getName()) + ":" + new String(entry.getValue());
					parent.addProperty("" + index, listing);
				}
				top.add("headers", parent);
			}
		}
		return gson.toJson(top);
	}
	
}
