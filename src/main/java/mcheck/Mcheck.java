package mcheck;

import base.ConsoleApplet;
import base.DfaTokenizer;
import base.DynamicArray;
import base.Streams;
import base.Tokenizer;
import base.UncheckedException;

import java.io.IOException;
import java.util.BitSet;

/**
 * The model checker: the applet that the host loads, and the program that
 * its console runs by name.
 *
 * mcheck [-v] [file]
 *
 * reads a Kripke model and then formulas, each ended by ';', and checks
 * each formula against the model.
 */
public final class Mcheck extends ConsoleApplet {

  protected void launch(String[] args) {
    super.launch(args);
    boolean verbose = false;
    String path = null;
    // Every argument other than -v is taken as the path, so the last one wins. The path stays null
    // when no file is named.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-v"))
        verbose = true;
      else
        path = args[i];
    }
    FormulaContext context = new FormulaContext();
    context.verbose = verbose;
    try {
      Tokenizer tokens = new Tokenizer(
          new DfaTokenizer(Streams.openResource("ctl.dfa")), 267);
      tokens.open(Streams.openReader(path), path);
      // The model comes first. Everything after it up to end of input is read as formulas.
      KripkeModel model = new KripkeModel(context, tokens);
      while (!tokens.atEof()) {
        CtlFormula formula = new CtlFormula(context, tokens);
        tokens.expect(';');
        Streams.stdout.print(formula.toString());
        // LTL is tried first, so a formula allowed in both logics, such as p -> q, is checked as
        // LTL.
        if (formula.allowsLtl())
          checkLtl(context, model, formula, verbose);
        else if (formula.allowsCtl())
          checkCtl(context, model, formula, verbose);
        else
          Streams.stdout.println("Only CTL or LTL formulas can be checked");
      }
    } catch (IOException e) {
      UncheckedException.wrap(e);
    }
  }

  /** Prints the ids of the states that satisfy a CTL formula */
  private static void checkCtl(FormulaContext context, KripkeModel model,
      CtlFormula formula, boolean verbose) {
    BitSet states = new BitSet();
    new CtlChecker().check(context, model, formula, states, verbose, verbose);
    StringBuffer sb = new StringBuffer("States:");
    // The bits are state indexes, not ids. Ids are printed in the order the states were read.
    for (int i = 0; i < model.stateCount(); i++) {
      if (states.get(i))
        sb.append(" ").append(model.stateAt(i));
    }
    Streams.stdout.println(sb.toString());
  }

  /**
   * Prints whether an LTL formula holds on every path from an initial state,
   * or else a path that violates it: the model's tableau times the tableau of
   * the negated formula has an accepting lasso exactly then.
   */
  private static void checkLtl(FormulaContext context, KripkeModel model,
      CtlFormula formula, boolean verbose) {
    Tableau negated = new Tableau(context);
    // The negation is built because a lasso of the product is a path that violates the formula.
    negated.buildFrom(formula.negate().simplifiedCopy());
    if (verbose) {
      // Labels are only needed for the verbose printout.
      negated.labelStates();
      Streams.stdout.print(negated.toString());
    }
    Tableau expanded = new Tableau(context);
    // The negated tableau is expanded before the product is taken.
    negated.expandInto(expanded);
    Tableau system = new Tableau(context);
    system.buildFrom(model);
    Tableau product = new Tableau(context);
    product.combine(system, expanded);
    Tableau pruned = new Tableau(context);
    product.pruneInto(pruned);
    DynamicArray witness = pruned.findWitness();
    if (witness == null) {
      Streams.stdout.println("Holds");
      return;
    }
    StringBuffer sb = new StringBuffer("Fails:");
    // Entry 0 of the witness is not printed. The printed path is expected to begin with an initial
    // model state, as in "Fails: 1 2 4 2".
    for (int i = 1; i < witness.size; i++)
      sb.append(" ").append(pruned.getName(witness.getInt(i)));
    Streams.stdout.println(sb.toString());
  }
}
