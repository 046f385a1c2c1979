/*
 * Holds one token's text, numeric type and position in a named source, and renders it for
 * messages. describeLocation prints the source name with a 1-based line and column, then the
 * quoted source text in 80-character slices with a caret under the token's column. fail wraps that
 * report in an UncheckedException. When a DfaTokenizer is attached it supplies type names;
 * otherwise the bare number or a static label is used.
 */
package base;

/**
 * A basic token 
 */
public final class Token {

  //------------------------------
  // Public Class Methods
  //------------------------------
  
  public static Token getEmpty() {
    // Every call returns the same shared instance, and its fields are public, so a change made
    // through it is seen by every caller.
    return empty;
  }

  //------------------------------
  // Private Instance Methods
  //------------------------------
  
  /**
   * Get a string description of a token
   */
  private String describe() {
    StringBuffer b = new StringBuffer("Token ");
    b.append("id=" + type);
    TextUtil.padBuffer(b, 10);
    // Without an attached tokenizer, the label comes from the static DfaTokenizer.labelFor instead
    // of an instance lookup.
    b.append(dfa == null ? DfaTokenizer.labelFor(type) : dfa.tokenName(type));
    TextUtil.padBuffer(b, 21);
    b.append("text=");
    b.append(Tokenizer.escape(text));
    return b.toString();
  }

  //------------------------------
  // Public Instance Methods
  //------------------------------
  
  public final void fail(final String s) {
    // Never returns normally. The message is "*** ", then the optional caller text on its own
    // line, then the location report.
    StringBuffer b = new StringBuffer("*** ");
    if( s != null ) {
      b.append(s + "\n");
    }
    b.append(describeLocation());
    b.append("\n");
    throw new UncheckedException(b.toString());
  }

  //------------------------------
  // Public Instance Methods
  //------------------------------

  /**
   * Constructor
   * @param tokenId the token id
   */
  public Token(int tokenId) {
    type = tokenId;
  }

  /**
   * Constructor
   */
  public Token(final String source, final String sourceText, final int line, final int column, final String text, final int type, final DfaTokenizer dfa) {
    this.source = source;
    this.sourceText = sourceText;
    this.line = line;
    this.column = column;
    this.text = text;
    this.type = type;
    this.dfa = dfa;
  }

  /**
   * Is this an ascii-only token?
   */
  public final boolean isAscii() {
    // Types 0 to 127 inclusive count as ASCII: 65 is true, while 128 and the end-of-input type -1
    // are false.
    return type >= 0 && type <= 127;
  }

  public final boolean hasType(int typeAsInt) {
    return type == typeAsInt;
  }

  /**
   * Get the type name
   */
  public final String typeName() {
    // Without a tokenizer, type 266 is named just "266".
    return dfa != null ? dfa.tokenName(type) : String.valueOf(type);
  }

  public final boolean isEof() {
    return type == -1;
  }
  
  /**
   * Generate a string describing the location within the input of this token
   */
  public final String describeLocation() {
    StringBuffer b = new StringBuffer();
    if( source == null ) {
      b.append("(unknown source)");
    } else {
      b.append(source);
    }
    b.append(", line " + (1 + line) + ", column " + (1 + column));
    if( sourceText != null ) {
      b.append(":");
      b.append("\n");
      // The caret column is measured against this quoted text, not the raw sourceText.
      String rem = Tokenizer.quote(sourceText, false, '\0');
      boolean done;
      int k;
      // Emits slices of up to 80 characters; a length of 170 gives slices 0-80, 80-160 and
      // 160-170. Empty text gives one empty line and then stops.
      for( int pos = 0; ; pos += k ) {
        k = Math.min(80, rem.length() - pos);
        done = (pos + k == rem.length());
        b.append(rem.substring(pos, pos + k));
        b.append("\n");
        if( column >= pos && column < pos + k ) {
          // The offset is computed after the slice's newline, so padding to cpos puts the caret
          // under the token's character. A newline follows the caret only when more slices remain.
          int cpos = b.length() + (column - pos);
          TextUtil.padBuffer(b, cpos);
          b.append("^ ");
          if( !done ) {
            b.append("\n");
          }
        }
        if( done ) break;
      }
    }
    return b.toString();
  }

  //------------------------------
  // Private Instance Methods
  //------------------------------

  private String format(boolean verbose) {
    if( !verbose ) {
      return text;
    }
    return describeLocation() + describe();
  }

  //------------------------------
  // Public Instance Methods
  //------------------------------
    
  public final String toString() {
    // Plain printing yields only the raw text; the verbose form joins the location report and
    // describe().
    return format(false);
  }

  //------------------------------
  // Members
  //------------------------------

  public String source;
  public String sourceText;
  public int line;
  public int column;
  public String text;
  public int type;
  private DfaTokenizer dfa;
  /**
   * Has no source and empty text, and its type -1 makes isEof true.
   */
  private static Token empty = new Token(null, null, 0, 0, "", -1, null);

}
