/*
 * Holds a graph of numbered states with successor lists, positive and negative label bits,
 * optional names, initial states and accept sets given as BitSets of state numbers. It is built
 * either from a Kripke model or by tableau expansion of a formula. combine forms a three-layer
 * product of two tableaux that have one accept set each and marks pairs whose labels contradict as
 * bypassed. pruneInto copies what is reachable around those pairs, expandInto folds several accept
 * sets into one by layering, and findWitness runs a nested depth-first search for a reachable
 * accepting cycle. The search bit sets and stacks, and bypassed, are fields that persist between
 * calls.
 */
package mcheck;

import base.OrderedIntSet;
import base.DynamicArray;
import base.TextUtil;

import java.util.BitSet;

final class Tableau {

  /**
   * New states are numbered densely from 0, because the returned number is the list size before
   * the append.
   */
  public final int addState(boolean isInitial) {
    int s = states.size;
    states.add(new State());
    if (isInitial)
      initials.add(s);
    return s;
  }

  private int newState() {
    return addState(false);
  }

  /**
   * Appends without a duplicate check, so a successor list can hold the same target more than
   * once.
   */
  public final void addTransition(int s, int t) {
    State state = getState(s);
    state.successors.addInt(t);
  }

  /**
   * Only ever sets a bit. Calling with true and then false for one index leaves both bits set,
   * which toString prints as '*' and labelStates names 'B'.
   */
  public final void setLabelBit(int source, int index, boolean state) {
    State s = getState(source);
    BitSet labels = state ? s.positiveLabels : s.negativeLabels;
    labels.set(index);
  }

  public final void addAcceptSet(BitSet set) {
    acceptSets.add(set);
  }

  // Copies this tableau into one layer per accept set plus a final layer;
  // leaving a state of the current layer's accept set moves to the next layer.
  public final void expandInto(Tableau dest) {
    dest.clearAll();
    // State i at layer l becomes i + l * statesPerLevel. For example, 3 states and 2 accept sets
    // give 3 layers and 9 states, and state 1 at layer 2 is 7.
    int levels = 1 + acceptSetCount();
    int statesPerLevel = stateCount();
    int newStates = statesPerLevel * levels;
    for (int i = 0; i < newStates; i++)
      dest.newState();

    // Initial states are placed only in layer 0.
    int level = 0;
    for (int i = 0; i < initials.size(); i++)
      dest.initials.add(initials.get(i) + level * statesPerLevel);

    // The single accept set of dest is the whole last layer.
    BitSet secondAccept = new BitSet();
    for (int i = 0; i < stateCount(); i++)
      secondAccept.set(i + (levels - 1) * statesPerLevel);
    dest.addAcceptSet(secondAccept);

    for (int i = 0; i < stateCount(); i++) {
      State s = getState(i);
      for (int j = 0; j < s.successors.size; j++) {
        int t = s.successors.getInt(j);

        for (level = 0; level < levels; level++) {
          // A transition moves up one layer when its target lies in the accept set of the current
          // layer, the last layer returns to 0, and otherwise the layer is kept. With 2 accept
          // sets, a step from layer 1 into a member of accept set 1 goes to layer 2, and any step
          // from layer 2 goes to layer 0.
          int nextLevel = level < acceptSetCount()
              && getAcceptSet(level).get(t) ? level + 1 : level == levels - 1 ? 0 : level;
          dest.addTransition(i + level * statesPerLevel, t + nextLevel * statesPerLevel);
        }
      }
    }

    // Each layer gets its own copy of the labels. Names are not carried over.
    for (int i = 0; i < stateCount(); i++) {
      for (level = 0; level < levels; level++) {
        State s = dest.getState(i + level * statesPerLevel);
        s.negativeLabels = copyBits(getState(i).negativeLabels);
        s.positiveLabels = copyBits(getState(i).positiveLabels);
      }
    }
  }

