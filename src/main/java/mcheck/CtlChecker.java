/*
 * Finds, for each state of a Kripke model, which subformulas of a CTL formula hold, by labelling
 * states bottom-up. Each state index owns a BitSet whose bit n means formula node n holds there.
 * markRepresentative walks the simplified tree children-first and keeps one representative node
 * per distinct subformula, in the order children before parents. processNode then fills each
 * representative's bits, reading operand results through the representative map. Fixpoint loops
 * handle the recursive operators, and the last listed subformula's states are copied out.
 */
package mcheck;

import base.DynamicArray;
import base.Streams;
import base.TextUtil;
import base.Token;

import java.util.BitSet;

final class CtlChecker {

  /**
   * Determine those states within a model that satisfy a particular
   * ctl formula, and optionally print.
   * @param formula the formula 
   * @param finalStateSet where to store the final set of states that
   * satisfy the formula
   */
  public final void check(FormulaContext context, KripkeModel model, CtlFormula formula, BitSet finalStateSet, boolean printStates, boolean trace) {
    // All per-run state is reset here because one checker instance can run several checks.
    this.tree = formula;
    this.model = model;
    this.context = context;
    representatives.clear();
    stateSets.clear();
    subformulas.clear();
    reported.clear();
    this.trace = trace;
    // Cleared first, so the early return for a model that is not ready leaves it empty.
    if( finalStateSet != null ) {
      finalStateSet.clear();
    }
    TextUtil.check(tree.allowsCtl());
    initSets();
    if( !this.model.isReady() ) return;
    // Representatives are recorded against the simplified tree's node indices, so simplification
    // must come first.
    tree.simplify();
    processRoot();
    int subformula;
    // Because of the children-first order, every operand's bits are complete before its parent is
    // evaluated.
    for( int i = 0; i < subformulas.size; i += 1 ) {
      subformula = subformulas.getInt(i);
      processNode(subformula);
    }
    if( printStates ) {
      {
        int state;
        // Loops over state indices, which index the bit sets, but prints the model's state id from
        // stateAt.
        for( state = 0; state < this.model.stateCount(); state += 1 ) {
          int id;
          id = this.model.stateAt(state);
          Streams.stdout.println("State #" + id + ":");
          {
            int j;
            for( j = 0; j < subformulas.size; j += 1 ) {
              subformula = subformulas.getInt(j);
              if( isSatisfied(state, subformula) ) {
                Streams.stdout.print("  ");
                Streams.stdout.println(tree.toStringAt(subformula));
              }
            }
          }
          Streams.stdout.println();
        }
      }
    }
    if( finalStateSet != null ) {
      // Uses the last listed subformula, which the children-first walk appends after all of its
      // operands.
      subformula = subformulas.peekInt();
      {
        int i;
        for( i = 0; i < this.model.stateCount(); i += 1 ) {
          if( isSatisfied(i, subformula) ) {
            finalStateSet.set(i);
          }
        }
      }
    }
  }

  private void initSets() {
    // Creates one empty BitSet per state index; nothing holds anywhere until processNode sets
    // bits.
    stateSets.clear();
    {
      for( int i = 0; i < model.stateCount(); i += 1 ) {
        stateSets.push(new BitSet());
      }
    }
  }

