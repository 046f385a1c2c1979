package base;

/** Node store under a Forest: each node holds an optional object and an ordered list of child ids */
final class Graph
{
  /** Id of the first node */
  static final int firstId = 30;

  /** Objects of the nodes that have one, by node index */
  private DynamicArray objects = new DynamicArray();

  /** Child ids of each node, one DynamicArray per node index */
  private DynamicArray children = new DynamicArray();

  /** Adds a node holding contents (may be null), returns its id */
  public final int insertNode(Object contents) {
    // A node's index is its place in children, so every node gets a child list even with no
    // object. The id is firstId plus the index: index 2 gives id 32.
    int index = children.add(new DynamicArray());
    // A null object leaves no entry, and getObject returns null for that node because hasItemAt
    // fails.
    if (contents != null)
      objects.set(index, contents);
    return firstId + index;
  }

  public final Object getObject(int id) {
    int index = id - firstId;
    return objects.hasItemAt(index) ? objects.get(index) : null;
  }

  public final int childCount(int id) {
    return childList(id).size;
  }

  public final int childAt(int id, int childIndex) {
    return childList(id).getInt(childIndex);
  }

  /** Removes all nodes */
  public final void reset() {
    // Both stores are cleared together so they stay aligned by index.
    objects.clear();
    children.clear();
  }

  /**
   * Sets child pos of parent (replace), or adds child at pos, or at the end
   * when pos &lt; 0. Edge labels are not kept.
   */
  public final void link(int parent, int child, Object label, int pos, boolean replace) {
    // The label is ignored in both branches.
    if (replace)
      childList(parent).setInt(pos, child);
    else
      childList(parent).insert(pos, new Integer(child));
  }

  private DynamicArray childList(int id) {
    return (DynamicArray) children.get(id - firstId);
  }
}
