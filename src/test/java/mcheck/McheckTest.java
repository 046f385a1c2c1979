/*
 * Runs Mcheck.launch directly on temporary files and compares what it prints. The mcheck helper
 * writes the input to a file, points Streams.stdout at a buffer, and passes an optional switch and
 * then the path as arguments. The tests cover the CTL results, the verbose trace, syntax errors
 * with their positions, successors that name no state, and the refusal of a mixed formula.
 */
package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import base.Streams;
import base.UncheckedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

/** The mcheck program run on input files, as its console runs it by name */
public class McheckTest {

  /**
   * State 1 is initial and has p; its edges are 1 to 2 and 3, 2 to 4, 3 to itself, and 4 to 1.
   */
  static final String CTL_MODEL =
      ">1 p -> 2 3;\n"
      + "2 p q -> 4;\n"
      + "3 r -> 3;\n"
      + "4 q -> 1;\n";

  /** Runs mcheck on the input, with the switches given, and returns what it prints */
  static String mcheck(String input, String switches) throws IOException {
    File file = File.createTempFile("mcheck", ".txt");
    file.deleteOnExit();
    FileWriter writer = new FileWriter(file);
    writer.write(input);
    writer.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Everything the program prints during launch goes into out.
    Streams.stdout = new PrintStream(out, true);
    String[] args = switches == null ? new String[] {file.getPath()}
        : new String[] {switches, file.getPath()};
    // launch is protected, so it can be called from this class in the same package.
    new Mcheck().launch(args);
    return out.toString();
  }

  @Test
  public void ctlFormulasGiveTheStatesThatSatisfyThem() throws IOException {
    String out = mcheck(CTL_MODEL
        + "EX q;\nAF q;\nE[p U q];\n"
        + "AG !q;\nEG !q;\nAX p;\nEF q;\nA[p U q];\n"
        + "p -> AX q;\nEX (q | r);\nA[T U q];\n", null);
    // For example, EX q holds in 1 because its successor 2 has q, and in 2 because its successor 4
    // has q; for p -> AX q, state 1 drops out because its successor 3 has no q.
    assertEquals("CTL : EX q\nStates: 1 2\n"
        + "CTL : AF q\nStates: 2 4\n"
        + "CTL : E[p U q]\nStates: 1 2 4\n"
        + "CTL : AG !q\nStates: 3\n"
        + "CTL : EG !q\nStates: 1 3\n"
        + "CTL : AX p\nStates: 4\n"
        + "CTL : EF q\nStates: 1 2 4\n"
        + "CTL : A[p U q]\nStates: 2 4\n"
        + "CTL : p -> AX q\nStates: 2 3 4\n"
        + "CTL : EX (q | r)\nStates: 1 2 3\n"
        + "CTL : A[T U q]\nStates: 2 4\n", out);
  }

  @Test
  public void verboseSwitchPrintsTheTrace() throws IOException {
    String out = mcheck(CTL_MODEL + "EX q;\n", "-v");
    assertTrue(out, out.startsWith("CTL : (EX (q))\n"));
    assertTrue(out, out.contains("  + 1: (EX (q))\n"));
    assertTrue(out, out.contains("State #2:\n  (q)\n  (EX (q))\n"));
    assertTrue(out, out.endsWith("States: 1 2\n"));
  }

  @Test
  public void syntaxErrorNamesThePlace() {
    UncheckedException e = assertThrows(UncheckedException.class,
        () -> mcheck(CTL_MODEL + "AG (p &);\n", null));
    assertTrue(e.getMessage(), e.getMessage().contains("line 5, column 8"));
    e = assertThrows(UncheckedException.class,
        () -> mcheck(">1 p 2;\n", null));
    // Column 6 holds 2, where the -> that ends a state's variables is expected.
    assertTrue(e.getMessage(), e.getMessage().contains("line 1, column 6"));
  }

  @Test
  public void undefinedSuccessorNamesTheId() {
    UncheckedException e = assertThrows(UncheckedException.class,
        () -> mcheck(">1 p -> 2;\n2 q -> 1 7;\nEX p;\n", null));
    assertTrue(e.getMessage(), e.getMessage().contains("Successor 7 names no state"));
    assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 10"));
  }

  @Test
  public void mixedFormulaIsRefused() throws IOException {
    // The CTL* formula is still printed before it is refused.
    assertEquals("CTL*: AG F p\nOnly CTL or LTL formulas can be checked\n",
        mcheck(CTL_MODEL + "AG F p;\n", null));
  }
}
