package qhs.codec;

/**
 * A named tree node whose children stay sorted by name length, then by unsigned character values,
 * so lookups can use a binary search. Public methods lock the node they are called on.
 */
public class NameNode {
  /* --- statics ----------------------------------------------------------- */

  /* --- static counters --- */
  private static final long counterLimit = 1152921504606846976L; /* 2^60 */

  private static long constructCount = 0;

  private static synchronized void incrementConstructCount() {
    ++constructCount;
    // The counters wrap to 0 on reaching 2^60, so at 2^60 - 1 the next increment yields 0.
    constructCount %= counterLimit;
  }

  public static synchronized long getConstructCount() {
    return constructCount;
  }

  private static long finalizeCount = 0;

  private static synchronized void incrementFinalizeCount() {
    ++finalizeCount;
    finalizeCount %= counterLimit;
  }

  public static synchronized long getFinalizeCount() {
    return finalizeCount;
  }

  /* ------ char selectors ------------------------------------------------- */

  private final int charMask = 0xffff;

  /* --- instance --------------------------------------------------------- */

  private final char[] nameChars;

  private Object attachment = null;

  private NameNode[] children = null;

  /* --- code ------------------------------------------------------------- */

  /**
   * Construct a new instance.
   * 
   * @param name The (non-empty) name for this node. The array is cloned so that later changes to it outside this
   *          constructor cannot change the name inside the tree.
   */
  public NameNode(char[] name) {
    // Counted before the argument checks, so a call that throws is still counted.
    incrementConstructCount();
    if (name == null)
      throw new NullPointerException("name == null");
    if (name.length == 0)
      throw new IllegalArgumentException("name.length == 0");
    this.nameChars = name.clone();
  }

  /**
   * Copying is not supported.
   * 
   * @return Always null.
   */
  public synchronized Object clone() {
    return null;
  }

  /* --- name ------------------------------------------------------------- */

  /**
   * Retrieves a copy of this node's name. The receiver keeps control of the original array, so the result may be safely
   * modified.
   * 
   * @return The name. Not null.
   */
  public synchronized char[] getName() {
    return this.nameChars.clone();
  }

  /* --- children --------------------------------------------------------- */

  /**
   * Adds a new child named name to this node. Children are kept sorted by name length, then by character value.
   * 
   * @param name Name of the new {@link NameNode} object. Non-null, non-empty.
   * @return The newly constructed child, which has no children. Not null.
   * @throws Exception if a child with that name already exists.
   */
  public synchronized NameNode addChild(char[] name) throws Exception {
    if (name == null)
      throw new NullPointerException("name == null");
    if (name.length == 0)
      throw new IllegalArgumentException("name.length == 0");
    NameNode child = null;
    int cmp;
    // The first child gets a one-element array and needs no ordering.
    if (this.children == null) {
      this.children = new NameNode[1];
      this.children[0] = new NameNode(name);
      child = this.children[0];
    } else {
      int i;
      search: {
        for (i = 0; i < this.children.length; i++) {
          attempt: {
            cmp = 0;
            if (name.length != this.children[i].nameChars.length)
              break attempt;
            for (int k = 0; k < this.children[i].nameChars.length; k++) {
              // Characters compare as unsigned 16-bit values. Each operand lies in 0..65535, so
              // the difference cannot overflow and its sign gives the order.
              cmp = (name[k] & this.charMask) - (this.children[i].nameChars[k] & this.charMask);
              if (cmp == 0)
                continue;
              break attempt;
            }
            /* Found a match: the name already exists. */
            throw new Exception("node exists");
          }
          // Stops at the first child that sorts after the new name: a shorter name, or one of
          // equal length whose first differing character is lower. A longer name leaves cmp at 0
          // and the loop moves on. findChildInRange relies on this order.
          if ((name.length < this.children[i].nameChars.length) || (cmp < 0))
            break search;
        }
        /* Insert at the bottom end of the list. */
        NameNode[] tchild = new NameNode[this.children.length + 1];
        for (i = 0; i < this.children.length; ++i)
          tchild[i] = this.children[i];
        this.children = tchild;
        child = this.children[this.children.length - 1] = new NameNode(name);
        return child;
      }
      /* Insert into the list. */
      NameNode[] tchild = new NameNode[this.children.length + 1];
      int dest = 0;
      int src = 0;
      // The new node goes in when dest reaches i, without advancing src, so every old child is
      // still copied. Example: children "a","c" and name "b" give i = 1 and the result
      // "a","b","c". Here i is below the old length, so the insertion always happens inside the
      // loop.
      while (src < this.children.length) {
        if (dest == i) {
          tchild[dest++] = new NameNode(name);
          continue;
        }
        tchild[dest++] = this.children[src++];
      }
      this.children = tchild;
      child = this.children[i];
    }
    return child;
  }

  /**
   * Returns the child list.
   * 
   * @return A copy of the array of children, or null if there are none.
   */
  public synchronized NameNode[] getChildren() {
    return (this.children == null) ? null : this.children.clone();
  }

  /* --- children recursively remove */
  private synchronized void clearRecursive(NameNode node) {
    // Leaves return at once. Below, each subtree is emptied before its slot is nulled.
    if (node.children == null)
      return;
    for (int i = 0; i < node.children.length; ++i) {
      clearRecursive(node.children[i]);
      node.children[i] = null;
    }
    node.children = null;
  }

