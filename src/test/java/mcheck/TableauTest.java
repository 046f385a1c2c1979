/*
 * Builds small tableaux by hand and checks whether findWitness finds an accepting lasso after
 * expandInto, or after combine and pruneInto. Each test changes the accept sets or labels of the
 * ring from ring and shows that the witness appears or vanishes. The last test checks that
 * pruneInto leaves its source unchanged.
 */
package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.BitSet;

import org.junit.Test;

/** The rules that an accepting lasso of a product rests on */
public class TableauTest {

  FormulaContext context = new FormulaContext();

  /** State 0 leads to 1, 1 to 2, 2 back to 1 */
  Tableau ring() {
    Tableau t = new Tableau(context);
    t.addState(true);
    t.addState(false);
    t.addState(false);
    t.addTransition(0, 1);
    t.addTransition(1, 2);
    t.addTransition(2, 1);
    return t;
  }

  static BitSet set(int s) {
    BitSet b = new BitSet();
    b.set(s);
    return b;
  }

  /** What is left of a tableau after pruning */
  Tableau pruned(Tableau t) {
    Tableau p = new Tableau(context);
    t.pruneInto(p);
    return p;
  }

  @Test
  public void expandedLassoPassesEveryAcceptSet() {
    Tableau t = ring();
    // The loop 1 to 2 to 1 passes through both accept sets, so a witness exists.
    t.addAcceptSet(set(1));
    t.addAcceptSet(set(2));
    Tableau expanded = new Tableau(context);
    t.expandInto(expanded);
    assertNotNull(expanded.findWitness());

    t = ring();
    t.addAcceptSet(set(1));
    // No state is in the empty accept set, so no lasso can pass it and there is no witness.
    t.addAcceptSet(new BitSet());
    t.expandInto(expanded);
    assertNull(expanded.findWitness());
  }

  @Test
  public void productLassoPassesBothAcceptSetsAndAgreeingLabels() {
    Tableau all = ring();
    // every holds all three ring states, so it is an accept set that every loop passes.
    BitSet every = set(0);
    every.set(1);
    every.set(2);
    all.addAcceptSet(every);

    // the first tableau's accept set counts
    Tableau t1 = ring();
    // An empty accept set in the first tableau alone removes the witness, even though the second
    // accepts everywhere.
    t1.addAcceptSet(new BitSet());
    Tableau product = new Tableau(context);
    product.combine(t1, all);
    assertNull(pruned(product).findWitness());
    t1 = ring();
    t1.addAcceptSet(set(2));
    product.combine(t1, all);
    assertNotNull(pruned(product).findWitness());

    // a pair whose labels contradict each other is bypassed
    Tableau t2 = ring();
    t2.addAcceptSet(every);
    // The two rings get opposite values for the same setLabelBit arguments; t1 is the ring that
    // had a witness just before, and now it has none.
    t2.setLabelBit(1, 0, true);
    t1.setLabelBit(1, 0, false);
    product.combine(t1, t2);
    assertNull(pruned(product).findWitness());
  }

  @Test
  public void pruningLeavesTheSourceAlone() {
    // States 0 and 2 form a loop, and state 1 has no transitions.
    Tableau t = new Tableau(context);
    t.addState(true);
    t.addState(false);
    t.addState(false);
    t.addTransition(0, 2);
    t.addTransition(2, 0);
    String before = t.toString();
    pruned(t);
    // The source's text form is the same after pruning.
    assertEquals(before, t.toString());
  }
}
