package mcheck;

import base.DynamicArray;
import base.Tokenizer;
import base.Forest;
import base.Token;

/**
 * A temporal logic formula (CTL or LTL), stored as a tree of nodes.
 */
final class CtlFormula {

  /**
   * Pairs of precedence and token code. A higher precedence needs fewer
   * parentheses when the formula is printed.
   */
  private static int[] precedence = {
      10, 262,
      50, 263,
      20, 264,
      20, 265,
      80, 266,
       0, 267,
      80, 268,
      80, 269,
       0, 270,
       0, 271,
       0, 272,
      30, 273,
      30, 274,
      30, 275,
      80, 276,
      80, 277,
      50, 278,
      50, 279,
      50, 280,
      50, 281,
      50, 282,
      50, 283,
      50, 284,
      50, 285,
      50, 286};
      
  /**
   * The strings corresponding to the modes.
   */
  private static String[] logicNames = {"C/L ", "LTL ", "CTL ", "CTL*"};

  /**
   * Tokens that tell to which logic a formula belongs. Tokens of the first
   * group make a formula LTL, tokens after the -1 make it CTL.
   */
  private static int[] modeTokens = {
      273,
      274,
      275,
      278,
      279,
      280,
      -1, // New group
      268,
      269,
      281,
      282,
      283,
      284,
      285,
      286,
      -2}; // End marker

  /**
  * The mapping between symbol and token.
  */
  private static char[] symbolMap = {
    // Symbol     Token
      '>',    262,
      '!',    263,
      '&',    264,
      '|',    265,

      'V',    266,
      'C',    268,
      'D',    269,
      'U',    273,
      'R',    274,
      'W',    275,
      'T',    276,
      'B',    277,

      'X',    278,
      'F',    279,
      'G',    280,

      'E',    281,
      'H',    282,
      'I',    283,

      'J',    284,
      'K',    285,
      'L',    286};

  /**
   * Rules for the reduction of formula.
   */
  private static String[] reduceRules = {
    // m for match
    "m! c0 m!",           
    "c0 c0",

    "m>",                 
    "r1 u ! d u r0 u & d d u ! d",

    "m|",
    "r1 u ! d u r0 u ! d u & d d u ! d",

    "mC",                 
    "r1 u I d u r1 u ! d u r0 u ! d u & d d u r1 u ! d u D d d u ! d u & d d",

    "mT",
    "B u ! d",

    "mE",                 
    "r0 u ! d u B u ! d u D d d u ! d",

    "mH",                 
    "r0 u ! d u I d u ! d",

    "mJ",
    "r0 u B u ! d u D d d",

    "mK",
    "r0 u ! d u L d u ! d"};
    
  /**
   * Rules for the expansion of formula.
   */
  private static String[] expandRules = {
    "m! c0 m!",           
    "c0 c0",
    "m>",                 
    "r1 u r0 u ! d u | d d",

    "mW",                 
    "r1 u r0 u | d d u r1 u R d d",

    "mF",
    "r0 u T u U d d",

    "mG",                 
    "r0 u B u R d d",                 

    "m! r0 m&",
    "r0 c1 u ! d u r0 c0 u ! d u | d d",
    "m! r0 m|",                 
    "r0 c1 u ! d u r0 c0 u ! d u & d d",
    "m! r0 mU",                 
    "r0 c1 u ! d u r0 c0 u ! d u R d d",
    "m! r0 mR",                 
    "r0 c1 u ! d u r0 c0 u ! d u U d d",
    "m! r0 mX",
    "r0 c0 u ! d u X d"};             


  /**
   * The index of this syntax tree.
   */
  public int rootIndex;

  /**
   * The set of modes this formula belongs to.
   */
  private int mode;
  
  /**
   * The context this formula lives in, holds the nodes. 
   */
  private FormulaContext context;

  /**
   * Returns true if this formula is in CTL or uses no temporal operators.
   */
  public final boolean allowsCtl() {
    return (mode == 2 || mode == 0);
  }

  /**
   * Returns true if this formula is in LTL or uses no temporal operators.
   */
  public final boolean allowsLtl() {
    return (mode == 1 || mode == 0);
  }

  public final CtlFormula negate() {
    return negateNode(rootIndex);
  }

  /**
   * Adjusts this mode of the formula.
   */
  private void updateMode() {
    computeMode(-1);
  }

  /**
   * Attaches the root of another formula as a child of this root, or
   * takes it as root if this formula is still empty.
   */
  private void replaceFrom(CtlFormula g) {
    applyChange(g, -1, -1, -1, false);
  }