  /* --- children clear --------------------------------------------------- */

  /** Forget all of the children. */
  public synchronized void clearChildren() {
    if (this.children != null) {
      for (int i = 0; i < this.children.length; ++i) {
        this.clearRecursive(this.children[i]);
        this.children[i] = null;
      }
      this.children = null;
    }
  }

  /**
   * Removes a child from the list if the child can be found. The removed child's own children are cleared as well.
   * 
   * @param name Name to remove. Not empty, not null.
   * @return true if a child was removed, false otherwise.
   */
  public synchronized boolean removeChild(char[] name) {
    if (name == null)
      throw new NullPointerException("name == null");
    if (name.length == 0)
      throw new IllegalArgumentException("name.length == 0");
    if (this.children == null)
      return false;
    int i;
    for (i = 0; i < this.children.length; ++i) {
      NameNode child = this.children[i];
      if (name.length == child.nameChars.length) {
        int j;
        for (j = 0; j < name.length; ++j) {
          if (name[j] != child.nameChars[j])
            break;
        }
        if (j >= name.length) {
          /* sever (recursively!) */
          this.clearRecursive(this.children[i]);
          // Removing the only child sets children back to null rather than to an empty array,
          // matching the "none" state getChildren reports.
          if (this.children.length == 1) {
            this.children[0] = null;
            this.children = null;
            return true;
          }
          NameNode[] tchild = new NameNode[this.children.length - 1];
          int dest = 0;
          for (j = 0; j < this.children.length; ++j) {
            if (j == i)
              continue;
            tchild[dest++] = this.children[j];
          }
          this.children = tchild;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Locate a direct child by name, using the characters of name from startIndex (inclusive) to endIndex (exclusive)
   * as the key. The children are searched with a binary search.
   * 
   * @param name Array holding the key. Not null. Not empty.
   * @param startIndex First character of the key, >= 0.
   * @param endIndex End of the key, > startIndex and <= name.length.
   * @return The child node, or null if not found.
   */
  public synchronized NameNode findChildInRange(char[] name, int startIndex, int endIndex) {
    if (name == null)
      throw new NullPointerException("name == null");
    if (name.length == 0)
      throw new IllegalArgumentException("name.length == 0");
    if (startIndex < 0)
      throw new IllegalArgumentException("startIndex < 0");
    if (endIndex <= startIndex)
      throw new IllegalArgumentException("endIndex <= startIndex");
    if (name.length < endIndex)
      throw new IllegalArgumentException("name.length < endIndex");
    if (this.children == null)
      return null;
    int n = endIndex - startIndex;
    int cmp;
    int i = 0;
    int j = 0;
    int l = 0;
    int m = this.children.length - 1;
    while (l <= m) {
      i = (l + m) / 2;
      cmp = 0;
      char[] child = this.children[i].nameChars;
      // Length decides first, then characters, matching the order addChild keeps. For example, a
      // 2-character key sorts after every 1-character child whatever its characters.
      if (n != child.length)
        cmp = n - child.length;
      else
        for (j = 0; j < n; ++j) {
          cmp = (name[startIndex + j] & this.charMask) - (child[j] & this.charMask);
          if (cmp == 0)
            continue;
          break;
        }
      if (cmp > 0)
        l = i + 1;
      else if (cmp < 0)
        m = i - 1;
      else
        return this.children[i];
    }
    return null;
  }

  public synchronized NameNode findChild(char[] name) {
    if (name == null)
      throw new NullPointerException("name == null");
    return findChildInRange(name, 0, name.length);
  }

  private synchronized String indent(int tree) {
    String i = new String();
    // Three spaces per level. A level of zero or less gives no indentation.
    for (int j = 0; j < (tree * 3); ++j)
      i += ' ';
    return i;
  }

  private synchronized void appendNode(StringBuilder tree, NameNode node, int depth) {
    String indent = indent(depth);
    tree.append(indent + "<" + new String(node.nameChars));
    tree.append(">\r\n");
    if (node.children != null)
      for (int i = 0; i < node.children.length; ++i)
        appendNode(tree, node.children[i], depth + 1);
    tree.append(indent + "</" + new String(node.nameChars) + ">\r\n");
  }

  /**
   * Formats this node and all nodes beneath it as XML-like text, indented by three spaces per level.
   * 
   * @param tree The indentation level of this node.
   * @return The formatted tree.
   */
  public synchronized String formatTree(int tree) {
    StringBuilder trunk = new StringBuilder();
    appendNode(trunk, this, tree);
    String name = null;
    try {
      name = trunk.toString();
    } finally {
      // The builder is emptied even if toString throws.
      trunk.setLength(0);
    }
    return name;
  }

  /** Same as {@link #formatTree(int)} with level 0. */
  public synchronized String toString() {
    return formatTree(0);
  }

  /* --- attachment ------------------------------------------------------- */

  /**
   * Retrieve the object attached to this node. Only one object can be attached.
   * 
   * @return The attached object value, or null.
   */
  public synchronized Object getAttachment() {
    return this.attachment;
  }

  /**
   * Attach an object to this node, replacing any previous one.
   * 
   * @param item The object to attach, may be null.
   */
  public synchronized void setAttachment(Object item) {
    this.attachment = item;
  }

  /* --- overrides -------------------------------------------------------- */

  protected void finalize() {
    incrementFinalizeCount();
  }

}
