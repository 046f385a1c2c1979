package mcheck;

import base.DynamicArray;
import base.OrderedIntSet;
import base.Token;
import base.Tokenizer;

import java.util.BitSet;
import java.util.HashMap;

/**
 * A Kripke model: states with ids, the variables true in each, and their
 * successors. Variable numbers are those of the context's string pool.
 */
final class KripkeModel {

  /**
   * Reads the states from the tokens, one entry per state:
   * [&gt;] id variable* -&gt; id* ;
   * where &gt; marks an initial state. Stops before the first token that
   * starts no state.
   */
  public KripkeModel(FormulaContext context, Tokenizer tokens) {
    // Successor tokens are only checked after every state is read, because a successor may name a
    // state declared further down. Keeping the token lets the error point at its line and column.
    DynamicArray pending = new DynamicArray();
    while (tokens.peekHasType('>') || tokens.peekHasType(256)) {
      boolean initial = tokens.peekHasType('>');
      if (initial)
        tokens.nextToken();
      int id = Tokenizer.parseInt(tokens.expect(256).text);
      if (initial)
        initials.add(id);
      BitSet labels = new BitSet();
      while (tokens.peekHasType(266)) {
        // Each variable's pool number is set both in this state's labels and in the model-wide set
        // that usesVariable reads.
        int n = context.stringPool.intern(tokens.nextToken().text, true);
        labels.set(n);
        variables.set(n);
      }
      // The arrow is required even when no successors follow.
      tokens.expect(262);
      DynamicArray successors = new DynamicArray();
      while (tokens.peekHasType(256)) {
        Token t = tokens.nextToken();
        successors.addInt(Tokenizer.parseInt(t.text));
        pending.add(t);
      }
      tokens.expect(';');
      // The index is the state's place in ids, labelSets and successorLists, which all grow
      // together here. A repeated id remaps to the later entry, and the earlier entry stays in the
      // lists.
      indexById.put(new Integer(id), new Integer(ids.size));
      ids.addInt(id);
      labelSets.add(labels);
      successorLists.add(successors);
    }
    for (int i = 0; i < pending.size; i++) {
      Token t = (Token) pending.get(i);
      // This runs after the loop, so a forward reference such as 1 -> 2 is accepted once state 2
      // has been read.
      if (indexOf(Tokenizer.parseInt(t.text)) < 0)
        t.fail("Successor " + t.text + " names no state");
    }
  }

  /**
   * This is true once at least one state has been read.
   */
  public final boolean isReady() {
    return ids.size > 0;
  }

  public final int stateCount() {
    return ids.size;
  }

  /** Returns the id of the state at an index */
  public final int stateAt(int index) {
    return ids.getInt(index);
  }

  /** Returns the index of the state with an id, or -1 */
  public final int indexOf(int id) {
    Integer index = (Integer) indexById.get(new Integer(id));
    return index == null ? -1 : index.intValue();
  }

  public final boolean usesVariable(int n) {
    return variables.get(n);
  }

  /**
   * This takes a state id, not an index; it is mapped through indexOf.
   */
  public final boolean hasLabel(int id, int n) {
    return ((BitSet) labelSets.get(indexOf(id))).get(n);
  }

  public final int successorCount(int id) {
    return successors(id).size;
  }

  /** Returns the id of a successor */
  public final int successorAt(int id, int i) {
    return successors(id).getInt(i);
  }

  private DynamicArray successors(int id) {
    return (DynamicArray) successorLists.get(indexOf(id));
  }

  /** The ids of the initial states */
  public OrderedIntSet initials = new OrderedIntSet();

  private DynamicArray ids = new DynamicArray();
  private HashMap indexById = new HashMap();
  private DynamicArray labelSets = new DynamicArray();
  private DynamicArray successorLists = new DynamicArray();
  private BitSet variables = new BitSet();
}