  /**
   * Returns the label table of this object.
   */
  private DynamicArray getLabelTable() {
    return context.nodes;
  }

  /**
   * Constructs a default formula.
   */
  private CtlFormula(FormulaContext context) {
    this(context, 0, -1);
  }

  /**
   * Constructs a new formula given the specified parameters.
   */
  private CtlFormula(FormulaContext context, int mode, int rootIndex) {
    this.context = context;
    this.mode = mode;
    this.rootIndex = rootIndex;
  }

  /**
   * Copy constructor; shares the tree of the original.
   */
  private CtlFormula(CtlFormula orig) {
    this(orig.context, orig.mode, orig.rootIndex);
  }

  /**
   * Generates a copy of this formula.
   */
  private CtlFormula copy() {
    CtlFormula g = new CtlFormula(this);
    // copySubtree makes a new node on every path to a shared node, so a DAG from
    // minimizeEquivalence is copied back into a plain tree. The Token objects themselves are
    // reused.
    g.rootIndex = copySubtree(rootIndex);
    return g;
  }

  /**
   * Generates a copy of the subformula of the parse tree
   * rooted at the node specified by <code>formulaIndex</code>.
   */
  private int copySubtree(int formulaIndex) {
    int i = getGraph().addNode();
    Token token = getToken(formulaIndex);
    getLabelTable().set(i, token);

    for (int k = 0; k < getChildCount(formulaIndex); k++) {
      int vs = copySubtree(getChild(formulaIndex, k));
      getGraph().connect(i, vs);
    }
    return i;
  }
  /**
   * Returns the set of formula.
   */
  private Forest getGraph() {
    return context.exprTree;
  }

  /**
   * Apply a changeset, which is an edge labelling.
   */
  private CtlFormula applyChange
    (CtlFormula g, int newNode, int node, int child, boolean replace) {
    if (g != null) {
      // Negative arguments mean defaults: this formula's root and g's root. An empty g leaves this
      // unchanged, and an empty this adopts g's root instead of linking.
      if (node < 0) node = rootIndex;
      if (newNode < 0) newNode = g.rootIndex;
      if (newNode < 0) return this;

      if (node < 0) rootIndex = newNode;
      else getGraph().link(node, newNode, child, replace);
    }
    return this;
  }

  /**
   * Converts the specified token to a string.
   */
  private static String operatorSymbol(Token token) {
    int tokens[] =
       {262, 263, 264, 265,
        268, 269, 273, 274, 275, 276, 277,
        278, 279, 280,
        281, 282, 283, 284, 285, 286};
    String signs[] =
       {"->", "!",  "&",  "|",
        "AU", "EU", "U",  "R",  "W",  "T",  "B",
        "X",  "F",  "G",  
        "AG ","EG ","AF ","EF ","AX ","EX "};

    int kind = token.type;
    // Identifiers print their own text; token codes with no entry print as an empty string.
    if (kind == 266) return token.text;

    String symbol = "";
    for (int i = 0; i < tokens.length; i++) {
       if (kind == tokens[i]) return signs[i];
    }

    return symbol;
  }

  /**
   * Returns the token stored in the specified node.
   */
  public final Token getToken(int formulaIndex) {
    return (Token) context.nodes.get(formulaIndex);
  }

