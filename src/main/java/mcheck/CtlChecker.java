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
    this.tree = formula;
    this.model = model;
    this.context = context;
    representatives.clear();
    stateSets.clear();
    subformulas.clear();
    reported.clear();
    this.trace = trace;
    if( finalStateSet != null ) {
      finalStateSet.clear();
    }
    base.TextUtil.check(tree.allowsFirstKind());
    initSets();
    if( !this.model.isReady() ) return;
    tree.simplify();
    processRoot();
    int recentIndex;
    for( int instr = 0; instr < subformulas.size; instr += 1 ) {
      recentIndex = subformulas.getInt(instr);
      processNode(recentIndex);
    }
    if( printStates ) {
      {
        int state;
        for( state = 0; state < this.model.stateCount(); state += 1 ) {
          int recentIndex1;
          recentIndex1 = this.model.stateAt(state);
          Streams.stdout.println(new StringBuffer().append("State #").append(recentIndex1).append(":").toString());
          {
            int temp;
            for( temp = 0; temp < subformulas.size; temp += 1 ) {
              recentIndex = subformulas.getInt(temp);
              if( isSatisfied(state, recentIndex) ) {
                Streams.stdout.print("  ");
                Streams.stdout.println(tree.toStringAt(recentIndex));
              }
            }
          }
          Streams.stdout.println();
        }
      }
    }
    if( finalStateSet != null ) {
      recentIndex = subformulas.peekInt();
      {
        int i;
        for( i = 0; i < this.model.stateCount(); i += 1 ) {
          if( isSatisfied(i, recentIndex) ) {
            finalStateSet.set(i);
          }
        }
      }
    }
  }

  private void initSets() {
    stateSets.clear();
    KripkeModel model;
    {
      for( int i = 0; i < (model = this.model).stateCount(); i += 1 ) {
        stateSets.push(new BitSet());
      }
    }
  }

  private void processNode(final int root) {
    KripkeModel model;
    model = this.model;
    Token t;
    t = tree.getToken(root);
    int operator;
    {
      switch( operator = tree.getCode(root) ) {
        // variable
        case 266:
          {
            int n;
            n = context.stringPool.intern(t.text, true);
            if( !model.usesVariable(n) && !reported.get(n) ) {
              reported.set(n);
              Streams.stdout.println(new StringBuffer().append("Warning: Variable '").append(t.text).append("' not used in model").toString());
            }
            {
              int temp;
              for( int index = 0; index < model.stateCount(); index += 1 ) {
                temp = model.stateAt(index);
                if( model.hasLabel(temp, n) ) {
                  addState(index, root);
                }
              }
            }
            break;
          }
        // satisfied by no state
        case 277:
          {
            break;
          }
        // conjunction
        case 264:
          {
            int p1;
            p1 = childRepresentative(root, 0);
            int q1;
            q1 = childRepresentative(root, 1);
            {
              int stateIndex;
              for( stateIndex = 0; stateIndex < model.stateCount(); stateIndex += 1 ) {
                if( isSatisfied(stateIndex, p1) && isSatisfied(stateIndex, q1) ) {
                  addState(stateIndex, root);
                }
              }
            }
            break;
          }
        // negation
        case 263:
          {
            int p2;
            p2 = childRepresentative(root, 0);
            {
              int stateIndex;
              for( stateIndex = 0; ; stateIndex += 1 ) {
                if( !(stateIndex < model.stateCount()) ) break;
                if( !isSatisfied(stateIndex, p2) ) {
                  addState(stateIndex, root);
                }
              }
            }
            break;
          }
        // some successor satisfies the operand
        case 286:
          {
            int p7;
            p7 = childRepresentative(root, 0);
            {
              int index2;
              for( index2 = 0; index2 < model.stateCount(); index2 += 1 ) {
                int n4;
                n4 = model.stateAt(index2);
                {
                  int successor;
                  for( successor = (model.successorCount(n4) - 1); successor >= 0; successor -= 1 ) {
                    if( isSatisfied(model.indexOf(model.successorAt(n4, successor)), p7) ) {
                      addState(index2, root);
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
            int p8;
            p8 = childRepresentative(root, 0);
            boolean added2;
            added2 = true;
            while( added2 ) {
              added2 = false;
              {
                int stateIndex1;
                for( stateIndex1 = 0; stateIndex1 < model.stateCount(); stateIndex1 += 1 ) {
                  int i3;
                  i3 = model.stateAt(stateIndex1);
                  if( !isSatisfied(stateIndex1, root) ) {
                    if( isSatisfied(stateIndex1, p8) ) {
                      added2 = true;
                      addState(stateIndex1, root);
                    } else {
                      boolean failed;
                      failed = false;
                      {
                        int index4;
                        for( index4 = (model.successorCount(i3) - 1); ; index4 -= 1 ) {
                          if( !(index4 >= 0) ) break;
                          if( !isSatisfied(model.indexOf(model.successorAt(i3, index4)), root) ) {
                            failed = true;
                            break;
                          }
                        }
                      }
                      if( !failed ) {
                        added2 = true;
                        addState(stateIndex1, root);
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
            int p9;
            p9 = childRepresentative(root, 0);
            int q6;
            q6 = childRepresentative(root, 1);
            boolean added3;
            added3 = true;
            while( added3 ) {
              added3 = false;
              {
                int stateIndex2;
                for( stateIndex2 = 0; stateIndex2 < model.stateCount(); stateIndex2 += 1 ) {
                  int state;
                  state = model.stateAt(stateIndex2);
                  if( !isSatisfied(stateIndex2, root) ) {
                    if( isSatisfied(stateIndex2, q6) ) {
                      added3 = true;
                      addState(stateIndex2, root);
                    } else {
                      if( isSatisfied(stateIndex2, p9) ) {
                        {
                          int index5;
                          for( index5 = (model.successorCount(state) - 1); index5 >= 0; index5 -= 1 ) {
                            if( isSatisfied(model.indexOf(model.successorAt(state, index5)), root) ) {
                              added3 = true;
                              addState(stateIndex2, root);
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
    int i2;
    i2 = nodeIndex;
    if( i2 < 0 ) {
      i2 = tree.rootIndex;
    }
    if( i2 < 0 ) {
      return;
    }
    {
      for( int i = 0; ; i += 1 ) {
        if( !(i < subformulas.size) ) break;
        if( (subformulas.getInt(i) == i2) ) {
          return;
        }
      }
    }
    {
      int c;
      c = tree.getChildCount(i2);
      {
        int i;
        for( i = 0; i < c; i += 1 ) {
          markRepresentative(tree.getChild(i2, i));
        }
      }
    }
    int representative = i2;
    {
      int i;
      for( i = 0; i < subformulas.size; i += 1 ) {
        if( tree.sameSubformula(i2, subformulas.getInt(i)) ) {
          representative = subformulas.getInt(i);
          break;
        }
      }
    }
    representatives.setInt(i2, representative);
    if( (representative == i2) ) {
      subformulas.addInt(i2);
    }
  }

  private void processRoot() {
    markRepresentative(-1);
  }

  private void addState(final int stateIndex, final int node) {
    markSatisfied(stateIndex, node);
    if( trace ) {
      Streams.stdout.println(new StringBuffer().append("  +").append(base.TextUtil.formatAligned(model.stateAt(stateIndex), 2)).append(": ").append(tree.toStringAt(node)).toString());
    }
  }

  private void markSatisfied(final int state, final int formula) {
    BitSet e;
    e = satSet(state);
    e.set(formula);
  }

  private boolean isSatisfied(final int state, final int formula) {
    BitSet e;
    e = satSet(state);
    return e.get(formula);
  }

  private int childRepresentative(int node, int index) {
    int ch;
    ch = tree.getChild(node, index);
    return representatives.getInt(ch);
  }

  private BitSet satSet(final int state) {
    return (BitSet)stateSets.get(state);
  }

  private CtlFormula tree;
  private DynamicArray representatives = new DynamicArray();
  private BitSet reported = new BitSet();
  private DynamicArray stateSets = new DynamicArray();
  private boolean trace;
  private KripkeModel model;
  private DynamicArray subformulas = new DynamicArray();
  private FormulaContext context;

}
