package base;

/**
 * A basic token 
 */
public final class Token {

  //------------------------------
  // Public Class Methods
  //------------------------------
  
  public static Token getEmpty() {
    return empty;
  }

  //------------------------------
  // Private Instance Methods
  //------------------------------
  
  /**
   * Get a string description of a token
   */
  private String describe() {
    StringBuffer b;
    (b = new StringBuffer("Token ")).append(new StringBuffer("id=").append(type).toString());
    base.TextUtil.padBuffer(b, 10);
    (b).append(symbol == null ? DfaTokenizer.labelFor(type) : symbol.tokenName(type));
    base.TextUtil.padBuffer(b, 21);
    (b).append("text=");
    (b).append(base.Tokenizer.escape(text));
    return b.toString();
  }

  //------------------------------
  // Public Instance Methods
  //------------------------------
  
  public final void fail(final String s) {
    StringBuffer b;
    b = new StringBuffer("*** ");
    if( s != null ) {
      (b).append(new StringBuffer().append(s).append("\n").toString());
    }
    (b).append(describeLocation());
    (b).append("\n");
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
  public Token(final String source, final String sourceText, final int line, final int column, final String text, final int type, final DfaTokenizer symbol) {
    this.source = source;
    this.sourceText = sourceText;
    this.line = line;
    this.column = column;
    this.text = text;
    this.type = type;
    this.symbol = symbol;
  }

  /**
   * Is this an ascii-only token?
   */
  public final boolean isAscii() {
    return type >= 0 && type <= 127;
  }

  public final boolean hasType(int typeAsInt) {
    return type == typeAsInt;
  }

  /**
   * Get the type name
   */
  public final String typeName() {
    String result = null;
    result = symbol != null ? symbol.tokenName(type) : new StringBuffer().append(type).toString();
    return result;
  }

  public final boolean isEof() {
    return type == -1;
  }
  
  /**
   * Generate a string describing the location within the input of this token
   */
  public final String describeLocation() {
    StringBuffer b;
    b = new StringBuffer();
    if( source == null ) {
      (b).append("(unknown source)");
    } else {
      (b).append(source);
    }
    (b).append(new StringBuffer().append(", line ").append(1 + line).append(", column ").append(1 + column).toString());
    if( sourceText != null ) {
      (b).append(":");
      (b).append("\n");
      String rem;
      rem = Tokenizer.quote(sourceText, false, '\0');
      boolean done;
      int k;
      for( int pos = 0; ; pos += k ) {
        k = Math.min(80, rem.length() - pos);
        done = (pos + k == rem.length());
        (b).append(rem.substring(pos, pos + k));
        (b).append("\n");
        if( column >= pos && column < pos + k ) {
          int cpos;
          cpos = b.length();
          cpos = cpos + (column - pos);
          base.TextUtil.padBuffer(b, cpos);
          (b).append("^ ");
          if( !done ) {
            (b).append("\n");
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
    return new StringBuffer().append(describeLocation()).append(describe()).toString();
  }

  //------------------------------
  // Public Instance Methods
  //------------------------------
    
  public final String toString() {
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
  private DfaTokenizer symbol;
  private static Token empty = new Token(null, null, 0, 0, "", -1, null);

}