  /**
   * Appends the textual representation of the specified formula to
   * a string buffer. The precedence of the parent node is used to
   * eliminate redundant parenthesis.
   */
  private String appendFormula(int formulaIndex, int parentPrecedence, StringBuffer sb) {
    int sym = context.typeAt(formulaIndex);

    boolean useParen = false;
    int prec = 0;
    // Tokens missing from the table keep precedence 0 and are therefore parenthesized under any
    // operator above 0.
    for (int i = 0; i < precedence.length; i += 2) {
       if (sym == precedence[i+1]) {
          prec = precedence[i+0];
          break;
       }
    }

    // Check if paren should be used
    
    if (prec < parentPrecedence) useParen = true;
    // Equal precedence with more than one child gets parentheses: & and | both have precedence 20,
    // so a & (b | c) keeps them.
    if (prec == parentPrecedence &&
        getChildCount(formulaIndex) > 1) useParen = true;

    // U, R and W (precedence 30) are always parenthesized under each other. A[...] and E[...] pass
    // 30 to their operands, so any nested until inside the brackets is parenthesized too.
    if (prec == 30 && parentPrecedence == 30) useParen = true;

    if (context.verbose) useParen = true; 

    // Append the token

    int myPrecedence = prec;
    if (useParen) sb.append("(");

    switch(sym) {
      case 262: case 264: case 265: 
      case 273: case 274: case 275: 
          appendFormula(getChild(formulaIndex, 0), myPrecedence, sb);
          sb.append(' ');
          sb.append(operatorSymbol(getToken(formulaIndex)));
          sb.append(' ');
          appendFormula(getChild(formulaIndex, 1), myPrecedence, sb);
          break;

      case 268:
          sb.append("A[");
          appendFormula(getChild(formulaIndex, 0), 30, sb);
          sb.append(" U ");
          appendFormula(getChild(formulaIndex, 1), 30, sb);
          sb.append("]");
          break;
      case 269: 
          sb.append("E[");
          appendFormula(getChild(formulaIndex, 0), 30, sb);
          sb.append(" U ");
          appendFormula(getChild(formulaIndex, 1), 30, sb);
          sb.append("]");
          break;
      case 278: case 279: case 280:
          sb.append(operatorSymbol(getToken(formulaIndex)));
          sb.append(' ');
          appendFormula(getChild(formulaIndex, 0), myPrecedence, sb);
          break;
      default:
          // The quantified operator symbols end in a space ("AG " and so on), which separates them
          // from the operand because this branch adds none.
          sb.append(operatorSymbol(getToken(formulaIndex)));
          for (int i = 0; i < getChildCount(formulaIndex); i++) {
             appendFormula(getChild(formulaIndex, i), prec, sb);
          }
    }
    if (useParen) sb.append(")");

    return sb.toString();
  }

  public final String toString() {
    return format(true);
  }

  private String format(boolean header) {
    return formatAt(rootIndex, header, -1);
  }

  public final String toStringAt(int formulaIndex) {
    return formatAt(formulaIndex, false, -1);
  }

  private String formatAt(int formulaIndex, boolean header, int parentPrecedence) {
    StringBuffer sb = new StringBuffer();
    if (header) sb.append(logicNames[mode] + ": ");
    // A negative index means the root. A parentPrecedence of -1 keeps the outermost formula free
    // of parentheses unless verbose is set.
    if (formulaIndex < 0) formulaIndex = rootIndex;
    appendFormula(formulaIndex, parentPrecedence, sb);
    if (header) sb.append("\n");
    return sb.toString();
  }

  private int createNode(Token token)  {
    return createNodeAt(token, -1, -1);
  }

  private int createNodeAt(Token token, int formulaIndex, int child) {
    if (formulaIndex < 0) formulaIndex = rootIndex;
    int i = 0;
    // The first node created becomes the root; later ones are linked under formulaIndex at
    // position child.
    if (formulaIndex < 0) {
      i = getGraph().addNode();
      rootIndex = i;
    }
    else {
      i = getGraph().addNode();
      getGraph().link(formulaIndex, i, child, false);
    }
    
    getLabelTable().set(i, token);
    return i;
  }

  /**
   * Constructs a formula from a specified tokenizer.
   */
  public CtlFormula(FormulaContext context, Tokenizer tokens) {
    this(context, 0, -1);
    CtlFormula g = parseFormula(context, tokens);

    // Merge structurally equal subtrees
    g.minimizeEquivalence();
    // Mode is computed after merging. The parse builds separate CtlFormula objects in the same
    // context, so only mode and root are taken over.
    g.updateMode();

    mode = g.mode;
    rootIndex = g.rootIndex;
  }
  
  /**
   * Constructs a formula from the tokens in the specified scanner.
   */
  private static CtlFormula parseFormula(FormulaContext ctx, Tokenizer tokens) {
    ctx.logMessage("fa:");

    CtlFormula g = parseOuterLevel(ctx, tokens);

    CtlFormula result = g;

    // Handle implication 
    if (tokens.peek().hasType(262)) {
      Token token = tokens.nextToken();

      CtlFormula g2 = new CtlFormula(ctx);
      g2.createNode(token);
      // The left operand is attached before the right one, giving the child 0 and child 1 that
      // appendFormula expects. The recursion makes -> right-associative, so a -> b -> c means a ->
      // (b -> c).
      g2.replaceFrom(g);
      g2.replaceFrom(parseFormula(ctx, tokens));
      result = g2;
    }
    ctx.logTree(result);
    ctx.leave();
    return result;
  }