  public final String toString() {
    StringBuffer output = new StringBuffer();
    int size = states.size;
    StringPool pool = context.stringPool;

    for (int i = 0; i < size; i++) {
      State s = getState(i);
      StringBuffer sb = new StringBuffer();

      // '>' marks an initial state.
      sb.append(initials.findValue(i) != null ? '>' : ' ');
      sb.append(TextUtil.formatAligned(i, 3) + ": ");
      // BitSet.length() is the highest set bit plus one, so the loop reaches every set label of
      // either polarity.
      int labelCount = Math.max(s.positiveLabels.length(), s.negativeLabels
          .length());
      boolean started = false;
      for (int j = 0; j < labelCount; j++) {
        boolean positive = s.positiveLabels.get(j);
        boolean negative = s.negativeLabels.get(j);

        if (positive || negative) {
          if (started)
            sb.append(',');
          started = true;

          // Both polarities print as '*' and negative only as '!'. Positive only gets no prefix.
          if (positive && negative)
            sb.append('*');
          else if (negative)
            sb.append('!');

          // Without a string pool, label indices 0 to 25 print as 'a' to 'z' and higher ones as
          // '?'.
          if (pool == null) {
            char ch = '?';
            if (j < 26)
              ch = (char) (j + 'a');
            sb.append(ch);
          } else
            sb.append(pool.nameAt(j));
        }
      }
      // Successors start at column 20 and names at column 40.
      TextUtil.padBuffer(sb, 20);

      for (int j = 0; j < s.successors.size; j++)
        sb.append(s.successors.get(j) + " ");

      if (s.name != null) {
        TextUtil.padBuffer(sb, 40);
        sb.append(s.name);
      }

      output.append(sb);
      output.append("\n");
    }

    for (int i = 0; i < acceptSets.size; i++) {
      // The header is printed only when at least one accept set exists.
      if (i == 0)
        output.append(" --- accept sets ---\n");
      BitSet a = getAcceptSet(i);
      output.append(" (");
      boolean started = false;
      for (int j = 0; j < states.size; j++) {
        if (a.get(j)) {
          if (started)
            output.append(' ');
          started = true;
          output.append(j);
        }
      }
      output.append(")\n");
    }

    return output.toString();
  }

  private void clearAll() {
    states.clear();
    initials.clear();
    acceptSets.clear();
  }

  private int stateCount() {
    return states.size;
  }

  private int acceptSetCount() {
    return acceptSets.size;
  }

  // State 0 is a fresh initial state leading to the automaton's initial states;
  // automaton state i becomes state i + 1.
  public final void buildFrom(KripkeModel a) {
    // Every label index below the pool size is set to exactly one polarity on each model state.
    // State 0 gets no labels.
    int wantLabels = context.stringPool.size();
    clearAll();
    addState(true);
    for (int i = 0; i < a.stateCount(); i++)
      setName(newState(), String.valueOf(a.stateAt(i)));
    for (int i = 0; i < a.stateCount(); i++) {
      int newState = i + 1;
      int sourceState = a.stateAt(i);

      for (int j = 0; j < wantLabels; j++)
        setLabelBit(newState, j, a.hasLabel(sourceState, j));

      for (int j = 0; j < a.successorCount(sourceState); j++) {
        int succ = a.successorAt(sourceState, j);
        addTransition(newState, 1 + a.indexOf(succ));
      }
    }

    OrderedIntSet initials = a.initials;
    for (int i = 0; i < initials.size(); i++) {
      int init = a.indexOf(initials.get(i));
      addTransition(0, init + 1);
    }

    // Every state, state 0 included, is accepting, so any infinite path is accepted.
    BitSet onlySet = new BitSet();
    for (int i = 0; i < stateCount(); i++)
      onlySet.set(i);
    addAcceptSet(onlySet);
  }

