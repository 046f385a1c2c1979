/*
 * Wraps a Graph and keeps its own record of the nodes it added: a DynamicArray of graph ids in
 * insertion order and a BitSet marked per id. Child queries and linking go straight to the graph.
 * reachableFrom runs a recursive depth-first mark over a fresh BitSet and turns set bits back into
 * ids. toString goes through each slot, turns the slot into an external id by adding idOffset,
 * maps it back through lookupIndex to the stored graph id, and prints that tree with an
 * IndentWriter, one level deeper for each generation.
 */
package base;

import java.io.IOException;
import java.io.StringWriter;
import java.util.BitSet;

/** Set of node trees kept in a graph */
public final class Forest
{
  /**
   * Shift between slot positions and external ids: slot 3 becomes 203, and toInternal(203) gives
   * back 3.
   */
  private static int idOffset = 200;

  /**
   * Slot i holds the graph id returned by the i-th insertNode.
   */
  private DynamicArray nodes = new DynamicArray();
  private BitSet visited = new BitSet();

  private Graph graph = new Graph();

  public final int childCount(int id) {
    return graph.childCount(id);
  }
  
  public final int childAt(int id, int childIndex) {
    return graph.childAt(id,childIndex);
  }

  public final String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Forest"); sb.append('\n');
    for (int i = 0; i < nodes.size; i++)
    {
      if (!nodes.hasItemAt(i))
        continue;
      // Converted out and, in describe, back again; the resulting index is the graph id stored in
      // slot i.
      int headId = toExternal(i);
      sb.append(describeNode(headId));
      sb.append('\n');
    }
    return sb.toString();
  }

  /** Returns a string describing a forest tree */
  private String describeNode(int nodeId) {
    return describe(nodeId, this);
  }
  
  /** Returns a string describing a forest tree */
  private String describe(int treeId, Forest src) {
    return writeTree(lookupIndex(treeId), src);
  }

  private String writeTree(int topIndex, Forest src) {
    // Node content is read through nodeAt with this forest as its argument, so it comes from this
    // forest's graph.
    if (src == null) src = this;
    StringWriter sw = new StringWriter();
    IndentWriter iw = new IndentWriter(sw);
    writeSubtree(topIndex, iw, src);
    try {
      // Closing flushes the IndentWriter into the StringWriter before its text is read;
      // IOException is rethrown unchecked.
      iw.close();
      sw.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sw.toString();
  }


  private void writeSubtree(int index, IndentWriter iw, Forest src) {
    try {
      int count = childCount(index);
      // Pre-order: the node's content on its own line, then every child one indent level deeper.
      iw.write(String.valueOf(src.nodeAt(this, index)) + "\n");
      iw.indentMore();
      for (int i = 0; i < count; i++) {
        int child = childAt(index, i);
        writeSubtree(child, iw, src);
      }
      iw.indentLess();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  // ------------------------------------------------------------------------------
  // ------------------------------ Id Conversion ---------------------------------
  // ------------------------------------------------------------------------------

  /** Converts internal forest index to external graph node id */
  private static int toExternal(int forestId) {
    return idOffset + forestId;
  }

  private static int toInternal(int graphId) {
    // Rejects ids that are zero or negative before the offset is taken off.
    if (graphId <= 0) throw new IllegalArgumentException();
    return graphId - idOffset;
  }

  private int lookupIndex(int id) {
    int index = -1;
    int forestId = toInternal(id);
    // Returns -1 when the slot is empty, otherwise the graph id stored there.
    if (nodes.hasItemAt(forestId)) index = nodes.getInt(forestId);
    return index;
  }


  // ---------------------------------------------------------------------------------
  // -------------------------------- Writing Methods --------------------------------
  // ---------------------------------------------------------------------------------

  /** Allocates new node, returns id */
  public final int addNode() {
    return insertNode(null);
  }

  private int insertNode(Object contents) {
    int nodeId = graph.insertNode(contents);
    nodes.addInt(nodeId);
    // The bit index is relative to Graph.firstId, so the first graph id maps to bit 0.
    visited.set(nodeId - Graph.firstId);
    return nodeId;
  }

  /** Removes all nodes and clears the visited set */
  public final void reset() {
    // All three are cleared together so that slots and bits start again in step with the graph.
    graph.reset();
    nodes.clear();
    visited.clear();
  }

  /** Marks set of visited nodes starting at this node */
  private void markReachable( int nodeId , BitSet set )
  {
    int bitIndex = nodeId - Graph.firstId;
    if (!set.get(bitIndex))
    {
      // The bit is set before recursing, so a cycle or a shared child is visited only once;
      // recursion depth grows with the longest path.
      set.set(bitIndex);
      int count = graph.childCount(nodeId);
      for (int i = 0; i < count; i++)
        markReachable(graph.childAt(nodeId,i), set);
    }
  }

  /** Returns the ids of all nodes reachable from the given node */
  public final DynamicArray reachableFrom(int rootNodeId)
  {
    DynamicArray reached = new DynamicArray();
    BitSet set = new BitSet();
    
    markReachable(rootNodeId, set);
    
    // length() is the highest set bit plus one, so ids come out in ascending order. Example: bits
    // {0, 2} give firstId and firstId + 2.
    int len = set.length();
    reached.clear();
    for (int i = 0; i < len; i++)
      if (set.get(i))
        reached.addInt(i + Graph.firstId);
    return reached;
  }

  // ------------------------------------------------------------------------------
  // ---------------------------- Graph Reading Methods ---------------------------
  // ------------------------------------------------------------------------------

  public final Object nodeAt(Forest f, int nodeId) {
    return f.getObject(nodeId);
  }

  private Object getObject(int id) {
    return graph.getObject(id);
  }

  // ------------------------------------------------------------------------------
  // ---------------------------- Graph Writing Methods ---------------------------
  // ------------------------------------------------------------------------------

  public final void link( int parent , int child , int pos , boolean replace )
  {
    // The third argument is passed to the graph as null.
    graph.link(parent,child,null,pos,replace);
  }

  public final void connect(int parent,int child)
  {
    // Delegates to link with position -1 and replace false.
    link(parent,child,-1,false);
  }


}
