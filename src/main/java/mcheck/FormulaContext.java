/*
 * Holds the shared state for formulas: a Forest of expression nodes, the Token for each expression
 * index in nodes, and a StringPool interning variable names. signedIndex encodes a possibly
 * negated leaf as one signed integer. The logging methods do nothing while no progress writer is
 * set.
 */
package mcheck;

import base.DynamicArray;
import base.Forest;
import base.IndentWriter;
import base.Token;

import java.io.PrintWriter;

final class FormulaContext {
    
  //------------------------------
  // Public Instance Methods
  //------------------------------

  public FormulaContext() {
    exprTree = new Forest();
    nodes = new DynamicArray();
    stringPool = new StringPool();
  }

  public final void logMessage(String s) {
    // Each message indents further, so every call must be paired with leave().
    if( progress != null ) {
      writer.println(s);
      progress.indentMore();
    }
  }

  public final void logTree(CtlFormula tree) {
    if( progress != null ) {
      writer.println(tree.toString());
    }
  }

  public final void leave() {
    if( progress != null ) {
      progress.indentLess();
    }
  }

  public final int signedIndex(int exprIndex) {
    int sign;
    {
      Token t;
      // token type 263 negates its single operand
      if( !(t = tokenAt(exprIndex)).hasType(263) ) {
        sign = 1;
      }
      else {
        sign = -1;
        exprIndex = exprTree.childAt(exprIndex, 0);
      }
    }
    int result = 0;
    {
      Token last;
      // Type 277 gives -1, type 276 gives 1, a variable gives 2 plus its pool index, and any other
      // type gives 0. A variable interned at 3 gives 5, or -5 when negated. The offset of 2 keeps
      // variables clear of 0 and ±1.
      switch((last = tokenAt(exprIndex)).type) {
        case 277:
          result = -1;
          break;
        case 266:
          result = 2 + stringPool.intern(last.text, true);
          break;
        case 276:
          result = 1;
          break;
      }
    }
    if( sign < 0 ) {
      result = -result;
    }
    return result;
  }

  //------------------------------
  // Private Instance Methods
  //------------------------------
  
  private Token tokenAt(int exprIndex) {
    return (Token)nodes.get(exprIndex);
  }

  public final void reset() {
    // Clearing the pool makes variable indices restart at 0, so earlier signed indices no longer
    // match.
    stringPool.clear();
    exprTree.reset();
    nodes.clear();
  }

  public final int typeAt(int exprIndex) {
    return tokenAt(exprIndex).type;
  }

  //------------------------------
  // Members
  //------------------------------
    
  public boolean verbose;
  public Forest exprTree;
  public DynamicArray nodes;
  public StringPool stringPool;
  private PrintWriter writer;
  private IndentWriter progress;
}