  // The tableau of a formula in negation normal form. A node is a pair of
  // sets of subformulas (already true now, true next); node i becomes
  // state i + 1, and state 0 is the initial state leading to the nodes that
  // the root starts in. One accept set per a U b subformula: the states whose
  // node does not hold a U b, or holds b.
  public final void buildFrom(CtlFormula f) {
    DynamicArray olds = new DynamicArray();
    DynamicArray nexts = new DynamicArray();
    DynamicArray succs = new DynamicArray();
    clearAll();
    addState(true);
    BitSet root = new BitSet();
    root.set(f.rootIndex);
    // state n + 1 leads to the nodes of node n's next set; state 0 to the root's
    for (int n = -1; n < olds.size; n++) {
      succs.clear();
      // expand consumes the set it is given (it clears bits of now), so the stored next set is
      // passed as a copy.
      expand(f, n < 0 ? root : copyBits((BitSet) nexts.get(n)), new BitSet(),
          new BitSet(), olds, nexts, succs);
      for (int i = 0; i < succs.size; i++)
        addTransition(n + 1, 1 + succs.getInt(i));
    }

    BitSet untils = new BitSet();
    // Only subformulas of the tested code that occur in some node's old set get an accept set.
    for (int n = 0; n < olds.size; n++) {
      BitSet old = (BitSet) olds.get(n);
      for (int j = old.nextSetBit(0); j >= 0; j = old.nextSetBit(j + 1))
        if (f.getCode(j) == 273)
          untils.set(j);
    }
    for (int u = untils.nextSetBit(0); u >= 0; u = untils.nextSetBit(u + 1)) {
      BitSet accept = new BitSet();
      for (int n = 0; n < olds.size; n++) {
        BitSet old = (BitSet) olds.get(n);
        if (!old.get(u) || old.get(f.getChild(u, 1)))
          accept.set(n + 1);
      }
      addAcceptSet(accept);
    }
  }

  // Expands the subformulas in now into nodes, adding the index of each to
  // into; a node with the same sets as an earlier one is that node, a new
  // one becomes a new state labelled with its literals.
  private void expand(CtlFormula f, BitSet now, BitSet old, BitSet next,
      DynamicArray olds, DynamicArray nexts, DynamicArray into) {
    // An empty now means the node is complete. It is matched against earlier nodes by comparing
    // both BitSets for equality.
    int i = now.nextSetBit(0);
    if (i < 0) {
      int n = 0;
      while (n < olds.size && !(olds.get(n).equals(old) && nexts.get(n).equals(next)))
        n++;
      if (n == olds.size) {
        olds.add(old);
        nexts.add(next);
        int s = newState();
        for (int j = old.nextSetBit(0); j >= 0; j = old.nextSetBit(j + 1)) {
          // A literal of absolute value 2 or more sets label abs - 2, positive when the literal is
          // positive. Other values add no label.
          int literal = context.signedIndex(j);
          if (Math.abs(literal) >= 2)
            setLabelBit(s, Math.abs(literal) - 2, literal > 0);
        }
      }
      // into may receive the same node number twice when two branches end in equal nodes.
      into.addInt(n);
      return;
    }
    now.clear(i);
    // A subformula already in old has been expanded, so it is skipped. This keeps the recursion
    // finite.
    if (!old.get(i)) {
      old.set(i);
      int code = f.getCode(i);
      switch (code) {
      // Code 264 puts both children into now, and code 278 puts child 0 into next.
      case 264:
        now.set(f.getChild(i, 0));
        now.set(f.getChild(i, 1));
        break;
      case 278:
        next.set(f.getChild(i, 0));
        break;
      case 265:
      case 273:
      case 274: {
        // second branch: b for a | b; a now and a U b next; b now and a R b next
        BitSet now2 = copyBits(now);
        BitSet next2 = copyBits(next);
        if (code == 265)
          now2.set(f.getChild(i, 1));
        else {
          now2.set(f.getChild(i, code == 273 ? 0 : 1));
          next2.set(i);
        }
        expand(f, now2, copyBits(old), next2, olds, nexts, into);
        // first branch: a for a | b; b for a U b; a and b for a R b
        now.set(f.getChild(i, code == 273 ? 1 : 0));
        if (code == 274)
          now.set(f.getChild(i, 1));
        break;
      }
      default:
        // A result of -1 ends this branch without creating or naming any node.
        if (context.signedIndex(i) == -1)
          return;
      }
    }
    // Handles the remaining members of now one at a time.
    expand(f, now, old, next, olds, nexts, into);
  }

