package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;

/**
  Scans a token with the aid of a deterministic finite automaton
  whose tables are read from a binary stream.
*/

/* Table format (DataInputStream):

    unsigned short   magic number 0x9994
    unsigned short   number of states
    unsigned short   start state
    unsigned short   number of token names
    UTF string       encoded state, once per state
    UTF string       token name, once per token name
*/

public final class DfaTokenizer {

  private DynamicArray/*<String>*/ tokenNames = new DynamicArray();
  private DynamicArray/*<State>*/ states = new DynamicArray();
  private int startState = -1;

  public DfaTokenizer(InputStream input) {
    try {
      readTables(input);
    }
    catch (IOException e) { UncheckedException.wrap(e); }
  }

  /**
   * Longest match. Reads until no transition exists or a character above 0x7f appears, remembering
   * the longest prefix ending in a state with a terminal. Every character read is pushed back, so
   * the caller must skip output.text itself. The PushbackReader must hold as many characters as
   * one scan reads.
   */
  public final void scan(PushbackReader stream, Token output) {
    try {
      StringBuffer buf = new StringBuffer();
      int outTokenID = -1;
      int tentativeID = -1;
      int tentativeCount = 0;
      int qNext = -1;
      int qLast = startState;
      int c;

      while ((c = stream.read()) >= 0) {
        buf.append((char)c);
        if ((char)c > '\u007f') {
          break;
        }
        qNext = nextState(qLast, (char)c);
        if (qNext < 0)
           break;
        qLast = qNext;
        if ((tentativeID = stateAt(qLast).terminal()) >= 0) {
          tentativeCount = buf.length();
          outTokenID = tentativeID;
        }
      }

      // Push back all characters read

      for (int j=buf.length()-1; j >= 0; --j)
        stream.unread(buf.charAt(j));

      // type is the terminal on a match, -1 at end of input, or else the first character's code
      // with a one-character text.
      if (outTokenID >= 0) {
        output.type = outTokenID;
        output.text = buf.substring(0, tentativeCount);
      }
      else if (buf.length() == 0) {
        output.text = "";
        output.type = -1;
      }
      else {
        // no pattern match; yield next character as 'token'
        output.text = buf.substring(0, 1);
        output.type = buf.charAt(0);
      }
    } catch (IOException e) { throw new UncheckedException(e.toString()); }
  }
  
  private int nextState(int i, char ch) {
    checkState(i);
    if (i < stateCount())
      i = stateAt(i).next(ch);
    else
      i = -1;
    return i;
  }

  /**
   * States are stored as chars in the transition strings, so they must fit in 0..0xFFFF.
   */
  private static void checkState(int i) {
    if (i < 0 || i > Character.MAX_VALUE)
      throw new FatalError("Invalid state: " + i);
  }

  private boolean isFinal(int state) {
    return stateAt(state).isFinal();
  }

  private void finishStates() {
    for (int i = 0; i < stateCount(); ++i)
      stateAt(i).finish();
  }

  private static final class State {

    /**
     * Overwrites the terminal read from the table with the smallest transition key of 256 or
     * above. Keys 'a' and 300 give terminal 300; no such key gives -1. A key of 0x7FFF or more is
     * rejected by setTerminal.
     */
    public final void finish() {
      setTerminal(eofValue() + 1);
    }

    public final int terminal() {
      // Low 15 bits hold terminal + 1, so 0 means no terminal (-1).
      return (flags & 0x7fff) - 1;
    }

    public final boolean isFinal() {
      // 1 + (0xFFFF >> 1) is 0x8000, the final flag.
      return hasFlag(1 + (Character.MAX_VALUE >> 1));
    }

    private boolean hasFlag(int i) {
      return (flags & i) != 0;
    }

    /**
     * Returns the index of key i, or, when absent, the index of the first larger key, which may
     * equal size(). Keys must be sorted ascending.
     */
    private int search(int i) {

      // Do binary search

      int loIx = 0;
      int hiIx = size() - 1;
      int midIx;
      int key;
      while (loIx <= hiIx) {
        midIx = (loIx + hiIx) >> 1;
        key = keyAt(midIx);
        if (key == i) {loIx = midIx; break;}
        else if (key > i) {
          hiIx = midIx - 1;
        }
        else {
          loIx = midIx + 1;
        }
      }
      return loIx;
    }

