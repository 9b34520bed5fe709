package qhs.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Finds elements in a sorted table of named resources. Entries with
 * duplicate names are dropped when the table is built.
 */
public class SortedEntryTable {
  public static class Resource {
    private final String name;
    private final byte[] data;
    private String lookupName = null;

    public Resource(String name, byte[] data) {
      this.name = name;
      // Copies the bytes, so later changes to the caller's array do not reach the resource. Null
      // data throws NullPointerException.
      this.data = data.clone();
    }

    public String getName() {
      return this.name;
    }

    public byte[] getData() {
      return this.data.clone();
    }
  }

  /**
   * Orders by name length first, then lexically among equal lengths, so "zz" sorts before "abc".
   * The first argument's lookupName replaces its name when set. The second argument's name is
   * always used.
   */
  public static class ResourceComparator implements Comparator<Resource>{
    @Override
    public int compare(Resource resource1, Resource resource2) {
      final String name1 = resource1.lookupName == null?
                                        resource1.name:
                                        resource1.lookupName;
      final String name2 = resource2.name;
      int ret = (name1.length() - name2.length());

      if(ret == 0) {
        ret = name1.compareTo(name2);
      }

      return ret;
    }
  }

  private final ResourceComparator comparator = new ResourceComparator();
  /**
   * find stores the searched name in this probe's lookupName, which the comparator reads in place
   * of the probe's own name.
   */
  private final Resource probe = new Resource(new String(), new byte[0]);
  private final Resource[] entries;

  /**
   * Constructs a table for finding resource.
   *
   * @param resources resources to put into the table
   */
  public SortedEntryTable(Resource[] resources) {
    ArrayList<Resource> temp = new ArrayList<Resource>();

    try {
      for(Resource resource: resources) temp.add(resource);

      // Keeps the first of each group of equal names and removes later ones. A null array throws
      // NullPointerException at the loop above.
      for(int i = 0; i < temp.size(); i++) {
        for(int j = i + 1; j < temp.size(); ) {
          if(this.comparator.compare(temp.get(i), temp.get(j)) == 0) {
            temp.remove(j);
          } else {
            j++;
          }
        }
      }

      Collections.sort(temp, this.comparator);

      this.entries = new Resource[temp.size()];
      temp.toArray(this.entries);
    } finally {
      // The array already holds the entries, so clearing the list does not affect them.
      temp.clear();
    }
  }

  /**
   * Finds a resource from the table with binary search
   *
   * @param name the name of the resource
   * @return the matching resource, or null if there is none
   */
  public Resource find(String name) {
    int start = 0;
    int limit = 0;
    // An empty table gives end = -1, so the loop is skipped and null is returned.
    int end = this.entries.length - 1;
    final Resource probe = this.probe;
    Resource entry = null;

    probe.lookupName = name;

    while(start <= end) {
      limit = ((start + end) / 2);
      entry = this.entries[limit];

      int compareResult = this.comparator.compare(probe, entry);

      if(compareResult > 0) {
        start = limit + 1;
      } else if(compareResult == 0) {
        return entry;
      } else {
        end = limit - 1;
      }
    }

    return null;
  }

  public int size() {
    return this.entries.length;
  }

  public Resource[] copyEntries() {
    Resource[] copy = new Resource[this.entries.length];

    for(int i = 0; i < copy.length; i++) {
      copy[i] = new Resource(
          this.entries[i].name,
          this.entries[i].data.clone());
    }

    return copy;
  }
}