  // Product of two single-accept-set tableaux in three layers; pairs whose
  // combined labels contradict each other are marked as bypassed.
  public final void combine(Tableau t1, Tableau t2) {
    clearAll();
    // Each input must have exactly one accept set, since isAccepting reads set 0.
    TextUtil.check(!t1.hasMultipleAccept() && !t2.hasMultipleAccept());

    int n1 = t1.stateCount();
    int n2 = t2.stateCount();
    // hi is the size of one layer, and pair (i1, i2) at layer l is i1 + n1 * i2 + l * hi. With n1
    // = 2 and n2 = 3, hi = 6 and pair (1, 2) at layer 2 is 1 + 4 + 12 = 17.
    int hi = n1 * n2;
    for (int i = 0; i < 3 * (n1 * n2); i++) {
      int s = newState();
      // Because hi is a multiple of n1, s % n1 equals i1.
      setName(s, t1.getName(s % n1));
    }

    for (int i1 = 0; i1 < n1; i1++) {
      State s1 = t1.getState(i1);
      for (int i2 = 0; i2 < n2; i2++) {
        State s2 = t2.getState(i2);

        for (int level = 0; level < 3; level++) {
          int dest = i1 + n1 * i2;
          dest += level * hi;
          State s = getState(dest);
          s.name = s1.name;
          // Layer 0 is filled before layers 1 and 2 of the same pair, so those layers can copy its
          // labels and its bypassed bit.
          if (level == 0) {
            s.negativeLabels = copyBits(s1.negativeLabels);
            s.positiveLabels = copyBits(s1.positiveLabels);
            s.negativeLabels.or(s2.negativeLabels);
            s.positiveLabels.or(s2.positiveLabels);
            BitSet test = copyBits(s.positiveLabels);
            test.and(s.negativeLabels);
            if (test.cardinality() != 0)
              bypassed.set(dest);
          } else {
            State t = getState(i1 + i2 * n1);
            s.negativeLabels = copyBits(t.negativeLabels);
            s.positiveLabels = copyBits(t.positiveLabels);
            boolean wasBypassed = bypassed.get(i1 + i2 * n1);
            bypassed.set(dest, wasBypassed);
          }
        }

      }

    }

    int level = 0;
    // Initial pairs exist only in layer 0.
    for (int i1 = 0; i1 < t1.initials.size(); i1++) {
      for (int i2 = 0; i2 < t2.initials.size(); i2++)
        initials.add(t1.initials.get(i1) + t2.initials.get(i2) * n1 + level * hi);
    }

    level = 2;
    // The accept set is the whole of layer 2.
    BitSet onlySet = new BitSet();
    for (int i1 = 0; i1 < n1; i1++) {
      for (int i2 = 0; i2 < n2; i2++)
        onlySet.set((i1 + i2 * n1) + level * hi);
    }

    addAcceptSet(onlySet);

    for (int i1 = 0; i1 < n1; i1++) {
      State s1 = t1.getState(i1);
      for (int p1 = 0; p1 < s1.successors.size; p1++) {
        int succ1 = s1.successors.getInt(p1);
        for (int i2 = 0; i2 < n2; i2++) {
          State s2 = t2.getState(i2);
          for (int p2 = 0; p2 < s2.successors.size; p2++) {
            int succ2 = s2.successors.getInt(p2);
            // Transitions into a bypassed pair are left out in every layer. bypassed is indexed by
            // the layer-0 number.
            if (bypassed.get(succ1 + succ2 * n1))
              continue;
            // Layer 0 moves to 1 when t1's successor is accepting, and layer 1 moves to 2 when
            // t2's is. Layer 2 always returns to 0, so reaching layer 2 means both components
            // accepted in turn.
            for (int l = 0; l < 3; l++) {
              int nextLevel = l;
              switch (l) {
              default:
                break;
              case 0:
                if (t1.isAccepting(succ1))
                  nextLevel = 1;
                break;
              case 1:
                if (t2.isAccepting(succ2))
                  nextLevel = 2;
                break;
              case 2:
                nextLevel = 0;
                break;
              }
              addTransition(i1 + i2 * n1 + l * hi, succ1 + succ2 * n1
                  + nextLevel * hi);
            }
          }

        }

      }

    }

  }

  /**
   * Returns an independent copy, so later changes to one set don't affect the other.
   */
  private static BitSet copyBits(BitSet bs) {
    BitSet c = new BitSet(bs.size());
    c.or(bs);
    return c;
  }

  private boolean hasMultipleAccept() {
    // True for zero accept sets as well as for more than one.
    return acceptSets.size != 1;
  }