  /*
   * Formula grammar:
   *
   * fa  ::= fb [ -> fa ]
   * fb  ::= fc fb'
   * fb' ::= (& | |) fc fb' | EMPTY
   * fc  ::= fd [ (U | R | W) fc ]
   * fd  ::= (! | X | F | G | AG | EG | AF | EF | AX | EX) fd | fe
   * fe  ::= identifier | T | B | A[ fd U fc ] | E[ fd U fc ] | ( fa )
   */

  private static CtlFormula parseOuterLevel(FormulaContext ctx, Tokenizer tokens) {
    ctx.logMessage("fb:");    
    CtlFormula g = parseRest(ctx, tokens, parseTemporalLevel(ctx, tokens));
    ctx.leave();
    return g;
  }

  /**
   * Parses the rest of a conjunction or disjunction.
   */
  private static CtlFormula parseRest
    (FormulaContext ctx, Tokenizer tokens, CtlFormula g1) {
    ctx.logMessage("fb':");

    CtlFormula g2 = g1;
    Token token = tokens.peek();
    if (token.hasType(264) ||
        token.hasType(265)) {
      tokens.nextToken();

      g2 = new CtlFormula(ctx);
      g2.createNode(token);
      g2.replaceFrom(g1);
      // & and | share one level and nest to the right: a & b | c is parsed as a & (b | c).
      g2.replaceFrom(parseRest(ctx, tokens, parseTemporalLevel(ctx, tokens)));
    }

    ctx.leave();
    return g2;    
  }

  private static CtlFormula parseTemporalLevel(FormulaContext ctx, Tokenizer tokens) {
    ctx.logMessage("fc:");

    CtlFormula g1 = parseUnaryLevel(ctx, tokens);
    CtlFormula g2 = null;
    Token token = tokens.peek();
    if (token.hasType(273) ||
        token.hasType(274) ||
        token.hasType(275)) {
      tokens.nextToken();

      g2 = new CtlFormula(ctx);
      g2.createNode(token);
      g2.replaceFrom(g1);
      g2.replaceFrom(parseTemporalLevel(ctx, tokens));
    }
    else g2 = g1;

    ctx.leave();
    return g2;
  }

  /**
   * A level of the grammar handles "not" and unary operators.
   */
  private static CtlFormula parseUnaryLevel(FormulaContext ctx, Tokenizer tokens) {
    ctx.logMessage("fd:");
    CtlFormula g = null;
    Token token = tokens.peek();
    // Codes 278 to 286 are X, F, G and the six quantified operators, so this range check relies on
    // them staying contiguous.
    if (token.hasType(263) ||
        token.type >= 278 && token.type <= 286) {
      tokens.nextToken();
      g = new CtlFormula(ctx);
      g.createNode(token);
      g.replaceFrom( parseUnaryLevel(ctx, tokens) );
    }
    else {
      g = parseAtom(ctx, tokens);
    }

    ctx.leave();
    return g;
  }

  /**
   * Atoms, quantifiers.
   */
  private static CtlFormula parseAtom(FormulaContext ctx, Tokenizer tokens) {
    ctx.logMessage("fe:");
    CtlFormula g = null;
    Token token = tokens.peek();

    switch(token.type) {

      case 268: case 269:
        tokens.nextToken();
        // The text of the tokenizer's own token is overwritten here with "AU" or "EU".
        token.text = token.hasType(268) ? "AU" : "EU";
        g = new CtlFormula(ctx);
        g.createNode(token);
        g.replaceFrom(parseUnaryLevel(ctx, tokens));
        tokens.expect(273);
        g.replaceFrom(parseTemporalLevel(ctx, tokens));
        // Token 270 must close the bracket, just as 272 closes a parenthesis below.
        tokens.expect(270);
        break;
       
      case 266:
      case 276:
      case 277:
        tokens.nextToken();
        g = new CtlFormula(ctx);
        g.createNode(token);
        break;

      case 271:
        tokens.nextToken();
        g = parseFormula(ctx, tokens);
        tokens.expect(272);
        break;

      default:
        token.fail("Unrecognized token in formula");
        break;
    }
    ctx.leave();
    return g;
  }

