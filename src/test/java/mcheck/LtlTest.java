package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** LTL formulas checked by mcheck through the tableaux */
public class LtlTest {

  /**
   * State 1 is the only initial state. Only state 3 has r, and 3 loops on itself forever.
   */
  static final String LTL_MODEL =
      ">1 q -> 2 3;\n"
      + "2 p -> 2 4;\n"
      + "3 p r -> 3;\n"
      + "4 p q -> 2;\n";

  static final String[] HOLD = {"X p", "F p", "G (p | q)", "q U p",
      "p R (p | q)", "q W p", "q -> X p", "G F p", "F G p", "q & !p"};

  static final String[] FAIL = {"X r", "F r", "G p", "r U p", "r R p",
      "q W r", "q -> X q", "G F q", "F G r", "p"};

  /** Runs mcheck on the formulas and returns the verdict line of each */
  static String[] verdicts(String[] formulas) throws IOException {
    StringBuffer input = new StringBuffer(LTL_MODEL);
    for (int i = 0; i < formulas.length; i++)
      input.append(formulas[i]).append(";\n");
    String[] lines = McheckTest.mcheck(input.toString(), null).split("\n");
    // Each formula prints two lines, its header and then its verdict.
    assertEquals(2 * formulas.length, lines.length);
    String[] verdicts = new String[formulas.length];
    for (int i = 0; i < formulas.length; i++) {
      assertTrue(lines[2 * i], lines[2 * i].endsWith(": " + formulas[i]));
      verdicts[i] = lines[2 * i + 1];
    }
    return verdicts;
  }

  /**
   * Returns the states of a counterexample, checked to be a path of the
   * model from its initial state that ends in a loop.
   */
  static String[] path(String verdict) {
    // A counterexample must start at initial state 1.
    assertTrue(verdict, verdict.startsWith("Fails: 1 "));
    String[] states = verdict.substring("Fails: ".length()).split(" ");
    // Spaces around each edge keep "1>2" from matching inside a longer id.
    String edges = " 1>2 1>3 2>2 2>4 3>3 4>2 ";
    for (int i = 1; i < states.length; i++)
      assertTrue(verdict, edges.contains(" " + states[i - 1] + ">" + states[i] + " "));
    // The path must end in a loop, so its last state appears earlier.
    assertTrue(verdict, loopStart(states) >= 0);
    return states;
  }

  /** Index of the last earlier visit of the path's last state */
  static int loopStart(String[] states) {
    // For 1 2 4 2 this gives 1.
    String last = states[states.length - 1];
    for (int i = states.length - 2; i >= 0; i--)
      if (states[i].equals(last))
        return i;
    return -1;
  }

  @Test
  public void formulasThatHold() throws IOException {
    String[] verdicts = verdicts(HOLD);
    for (int i = 0; i < HOLD.length; i++)
      assertEquals(HOLD[i], "Holds", verdicts[i]);
  }

  @Test
  public void formulasThatFailGiveAPathThatViolatesThem() throws IOException {
    String[] verdicts = verdicts(FAIL);
    for (int i = 0; i < FAIL.length; i++)
      path(verdicts[i]);
    // X r: the second state has no r
    assertTrue(verdicts[0], !path(verdicts[0])[1].equals("3"));
    // F r: no state of the path has r
    assertTrue(verdicts[1], verdicts[1].indexOf('3') < 0);
    // G F q: no state of the loop has q
    String[] gfq = path(verdicts[7]);
    // Only states 2 and 3 lack q, so every state of the loop must be one of them.
    for (int i = loopStart(gfq); i < gfq.length; i++)
      assertTrue(verdicts[7], gfq[i].equals("2") || gfq[i].equals("3"));
  }

  @Test
  public void verboseSwitchPrintsTheTableau() throws IOException {
    String out = McheckTest.mcheck(LTL_MODEL + "G F p;\n", "-v");
    // The tableau is printed before the verdict.
    assertTrue(out, out.startsWith("LTL : (G (F (p)))\n>  0:"));
    assertTrue(out, out.contains(": !p "));
    assertTrue(out, out.contains(" --- accept sets ---\n"));
    assertTrue(out, out.endsWith("Holds\n"));
  }
}