  private boolean isAccepting(int s) {
    return isInSet(s, 0);
  }

  private boolean isInSet(int s, int acceptSet) {
    BitSet a = getAcceptSet(acceptSet);
    return a.get(s);
  }

  // Nested depth-first search for an accepting cycle reachable from an initial state.
  public final DynamicArray findWitness() {
    DynamicArray witness = new DynamicArray();
    done.clear();
    visited.clear();
    path.clear();
    witnessPath.clear();
    boolean found = false;
    // visited is kept across the initial states, so a state reached from an earlier initial is not
    // searched again.
    for (int i = 0; i < initials.size(); i++) {
      found = searchForward(initials.get(i));
      if (found) {
        // witness is the path array itself. Entry 0 of witnessPath is skipped because it is the
        // accepting state already on top of path. For example, path 0,2,5 and witnessPath 5,6,2
        // give 0,2,5,6,2, a cycle closing at 2.
        witness = path;
        for (int j = 1; j < witnessPath.size; j++)
          witness.add(witnessPath.get(j));
        break;
      }
    }
    if (found)
      return witness;
    else
      return null;
  }

  private void setName(int s, String newName) {
    getState(s).name = newName;
  }

  public final String getName(int s) {
    return getState(s).name;
  }

  /**
   * Requires a string pool. Only label indices below its size are named.
   */
  public final void labelStates() {
    StringPool pool = context.stringPool;
    int count = stateCount();

    for (int state = 0; state < count; state++) {
      State s = getState(state);
      // neededParens counts the literals seen. At the second literal '(' is put in front. For
      // example, positive a and negative b give "a", then "(a ^ !b", and finally ")" is appended.
      // A contradictory label gives "B" and no labels give "T".
      int neededParens = 0;
      StringBuffer sb = new StringBuffer();
      for (int i2 = 0; i2 < pool.size(); i2++) {
        if (s.positiveLabels.get(i2) && s.negativeLabels.get(i2)) {
          neededParens = 1;
          sb.setLength(0);
          sb.append('B');
          break;
        }
        if (s.positiveLabels.get(i2) || s.negativeLabels.get(i2)) {
          if (neededParens == 1)
            sb.insert(0, "(");
          if (neededParens > 0)
            sb.append(" ^ ");
          neededParens++;
          if (s.negativeLabels.get(i2))
            sb.append('!');
          sb.append(pool.nameAt(i2));
        }
      }
      if (neededParens == 0) {
        sb.append('T');
        neededParens++;
      }
      if (neededParens > 1)
        sb.append(')');
      setName(state, sb.toString());
    }
  }

  // Copies the states reachable without passing a bypassed state, renumbered.
  public final void pruneInto(Tableau t2) {
    t2.clearAll();
    BitSet reachable = new BitSet();
    {
      // The depth-first search does not enter bypassed states, so they are dropped along with
      // states reachable only through them.
      DynamicArray stack = new DynamicArray();
      for (int i = 0; i < initials.size(); i++)
        stack.push(initials.get(i));
      while (!stack.isEmpty()) {
        int s = stack.popInt();
        if (reachable.get(s) || bypassed.get(s))
          continue;
        reachable.set(s);
        State oldState = getState(s);
        for (int i = 0; i < oldState.successors.size; i++)
          stack.push(oldState.successors.getInt(i));

      }

    }
    DynamicArray newNum = new DynamicArray();
    DynamicArray oldNum = new DynamicArray();
    int nextNum = 0;
    {
      // newNum[i] counts the reachable states before i, which is i's new number when i is
      // reachable. With reachable {0,2,3} out of 4, newNum is 0,1,1,2.
      for (int i = 0; i < stateCount(); i++) {
        newNum.addInt(nextNum);
        if (reachable.get(i)) {
          nextNum++;
          oldNum.addInt(i);
        }
      }

    }
    {
      for (int i = 0; i < stateCount(); i++)
        if (reachable.get(i)) {
          State oldState = getState(i);
          State newState = new State();
          newState.name = oldState.name;
          newState.positiveLabels = copyBits(oldState.positiveLabels);
          newState.negativeLabels = copyBits(oldState.negativeLabels);
          // The successor list is cloned before it is renumbered, so the source tableau keeps its
          // numbering.
          newState.successors = (DynamicArray) oldState.successors.clone();
          t2.states.add(newState);
          DynamicArray succs = newState.successors;
          for (int j = 0; j < succs.size; j++) {
            int succ = succs.getInt(j);
            if (reachable.get(succ))
              succs.setInt(j, newNum.getInt(succ));
          }

        }

    }
    {
      for (int i = 0; i < initials.size(); i++)
        t2.initials.add(newNum.getInt(initials.get(i)));

    }
    {
      // Accept sets keep only reachable members, under their new numbers.
      for (int i = 0; i < acceptSets.size; i++) {
        BitSet oldSet = getAcceptSet(i);
        BitSet newSet = new BitSet();
        for (int j = 0; j < stateCount(); j++)
          if (reachable.get(j) && oldSet.get(j))
            newSet.set(newNum.getInt(j));
        t2.acceptSets.add(newSet);
      }

    }
  }