  /**
   * Computes the mode for a subtree.
   */
  private void computeMode(int formulaIndex) {
    int len, i, k, sym;
    int minLevel = 1;

    // A negative index starts a fresh computation from the root. Recursive calls only OR bits into
    // the existing mode.
    if (formulaIndex < 0) {
      mode = 0;
      formulaIndex = rootIndex;
    }
    if (formulaIndex < 0) return;

    sym = context.typeAt(formulaIndex);
    i = 0;
    k = minLevel;
    // Tokens before the -1 marker set bit 1 (LTL) and tokens after it set bit 2 (CTL). A formula
    // holding both X and EU therefore ends with mode 3, which indexes "CTL*" in logicNames. Mode 0
    // means no temporal token was seen.
    while (modeTokens[i] != -2) {
      if (modeTokens[i] == -1) {
        k = minLevel + 1; // new group
      }
      else if (modeTokens[i] == sym) {
        mode = mode | k;
        break;
      }
      i++;
    }

    // Do children
    
    len = getChildCount(formulaIndex);
    for (i = 0; i < len; i++) {
      computeMode(getChild(formulaIndex, i));
    }
    return;
  }


  /**
   * Returns the index of the specified child at a given node.
   */
  public final int getChild(int index, int child) {
    return getGraph().childAt(index, child);
  }

  /**
   * Returns the number of children of a given node.
   */
  public final int getChildCount(int index) {
    return getGraph().childCount(index);
  }

  /**
   * Sets the token of the specified graph node.
   */
  private void setToken(int k, char sym) {
    int sym1  = symbolToToken(sym);
    Token token = new Token(sym1);
    getLabelTable().set(k, token);
  }

  /**
   * Returns the symbol of the specified graph vertex.
   */
  private char getSymbol(int k) {
    Token token = getToken(k);
    char sym1 = '?';
    for (int i = 0; i < symbolMap.length; i += 2) {
      if (symbolMap[i+1] == token.type) {
        sym1 = symbolMap[i+0];
        break;
      }
    }
    return sym1;
  }

  /**
   * Returns the token corresponding to the given symbol or -1 
   * if the specified symbol is unknown.
   */
  private static int symbolToToken(char sym) {
    int sym1 = -1;
    for (int i = 0; i < symbolMap.length; i += 2) {
      if (symbolMap[i+0] == sym) {
        sym1 = symbolMap[i+1];
        break;
      }
    }
    return sym1; 
  }