  private void processNode(final int root) {
    Token t;
    t = tree.getToken(root);
    {
      switch( tree.getCode(root) ) {
        // variable
        case 266:
          {
            int n;
            // Interning with creation lets an unknown variable still get an index. reported then
            // limits its warning to once per check.
            n = context.stringPool.intern(t.text, true);
            if( !model.usesVariable(n) && !reported.get(n) ) {
              reported.set(n);
              Streams.stdout.println("Warning: Variable '" + t.text + "' not used in model");
            }
            {
              int id;
              for( int index = 0; index < model.stateCount(); index += 1 ) {
                id = model.stateAt(index);
                // hasLabel takes the state id, while addState takes the state index.
                if( model.hasLabel(id, n) ) {
                  addState(index, root);
                }
              }
            }
            break;
          }
        // satisfied by no state
        case 277:
          {
            // No bits are set, so every isSatisfied test on this node stays false.
            break;
          }
        // conjunction
        case 264:
          {
            int p;
            // Operands are read through their representatives because a duplicate child node is
            // never processed and carries no bits of its own.
            p = childRepresentative(root, 0);
            int q;
            q = childRepresentative(root, 1);
            {
              int stateIndex;
              for( stateIndex = 0; stateIndex < model.stateCount(); stateIndex += 1 ) {
                if( isSatisfied(stateIndex, p) && isSatisfied(stateIndex, q) ) {
                  addState(stateIndex, root);
                }
              }
            }
            break;
          }
        // negation
        case 263:
          {
            int p;
            p = childRepresentative(root, 0);
            {
              int stateIndex;
              // Complement: every state whose operand bit is unset gets this node.
              for( stateIndex = 0; ; stateIndex += 1 ) {
                if( !(stateIndex < model.stateCount()) ) break;
                if( !isSatisfied(stateIndex, p) ) {
                  addState(stateIndex, root);
                }
              }
            }
            break;
          }
        // some successor satisfies the operand
        case 286:
          {
            int p;
            p = childRepresentative(root, 0);
            {
              int stateIndex;
              for( stateIndex = 0; stateIndex < model.stateCount(); stateIndex += 1 ) {
                int id;
                id = model.stateAt(stateIndex);
                {
                  int successor;
                  // Scans successors from last to first and stops at the first that satisfies p.
                  // successorAt gives an id, which indexOf converts back to a bit-set index.
                  for( successor = (model.successorCount(id) - 1); successor >= 0; successor -= 1 ) {
                    if( isSatisfied(model.indexOf(model.successorAt(id, successor)), p) ) {
                      addState(stateIndex, root);
                      break;
                    }
                  }
                }
              }
            }
            break;
          }
        // operand holds, or all successors satisfy this formula
        case 283:
          {
            // Repeats full passes until one adds nothing. A state is added if p holds, or if every
            // successor already has this node. A state with no successors is added even when p
            // fails. For s0->s1 with p only at s1: pass 1 rejects s0 (s1 not yet marked) and adds
            // s1, pass 2 adds s0, and pass 3 ends the loop.
            int p;
            p = childRepresentative(root, 0);
            boolean added;
            added = true;
            while( added ) {
              added = false;
              {
                int stateIndex;
                for( stateIndex = 0; stateIndex < model.stateCount(); stateIndex += 1 ) {
                  int id;
                  id = model.stateAt(stateIndex);
                  if( !isSatisfied(stateIndex, root) ) {
                    if( isSatisfied(stateIndex, p) ) {
                      added = true;
                      addState(stateIndex, root);
                    } else {
                      boolean failed;
                      failed = false;
                      {
                        int successor;
                        for( successor = (model.successorCount(id) - 1); ; successor -= 1 ) {
                          if( !(successor >= 0) ) break;
                          if( !isSatisfied(model.indexOf(model.successorAt(id, successor)), root) ) {
                            failed = true;
                            break;
                          }
                        }
                      }
                      if( !failed ) {
                        added = true;
                        addState(stateIndex, root);
                      }
                    }
                  }
                }
              }
            }
            break;
          }
        // first operand holds until the second does, along some path
        case 269:
          {
            // Repeats passes to a fixpoint. A state is added if q holds, or if p holds and some
            // successor already has this node. Without q, a state with no successors is never
            // added.
            int p;
            p = childRepresentative(root, 0);
            int q;
            q = childRepresentative(root, 1);
            boolean added;
            added = true;
            while( added ) {
              added = false;
              {
                int stateIndex;
                for( stateIndex = 0; stateIndex < model.stateCount(); stateIndex += 1 ) {
                  int state;
                  state = model.stateAt(stateIndex);
                  if( !isSatisfied(stateIndex, root) ) {
                    if( isSatisfied(stateIndex, q) ) {
                      added = true;
                      addState(stateIndex, root);
                    } else {
                      if( isSatisfied(stateIndex, p) ) {
                        {
                          int successor;
                          for( successor = (model.successorCount(state) - 1); successor >= 0; successor -= 1 ) {
                            if( isSatisfied(model.indexOf(model.successorAt(state, successor)), root) ) {
                              added = true;
                              addState(stateIndex, root);
                              break;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            break;
          }
      }
    }
  }

  /**
   * @param nodeIndex the node index (negative for the root)
   */
  private void markRepresentative(final int nodeIndex) {
    // A negative index means the tree's root. A still-negative root means an empty tree, so
    // nothing is listed.
    int node = nodeIndex;
    if( node < 0 ) {
      node = tree.rootIndex;
    }
    if( node < 0 ) {
      return;
    }
    {
      // A node already listed was fully handled earlier, including its children.
      for( int i = 0; ; i += 1 ) {
        if( !(i < subformulas.size) ) break;
        if( (subformulas.getInt(i) == node) ) {
          return;
        }
      }
    }
    {
      int c;
      c = tree.getChildCount(node);
      {
        int i;
        // Children are visited first so they are listed before this node.
        for( i = 0; i < c; i += 1 ) {
          markRepresentative(tree.getChild(node, i));
        }
      }
    }
    int representative = node;
    {
      int i;
      // Looks for a structurally equal subformula already listed. The first match becomes the
      // representative, so duplicates are evaluated only once.
      for( i = 0; i < subformulas.size; i += 1 ) {
        if( tree.sameSubformula(node, subformulas.getInt(i)) ) {
          representative = subformulas.getInt(i);
          break;
        }
      }
    }
    representatives.setInt(node, representative);
    if( (representative == node) ) {
      subformulas.addInt(node);
    }
  }

  private void processRoot() {
    markRepresentative(-1);
  }

  private void addState(final int stateIndex, final int node) {
    // Trace lines show the state id aligned to width 2, followed by the node's formula text.
    markSatisfied(stateIndex, node);
    if( trace ) {
      Streams.stdout.println("  +" + TextUtil.formatAligned(model.stateAt(stateIndex), 2) + ": " + tree.toStringAt(node));
    }
  }

  private void markSatisfied(final int state, final int formula) {
    satSet(state).set(formula);
  }

  private boolean isSatisfied(final int state, final int formula) {
    return satSet(state).get(formula);
  }

  private int childRepresentative(int node, int index) {
    return representatives.getInt(tree.getChild(node, index));
  }

  private BitSet satSet(final int state) {
    return (BitSet)stateSets.get(state);
  }

  private CtlFormula tree;
  /**
   * Maps each node index to the node whose bits stand for it.
   */
  private DynamicArray representatives = new DynamicArray();
  /**
   * Indices of interned variables already warned about in this check.
   */
  private BitSet reported = new BitSet();
  private DynamicArray stateSets = new DynamicArray();
  private boolean trace;
  private KripkeModel model;
  /**
   * Representative nodes, children before parents.
   */
  private DynamicArray subformulas = new DynamicArray();
  private FormulaContext context;

}