  public Tableau(FormulaContext context) {
    visited = new BitSet();
    done = new BitSet();
    path = new DynamicArray();
    witnessPath = new DynamicArray();
    onPath = new BitSet();
    states = new DynamicArray();
    initials = new OrderedIntSet();
    acceptSets = new DynamicArray();
    bypassed = new BitSet();
    this.context = context;
  }

  /**
   * Children are searched before the accepting test. This postorder is what makes the nested
   * search find a cycle, if any is reachable. On success, path and onPath are left holding the
   * stem for findWitness.
   */
  private boolean searchForward(int s) {
    onPath.set(s);
    path.push(s);
    visited.set(s);
    boolean found = false;
    State n = getState(s);
    for (int i = 0; i < n.successors.size; i++) {
      int t = n.successors.getInt(i);
      if (!visited.get(t) && searchForward(t)) {
        found = true;
        break;
      }
    }

    if (!found && isAccepting(s))
      found = searchBackward(s);
    if (!found) {
      path.pop();
      onPath.set(s, false);
    }
    return found;
  }

  /**
   * Follows successors from accepting state s until one is on the forward path, closing a cycle.
   * done is not reset between inner searches in one findWitness, so each state is entered by them
   * at most once.
   */
  private boolean searchBackward(int s) {
    witnessPath.push(s);
    done.set(s);
    State state = getState(s);
    boolean found = false;
    for (int i = 0; i < state.successors.size; i++) {
      int t = state.successors.getInt(i);
      // The on-path test comes before the done test, so a cycle back into the stack is found even
      // through an explored state.
      if (onPath.get(t)) {
        witnessPath.push(t);
        found = true;
        break;
      }
      if (done.get(t) || !searchBackward(t))
        continue;
      found = true;
      break;
    }

    // On failure s is removed again, so witnessPath holds only the successful chain.
    if (!found)
      witnessPath.pop();
    return found;
  }

  private State getState(int index) {
    return (State) states.get(index);
  }

  private BitSet getAcceptSet(int index) {
    return (BitSet) acceptSets.get(index);
  }

  /**
   * Label bits are indexed by label number. A bit set in both sets means the state's labels
   * contradict.
   */
  static final class State {
    DynamicArray successors;
    BitSet positiveLabels;
    BitSet negativeLabels;
    String name;

    State() {
      successors = new DynamicArray();
      positiveLabels = new BitSet();
      negativeLabels = new BitSet();
    }
  }

  /**
   * States entered by the forward search.
   */
  private BitSet visited;

  /**
   * States entered by the inner cycle search.
   */
  private BitSet done;

  /**
   * Stack of the forward search, and the stem of the witness.
   */
  private DynamicArray path;

  /**
   * Stack of the inner search, from the accepting state to the state that closes the cycle.
   */
  private DynamicArray witnessPath;

  /**
   * Membership bits for path, tested by the inner search.
   */
  private BitSet onPath;

  private DynamicArray states;

  private OrderedIntSet initials;

  private DynamicArray acceptSets;

  /**
   * Written only by combine and read by combine and pruneInto. It uses layer-0 pair numbers, but
   * layers 1 and 2 copy their bits.
   */
  private BitSet bypassed;

  /**
   * Supplies the string pool for label names and signedIndex for formula literals.
   */
  private FormulaContext context;
}
