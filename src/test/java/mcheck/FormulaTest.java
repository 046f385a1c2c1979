/*
 * Reads formulas with the same ctl.dfa table that Mcheck loads, and checks the token types it
 * yields, the printed form of formulas in each mode, negation, the decoding of quoted text and the
 * text form of a Forest. tokenize opens a Tokenizer over a string, and print parses one formula in
 * a fresh context.
 */
package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.DfaTokenizer;
import base.Forest;
import base.Token;
import base.Tokenizer;

import java.io.StringReader;

import org.junit.Test;

/** The token table and the formulas read with it */
public class FormulaTest {

  static Tokenizer tokenize(String text) {
    Tokenizer tokens = new Tokenizer(
        new DfaTokenizer(Mcheck.class.getResourceAsStream("ctl.dfa")), 267);
    tokens.open(new StringReader(text), "test");
    return tokens;
  }

  static String print(String formula, boolean verbose) {
    FormulaContext context = new FormulaContext();
    context.verbose = verbose;
    return new CtlFormula(context, tokenize(formula)).toString();
  }

  @Test
  public void tableTellsKeywordsFromIdentifiers() {
    Tokenizer tokens = tokenize(
        "AG AGx A[ A E[x] EF_ x1 12 -> ! & | ( ) U R W T B X F G\n EG AF EX AX Tx ; >");
    // Types match the tokens in order: AG, A[ and E[ are keywords only when they stand alone, so
    // AGx and EF_ come back as identifiers (266) and 12 as a number (256), while ; and > come back
    // as their own characters.
    int[] types = {281, 266, 268, 266, 269, 266, 270, 266, 266, 256, 262, 263,
        264, 265, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 282, 283,
        286, 285, 266, ';', '>'};
    String[] texts = {"AG", "AGx", "A[", "A", "E[", "x", "]", "EF_", "x1", "12"};
    for (int i = 0; i < types.length; i++) {
      Token t = tokens.nextToken();
      assertEquals("token " + i, types[i], t.type);
      if (i < texts.length)
        assertEquals(texts[i], t.text);
    }
    // Nothing is left after the >.
    assertTrue(tokens.atEof());
  }

  @Test
  public void modeAndPrinting() {
    // The tag gives the logic: CTL, LTL, C/L for a formula that is both (here p -> q -> r, with no
    // temporal operator), and CTL* for a mixed one.
    assertEquals("CTL : AG (p -> EF q)\n", print("AG(p->EF q)", false));
    assertEquals("CTL : !(p & q) | A[p U q]\n", print("!(p&q) | A[p U q]", false));
    assertEquals("LTL : p U (q U r)\n", print("p U q U r", false));
    assertEquals("LTL : (p | q) W X r\n", print("(p | q) W X r", false));
    assertEquals("C/L : p -> (q -> r)\n", print("p -> q -> r", false));
    assertEquals("CTL*: AG F p\n", print("AG F p", false));
    // Verbose printing puts every subformula in brackets.
    assertEquals("LTL : ((p) U (!(q)))\n", print("p U !q", true));
  }

  @Test
  public void negationKeepsTheLogic() {
    CtlFormula f = new CtlFormula(new FormulaContext(), tokenize("AG p"));
    // The negated formula keeps its CTL tag and is printed with a leading !.
    assertEquals("CTL : !AG p\n", f.negate().toString());
  }

  @Test
  public void quotedEscapesDecode() {
    // The surrounding quotes are dropped and the escaped backslash and quote are decoded.
    assertEquals("a\\b\"", Tokenizer.quote("\"a\\\\b\\\"\"", true, '"'));
  }

  @Test
  public void forestListsEachTree() {
    Forest forest = new Forest();
    int root = forest.addNode();
    forest.connect(root, forest.addNode());
    // There is one block for the root with its child indented four spaces, then a block for the
    // child itself; each node prints null because neither holds an object.
    assertEquals("Forest\nnull\n    null\n\nnull\n\n", forest.toString());
  }
}
