package qhs.codec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This class extracts a Java archive.
 *
 */
public class JarArchive
{
    /**
     * This is a buffer size.
     */
    public static final int BUFFER_SIZE = 1024;

    // The archive name.
    private final String archiveName;

    //------------------------------------------------------------------------
    // The EntryData Class
    //------------------------------------------------------------------------
    
    /**
     * This class stores archive entry information.
     *
     */
    public static class EntryData
    {
        private final String name;
        private final byte[] data;
        private String searchName = null;

        /**
         * The constructor allows initializing the entry.
         * 
         * @param   name            The entry name.
         * @param   data            The entry data.
         */
        public EntryData
            (String name, byte[] data)
        {
            this.name = name;
            this.data = data;
        }

        /**
         * This method fetches the entry name.
         * 
         * @return                  The entry name.
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * This method fetches the entry data.
         * 
         * @return                  The entry data copy.
         */
        public byte[] getData()
        {
            // Each call returns a copy, so callers cannot change the stored bytes.
            return this.data.clone();
        }
    }

    //------------------------------------------------------------------------
    // The NameComparator Class
    //------------------------------------------------------------------------
    
    /**
     * This class compares entry names by length, then by content.
     *
     */
    public static class NameComparator implements Comparator<EntryData>
    {
        /**
         * Orders by name length, then by String.compareTo, so "b.class" (7 chars) sorts before
         * "a/b.class" (9). Only the left argument may carry a searchName and the right one is
         * always read by name, which is why findEntry passes the key first. Lengths are
         * non-negative, so the subtraction cannot overflow.
         */
        @Override
        public int compare
            (EntryData x, EntryData y)
        {
            // searchName is set only on the search key. Table entries keep it null and compare by
            // name.
            String xLabel = x.searchName;
            if(xLabel == null)
            {
                xLabel = x.name;
            }
            int vcmp = xLabel.length() - y.name.length();
            if(vcmp != 0)
            {
                return vcmp;
            }
            return xLabel.compareTo(y.name);
        }
    }

    // The key comparator.
    private final NameComparator comparator = new NameComparator();

    // The search entry.
    private final EntryData searchKey = new EntryData(new String(), new byte[0]);

    // The entry table.
    private final EntryData[] entries;

    /**
     * This constructor initializes the instance.
     * 
     * @param   archiveName     The archive name.
     * @param   entries         The archive entries.
     */
    public JarArchive
    (
        String      archiveName,
        EntryData[] entries
    )
    {
        //
        // Save the archive name.
        //
        this.archiveName = archiveName;

        //
        // Remove duplicates (in a copy: the caller's array stays as it is).
        //
        entries = entries.clone();
        // Keeps the first of each group of equal names and nulls out the later ones. Null input
        // slots are skipped here and dropped below.
        for(int x = 0; x < entries.length; ++x)
        {
            EntryData entryX = entries[x];
            if(entryX == null)
            {
                continue;
            }
            
            for(int y = x + 1; y < entries.length; ++y)
            {
                EntryData entryY = entries[y];
                if(entryY == null)
                {
                    continue;
                }
                if(this.comparator.compare(entryX, entryY) == 0)
                {
                    entries[y] = null;
                }
            }
        }
            
        //
        // Create the entry table.
        //
        int entryCount = 0;
        for(EntryData testEntry: entries)
        {
            if(testEntry != null)
            {
                ++entryCount;
            }
        }
        // Sized from the survivors so the table holds no nulls, which the comparator and the
        // binary search would fail on.
        this.entries = new EntryData[entryCount];

        //
        // Copy the input.
        //
        int copyAt = 0;
        for(EntryData inputEntry: entries)
        {
            if(inputEntry != null)
            {
                this.entries[copyAt++] = inputEntry;
            }
        }

        //
        // Sort the entries.
        //
        Arrays.sort(this.entries, this.comparator);
    }