    private char keyAt(int i) {
      // Pairs are interleaved: key at 2i, target state at 2i+1.
      int ix = i << 1;
      return transitions.charAt(ix);
    }

    private int size() {
      int n = 0;
      if (transitions != null)
        n = transitions.length() >> 1;
      return n;
    }

    public final int next(char ch) {
      int nxt = -1;
      int ix = search(ch);
      if (matches(ch, ix))
        nxt = transitions.charAt((ix << 1) + 1);
      return nxt;
    }

    private boolean matches(char ch, int pos) {
      return pos < size() && keyAt(pos) == ch;
    }

  // We represent a state by an encoded string:
  //   Char 0:        Flags (0x8000 == 'isFinal'; low 15 bits: terminal + 1)
  //   Char 1:        nonzero if transitions follow
  //   Char 2:        transition char for input # 0
  //   Char 3:        next state for input # 0
  //   Char 4:        transition char for input # 1
  //   Char 5:        next state for input # 1
  //   etc.

    final void read(DataInputStream stream) throws IOException {
      String s = stream.readUTF();

      flags = s.charAt(0);
      // A zero second char leaves the empty transition buffer. The string must have at least two
      // chars.
      int len = s.charAt(1);
      if (len > 0)
        transitions = new StringBuffer(s.substring(2));
    }

    private int eofValue() {
      int i = -1;
      int pos = search(256);
      if (pos < size())
        i = keyAt(pos);
      return i;
    }

    private void setTerminal(int val) {
      if (val > (Character.MAX_VALUE >> 1))
        throw new FatalError("Terminal code too large");

      // keep the final flag (0x8000), store val in the low 15 bits
      flags = (char)((flags & ~0x7fff) | val);
    }

    private char flags;
    private StringBuffer transitions = new StringBuffer();
  }

  private DfaTokenizer() {
  } 

  private void readTables(InputStream stream)
    throws IOException {
    DataInputStream in = new DataInputStream(stream);
    int magicNum = in.readUnsignedShort();

    switch (magicNum) {
      case 0x9994:
        int nStates = in.readUnsignedShort();
        // Shadows the field; setStart assigns the field after checking that the state is not
        // final.
        int startState = in.readUnsignedShort();
        int nNames = in.readUnsignedShort();
        int i;
        for (i = 0; i < nStates; ++i) {
          ensureState(i);
          stateAt(i).read(in);
        }

        setStart(startState);

        for (i = 0; i < nNames; ++i) {
          String s = in.readUTF();
          tokenNames.add(s);
        }

        // Runs only after all states are read, since it replaces every terminal.
        finishStates();
        break;

      default:
        throw new FatalError("Bad version in DFA");
    }
  }



  /**
    Returns name of a terminal token as string.

    @param i
      value of terminal token
    @return
      name of token as string
  */

  public final String tokenName(int i) {
    String s;
    // Terminals are numbered from 256, so 258 names tokenNames[2]. Other values get a fixed label:
    // T_EOF for -1, otherwise T_UNKNOWN.
    int ix = i - 256;
    if (ix >= 0 && ix < tokenNames.size)
      s = (String) tokenNames.get(ix);
    else {
      s = labelFor(i);
    }
    return s;
  }

  public static String labelFor(int val) {
    String s;
    switch (val) {
      case -1: s = "T_EOF"; break;
      default: s = "T_UNKNOWN"; break;
    }
    return s;
  }

  private State stateAt(int i) {
    return (State)states.get(i);
  }

  private static State newState() {
    return new State();
  }

  private void setStart(int s) {
    checkState(s);
    if (isFinal(s))
      throw new FatalError("Start state cannot be a final state");
    startState = s;
  }

  private void ensureState(int i) {
    checkState(i);
    while (i >= stateCount())
      states.add(newState());

  }

  private int stateCount() {
    return states.size;
  }
}