  public final boolean sameSubformula(int formulaIndex1, int formulaIndex2) {
    Token x, y;
    Forest g = getGraph();

    x = getToken(formulaIndex1);
    y = getToken(formulaIndex2);

    // Identifiers (266) must also agree in text; every other token is compared by type alone
    // before its children.
    if (x.type == y.type && 
        (!x.hasType(266) || x.text.equals(y.text))) {

      for (int i = 0; i < g.childCount(formulaIndex1); i++) {
        if (!sameSubformula(g.childAt(formulaIndex1, i),
                            g.childAt(formulaIndex2, i)))
           return false;
      }

      return true;
    }
    return false;
  }

/**
 * Simplifies the formula.
 */
public final void simplify() {
  boolean hasChanged; 

  do {
     hasChanged = false;

     String[] rulesToApply = null;

     // Formulas in LTL or with no temporal operators are expanded, and CTL-only formulas are
     // reduced. A CTL* formula (mode 3) gets no rules, so the loop ends after one pass.
     if (allowsLtl()) rulesToApply = expandRules;
     else if (allowsCtl()) rulesToApply = reduceRules;

     hasChanged = (rulesToApply != null) ? 
        applyRules(rootIndex, rulesToApply) : false;
  } 
  while (hasChanged);

  // Rewriting can produce duplicate subtrees, so they are merged only once the rules stop firing.
  minimizeEquivalence();
}

/**
* Generates a negation of the subformula stored in <code>f1Index</code>. 
*/
private CtlFormula negateNode(int f1Index){
  // The negation keeps this formula's mode. The operand is not copied: the new "!" root's child is
  // the node at f1Index itself, shared with this formula.
  CtlFormula g = new CtlFormula(context, mode, -1);

  // Generate "!" node 

  int f2Index = getGraph().addNode();
  getLabelTable().set(f2Index, new Token(263));
  g.rootIndex = f2Index;

  // Generate child

  getGraph().connect(f2Index, f1Index);
  return g;
}

/**
* Traverses the parse tree and links structurally equal subtrees
* to a single representative.
*/
private void minimizeEquivalence() {
  // Quadratic in the number of reachable nodes: each node is compared with every earlier node that
  // is still its own representative, and the first structurally equal one wins.
  Forest g = getGraph();
  int i, k, node;

  // Find representative for each vertex

  DynamicArray map       = new DynamicArray();
  DynamicArray vertexSet = g.reachableFrom(rootIndex);
  for (i = 0; i < vertexSet.size; i++) {
    node = vertexSet.getInt(i);
    int match  = node;
    for (k = 0; k < i; k++) {
      int c = vertexSet.getInt(k);
      if (map.getInt(c) == c &&
          sameSubformula(node, c)) {
        match = c;
        break;
      }
    }
    map.setInt(node, match);
  }
  
  // Re-link nodes to their representative

  for (i = 0; i < vertexSet.size; i++) {
    // Only representatives get their children relinked. Afterwards equal subtrees are one shared
    // node, so the tree becomes a DAG and a later link on a shared node affects every parent.
    int v1 = vertexSet.getInt(i);
    if (map.getInt(v1) == v1) {
      for (k = 0; k < g.childCount(v1); k++) {
         int v2 = g.childAt(v1, k);
         g.link(v1, map.getInt(v2), k, true);
      }
    }
  }
}

public final CtlFormula simplifiedCopy() {
  CtlFormula g = copy();
  g.simplify();
  return g;
}

/**
 * Returns the code associated with the token found at the specified
 * index.
 */
public final int getCode(int index) {
  return context.typeAt(index);
}

/**
 * Applies the specified rules once to the subtree at the given node,
 * children first.
 */
private boolean applyRules(int formulaIndex, String[] rule) {
  int i,k;
  boolean hasChanged = false;

  // Children are rewritten first and each rewritten child is linked back into the same slot, so a
  // parent's rules see already rewritten operands.
  int count = getChildCount(formulaIndex);
  for (k= 0; k < count; k++) {
     int child = getChild(formulaIndex, k);
     CtlFormula g = new CtlFormula(context, mode, child);

     if (g.applyRules(g.rootIndex, rule)) {
        hasChanged = true;
        getGraph().link(formulaIndex, g.rootIndex, k, true);
     }
  }

  // Rule arrays are read in pairs: an even entry is the match pattern, and the entry after it
  // builds the replacement.
  for (i = 0; i < rule.length; i += 2) {
     int match;

     match = applyRule(formulaIndex, rule[i+0]);
     if (match >= 0) {
        rootIndex = applyRule(formulaIndex, rule[i+1]);
        hasChanged = true;
     }
  }
  return hasChanged;
}

/**
 * Applies a parameterized rewrite rule to a subgraph rooted at
 * the specified node. Returns the current node after the rule,
 * or -1 if a match step failed.
 *
 * Rule steps: c&lt;n&gt; goes to child n of the current node, r&lt;n&gt; to
 * child n of the start node, m&lt;s&gt; matches the current symbol, u
 * pushes the current node and starts a new one, d pops a node and
 * attaches it to the current node, any other symbol creates a node.
 */
private int applyRule(int formulaIndex, String rule) {
  // Worked example: on x -> y the rule "r1 u ! d u r0 u & d d u ! d" pushes y and builds !y, then
  // pushes that and x. It builds &, pops x and then !y onto it, and finally wraps the result in !,
  // giving !(x & !y).
  char sym;
  int i;
  boolean matched = true;
  int branch = formulaIndex;
  int v1;
  DynamicArray stack = new DynamicArray();
  for (i = 0; matched && i < rule.length();) {
     sym = rule.charAt(i); i++;

     switch(sym) {
       case ' ':  
          break;
       case 'c':  
          sym = rule.charAt(i); i++;
          // Child indexes are single digits, so rules can only reach children 0 to 9.
          branch = getChild(branch, sym - '0');
          break;
       case 'u':  
          stack.push(branch);
          branch = getGraph().addNode();
          break;
       case 'r':  
          sym = rule.charAt(i); i++;
          // 'r' always counts from the node the rule started at, not from the current node.
          branch = getChild(formulaIndex, sym - '0');
          break;
       case 'm':  
          sym = rule.charAt(i); i++;
          char found = getSymbol(branch);
          // getSymbol returns '?' for tokens absent from symbolMap, so such nodes never match.
          if (found != sym) matched = false;
          break;
       case 'd':  
          v1 = stack.popInt();
          getGraph().connect(branch, v1);
          break;
       default:   
          branch = getGraph().addNode();
          // Every letter in a rule that is not a step must appear in symbolMap, or the node gets
          // token code -1.
          setToken( branch, sym);
    }
  }

  // After a successful build, branch is the root of the new subtree, which the caller installs in
  // place of the matched node.
  return matched ? branch : -1;
}

}