    /**
     * This constructor initializes the instance.
     * 
     * @param   archiveName     The archive name.
     * @param   raw             The raw archive data.
     * 
     * @throws  Throwable       Read failure.
     */
    public JarArchive
    (
        String          archiveName,
        byte[]          raw
    )
    throws
        Throwable
    {
        //
        // Save the archive name.
        //
        this.archiveName = archiveName;

        //
        // Create the entry table and archive stream.
        //
        ArrayList<EntryData> workEntries = new ArrayList<EntryData>();
        // false means jar signatures are not verified. JarInputStream reads the manifest itself,
        // so the manifest does not appear as an entry.
        JarInputStream jarStream = new JarInputStream
        (
            new ByteArrayInputStream(raw), false
        );
        byte[] readBuf = new byte[200];

        //
        // Read the entries.
        //
        try
        {
            for(;;)
            {
                //
                // Get the next entry.
                //
                JarEntry nextEntry = jarStream.getNextJarEntry();
                if(nextEntry == null)
                {
                    break;
                }

                //
                // Skip directories.
                //
                if(nextEntry.isDirectory())
                {
                    // Only file entries are stored, so a directory name is never found.
                    continue;
                }

                //
                // Read the data.
                //
                byte[] data = new byte[0];
                for(;;)
                {
                    //
                    // Read data.
                    //
                    int readCount = 0;
                    // -1 marks the end of the current entry, not of the archive. getNextJarEntry
                    // then moves on to the next entry.
                    readCount = jarStream.read(readBuf, 0, readBuf.length);

                    //
                    // Append data to the buffer.
                    //
                    if(0 < readCount)
                    {
                        // Reallocates for every chunk, so a 500-byte entry grows 0 → 200 → 400 →
                        // 500.
                        byte[] newData = new byte[data.length + readCount];
                        for(int x = 0; x < data.length; ++x)
                        {
                            newData[x] = data[x];
                        }
                        for(int x = 0; x < readCount; ++x)
                        {
                            newData[data.length + x] = readBuf[x];
                        }
                        data = newData;
                    }

                    //
                    // Break on EOF.
                    //
                    if(readCount == -1)
                    {
                        break;
                    }
                }

                //
                // Save the data.
                //
                workEntries .add
                (
                    new EntryData(nextEntry.getName(), data)
                );
            }

            //
            // Put the entries in the table.
            //
            this.entries = new EntryData[workEntries.size()];
            // Unlike the other constructor, this one keeps duplicate names, and findEntry may then
            // return any one of them.
            workEntries.toArray(this.entries);

            //
            // Sort the entries.
            //
            Arrays.sort(this.entries, this.comparator);
        }

        //
        // Forward errors.
        //
        catch(Throwable failure)
        {
            throw failure;
        }

        //
        // Clean up.
        //
        finally
        {
            workEntries.clear();
            // Runs on success and on failure alike. No instance is created when the constructor
            // throws.
            jarStream.close();
        }
    }

    /**
     * This method fetches the archive name.
     * 
     * @return                  The archive name.
     */
    public String getArchiveName()
    {
        return this.archiveName;
    }

    /**
     * This method finds an archive entry through its name.
     * 
     * @param   name            The entry name.
     * 
     * @return                  The entry pointer or null.
     */
    public EntryData findEntry
    (
        String          name
    )
    {
        //
        // Perform a redimentary binary search.
        //
        int guess = 0, low = 0, high = this.entries.length - 1;
        EntryData entry = null;
        // Only the shared key carries searchName. It stays set after the call and is overwritten
        // by the next one.
        this.searchKey.searchName = name;
        // Requires the table sorted with this same comparator, which both constructors ensure. An
        // empty table gives high = -1, so the loop is skipped and null is returned.
        while(low <= high)
        {
            //
            // Continue the binary search.
            //
            guess = (low + high) / 2;
            entry = this.entries[guess];
            int compare = this.comparator.compare
            (
                this.searchKey, entry
            );
            if(compare > 0)
            {
                low = guess + 1;
            }
            else if(compare < 0)
            {
                high = guess - 1;
            }
            else
            {
                return entry;
            }
        }

        //
        // The key was not found.
        //
        return null;
    }

    /**
     * This method fetches all the entries.
     * 
     * @return                  The entry copies.
     */
    public EntryData[] getEntries()
    {
        // Copies the array only. The EntryData objects are shared, though getData still copies
        // their bytes.
        return this.entries.clone();
    }
}
