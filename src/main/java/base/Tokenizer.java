/*
 * Turns one or more character sources into a stream of Token objects, one character per token
 * unless a DfaTokenizer recognises a longer one. Sources are LineReader instances: open or include
 * makes one current, and when it closes fetchToken moves on to the next one held in includeStack,
 * returning the empty token once none remain. Tokens of stopType are dropped. peek and peekAhead
 * buffer upcoming tokens in lookahead for nextToken to return in order, and readChar, readLine and
 * readWord build characters, lines and words on top of tokens. Static helpers quote, unquote and
 * escape strings and convert hex.
 */
package base;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public final class
Tokenizer
  {
  /**
   * When set, every returned token and every skipped stop token is echoed by recordToken, and each
   * switch of source is announced.
   */
  public boolean logTokens;

  /**
   * A negative value means no type is skipped.
   */
  private int stopType;
  private LineReader currentSource;
    // The current token source
  private RingQueue includeStack;
    // Stacked sources
  private DfaTokenizer dfa;
    // Optional scanner of multi-character tokens
  private boolean debug;
  /**
   * Holds echoed text until a newline completes the line.
   */
  private StringBuffer lineBuffer;
    // Collects token text for the log
  private RingQueue lookahead;
    
  /**
   * No source is opened here; open or include must be called before reading, or the first fetch
   * returns the empty token.
   */
  public Tokenizer(DfaTokenizer dfa, int stopType)
    {
    this.lineBuffer = new StringBuffer();
    this.lookahead = new RingQueue();
    this.includeStack = new RingQueue();
    this.dfa = dfa;
    this.stopType = stopType;
    }

  /**
   * Plain character mode with no DFA and no stop type.
   */
  public Tokenizer(Reader reader)
    {
    this(null, -1);
    open(reader, null);
    }
    
  /**
   * The contents string also serves as the source name.
   */
  public Tokenizer(String contents)
    {
    this(null, -1);
    open(new StringReader(contents), contents);
    }
    
  public final int readChar()
    { return readCode(false); }

  /**
   * Only the first character of the token's text is returned, so a multi-character DFA token
   * yields just its first char; required makes an end of input throw instead of returning -1.
   */
  private int readCode(boolean required)
    {
    Token result = readToken(required);
    return result.isEof() ? -1 : result.text.charAt(0);
    }
    
  /**
   * Example: input ab\ncd gives ab, then cd, then null; an empty line gives an empty string, and
   * the newline itself is never included.
   */
  public final String readLine()
    {
    StringBuffer buffer = new StringBuffer();
    int c;
    for (;;)
      {
      if ((c = readChar()) == -1)
        {
        if (buffer.length() == 0)
          return null;
          // Represents end of stream.
        break;
        }
      else if (c == '\n')
        break;

      buffer.append((char)c);
      }

    return buffer.toString();
    }

  private static void logMessage(String msg)
    { System.out.println(" (Scanner: " + msg + ")"); }

  /**
   * With insert, the new reader becomes current at once and the old current goes to the front of
   * includeStack, to resume when the new one closes; without insert it is queued behind all
   * pending sources.
   */
  public final void include(Reader reader, String sourceName, 
                                                boolean insert)
    {
    if (debug)
      logMessage("include " + sourceName);

    LineReader lineReader = 
      new LineReader(reader, sourceName, dfa);

    if (insert)
      {
      if (currentSource != null)
        includeStack.insert(currentSource, true);

      setCurrentSource(lineReader);
      }
    else
      includeStack.enqueue(lineReader);
    }

  private void setCurrentSource(LineReader newCurrent)
    {
    currentSource = newCurrent;
    if (logTokens)
      announceReading(currentSource.sourceName);
    }

  public final void open(Reader reader, String sourceName)
    { include(reader, sourceName, true); }
      // Add a new file for reading; push the current one on
      // stack.  If null filename specified, the reader's
      // toString() method gives the name.

  public final Token nextToken()
    { return readToken(false); }

  private Token readToken(boolean required)
    { return fetchToken(required, false); } 

  /**
   * morePlease forces a read from the sources even when lookahead holds tokens, which peekAhead
   * needs in order to append further tokens; otherwise queued tokens are returned first, so peeked
   * tokens come back in order.
   */
  private Token fetchToken(boolean required, boolean morePlease)
    {
    Token result = null;

    if (morePlease || lookahead.isEmpty())
      {
      // Loop until we get a token from the sources.  On reaching
      // a stopType token, loop again, until we get a non-stop.

      for (;;) 
        { 
        // A closed or absent source is replaced by the next pending one; once none remain the
        // empty token is returned, and later calls keep returning it.
        if (currentSource == null || currentSource.closed)
          {
          if (!includeStack.isEmpty())
            {
            setCurrentSource((LineReader)includeStack.dequeue());
            continue;
            }

          result = Token.getEmpty();
            // No more sources
          break;
          }

        result = currentSource.currentToken();
          // Raw token at the current source position.

        currentSource.setCounting(true);
        // Counting is off during the scan so it cannot move line and column; the reads below then
        // advance them.
        if (dfa != null)
          {
          currentSource.setCounting(false);
          dfa.scan(currentSource, result);
            // The DFA may recognise a longer token here.
          currentSource.setCounting(true);
          }

        // An ascii result means a single character, which is read here, with -1 turning into the
        // empty token. Otherwise as many characters as the token's text holds are read and
        // discarded so the source moves past it.
        if (result.isAscii())
          {
          int charCode = currentSource.read();
          result = (charCode < 0) 
            ? Token.getEmpty()
            : new Token(result.source, result.sourceText,
              result.line, result.column, "" + (char)charCode, 
                                         charCode, dfa);
          }
        else
          {
          // This token has been identified as an already-understood
          // multi-character token.  Read past its corresponding
          // source characters.

          String content = result.text;
          for (int i = 0; i < content.length(); ++i)
            currentSource.read();
          }

        // At the end of a source it is closed and the loop continues with the next one, so end
        // tokens from inner sources never reach the caller.
        if (result.isEof())
          {
          try
            { currentSource.close(); }
          catch (IOException exc)
            { result.fail(exc.toString()); }
          continue;
          }

        // Tokens of the stop type are skipped.
        boolean stopSet = (stopType >= 0);
        if (stopSet && result.hasType(stopType))
          {
          if (logTokens) recordToken(result);
          continue;
            // READ TOKEN AGAIN
          }

        break;
        }

      if (debug)
        logIfDebug("Read: " 
                   + TextUtil.padRight(result.typeName(), 10)
                   + " " + result.text);

      if (logTokens) recordToken(result);
      }
    else
      {
      // A token may have been put on the queue by
      // peekAhead().
      result = (Token)lookahead.dequeue();
      }

    // The check runs after lookahead is used, so it applies equally to queued tokens.
    if (required && result.isEof())
      throw new UncheckedException("Missing token");

    return result;
    }

  private void announceReading(String filename)
    {
    // An empty token is recorded so that any partial echoed line is ended before the Reading line
    // is printed.
    recordToken(Token.getEmpty());
      // Forces line flush
    if (filename == null)
      filename = "(unknown)";
    Streams.stdout.println("Reading: " + filename);
    }

  /**
   * Example: tokens a, b and a newline fill lineBuffer with ab\n; the loop prints ab after the
   * next echoLine number and leaves the buffer empty. An end token adds a newline only when text
   * is pending.
   */
  private void recordToken(Token token)
    {
    String content = token.text;
    if (token.isEof())
      {
      if (lineBuffer.length() > 0)
        lineBuffer.append('\n');
      }
    else
      lineBuffer.append(content);

    // Content may itself contain newlines; each complete
    // line is printed with a line number.

    if (lineBuffer.length() > 0)
      {
      int k;
      while ((k = lineBuffer.indexOf("\n")) >= 0)
        {
        String line = lineBuffer.substring(0, k);
        Streams.stdout.print(TextUtil.formatAligned(
                          ++currentSource.echoLine, 4));
        Streams.stdout.print(": ");
        Streams.stdout.println(line);
        lineBuffer.delete(0, k+1);
        }
      }
    }

  private void logIfDebug(String msg)
    { if (debug) Streams.stdout.println(msg); }

  private boolean isClosed()
    { return (includeStack == null); }

  public final void finalize() throws Throwable
    {
    closeAll(); super.finalize(); 
    }

  /**
   * Closes the current source first, then every queued one; an IOException stops the loop and is
   * rethrown unchecked, so later sources stay open.
   */
  private void closeAll() 
    {
    try { 
      if (!isClosed())
        {
        if (currentSource != null)
          {
          currentSource.close();
          currentSource = null;
          }

        while (!includeStack.isEmpty())
          { ((LineReader)includeStack.dequeue()).close(); }
        }
      } 
    catch (IOException exc)
      { 
      throw new UncheckedException(exc.getMessage()); 
      }
    }

  /**
   * Does not consume anything: the next nextToken returns the same token.
   */
  public final Token peek()
    { return peekAhead(0); }

  // The next token can be dequeued with the nextToken() method.

  public final boolean atEof()
    { return peek().isEof(); }

  public final boolean peekHasType(int tokenType)
    { return peek().hasType(tokenType); }
    
  /**
   * Example: with an empty queue, peekAhead(2) fetches three tokens and returns the third; if the
   * second is already an end token, fetching stops there and that end token is returned, because
   * the index is capped at the last queued entry.
   */
  private Token peekAhead(int requiredDepth)
    {
    // Read tokens into the queue until it reaches the required
    // depth or ends with an end-of-file token.
    while (requiredDepth >= lookaheadSize() 
        && (lookaheadSize() <= 0 
            || !peekAhead(lookaheadSize()-1).isEof()))
      {
      // The nested peekAhead call in the loop condition fetches nothing, as its depth is below the
      // queue size; it only checks whether the last queued token is an end token.
      Token result = fetchToken(false, true);
      lookahead.enqueue(result);
      }

    return (Token)lookahead.peekAt(
                          Math.min(requiredDepth, lookaheadSize()-1));
    }

  private int lookaheadSize()
    { return lookahead.size(); }

  public final int peekChar()
    { return peekCharAt(0); }

  /**
   * Returns the first character of the token at that lookahead depth, or -1 at the end, without
   * consuming anything.
   */
  private int peekCharAt(int offset)
    {
    int result = -1;
    Token peekResult = peekAhead(offset);
    if (!peekResult.isEof())
      {
      String followingString = peekResult.text;
        // This will usually be a one-character string.
      result = followingString.charAt(0);
      }
    return result;
    }
    
  /**
   * Consumes characters up to the first one above space; returns true when the input is used up.
   */
  public final boolean skipWhitespace()
    {
    while (!atEof())
      {
      if (!isWhitespace((char)peekChar())) break;
      nextToken();
      }
    return atEof();
    }

  /**
   * Every control character, including tab and newline, counts as whitespace along with space.
   */
  private static boolean isWhitespace(char chr)
    { return (chr <= ' '); } 

  /**
   * unquote only strips the outer quotes, so backslash escapes inside stay as written; null is
   * returned when no word remains.
   */
  public final String nextString(boolean removeQuotes)
    {
    String str = readWord(false, true); 
    if (removeQuotes && str != null)
      str = unquote(str);
    return str;
    }

  /**
   * States: 0 before the first character, 1 plain word, 3 inside quotes, 2 just after a backslash
   * in quotes, 4 just after the closing quote. Without includeQuotes it starts in state 1, so
   * quotes are ordinary characters. Example: input "a b" c returns "a b" with its quotes and
   * leaves c next; the whitespace that ends a word is consumed but not kept.
   */
  private String readWord(boolean errorIfNull, 
                                boolean includeQuotes)
    {
    // Reads a whitespace-delimited word; a quoted string, with
    // backslash escapes, is read as a single word.

    StringBuffer buf = new StringBuffer();
    skipWhitespace();

    int quoteChar = -1;
    int state = (includeQuotes) ? 0 : 1;
    scan:
    for (;;)
      {
      int readChar = readChar();
      if (readChar < 0) 
        {
        if (state == 3 || state == 2)
          throw new UncheckedException("Unclosed string");

        break;
        }

      char chr = (char)readChar;
      boolean whitespace = isWhitespace(chr);
      switch (state)
        {
        case 0:
          {
          // looking for a starting quote
          if (chr == '\'' || chr == '"')
            { // start quote found
            state = 3;
            quoteChar = chr;
            }
          else
            { // no quote found, reading a plain word
            state = 1;
            }
            break;
          }

        case 1:
        case 4:
          {
          // plain word, or just after the closing quote
          if (whitespace) break scan;
          // Any non-whitespace character right after a closing quote is rejected, e.g. "ab"c.
          if (state == 4) 
            {
            throw new UncheckedException(
                                "Problem in string");
            }
            break;
          }
        case 2:
          {
          // escaped character inside quoted string
          state = 3;
          break;
          }
        case 3:
          {
          // inside quoted string
          if (chr == '\\') state = 2;
          // A quote after a backslash is taken in state 2 and so never ends the string.
          if (chr == quoteChar) state = 4;
          break;
          }
        }
      buf.append(chr);
      }

    skipWhitespace();

    String result = buf.toString();
    // An empty word means the end of input was reached after skipping whitespace.
    if (result.length() == 0) 
      {
      result = null;
      if (errorIfNull)
        throw new UncheckedException("Missing word");
      }

    return result;
    }

  /**
   * Strips the outer quotes only when the first and last characters are the same quote character;
   * 'a" and a lone quote character come back unchanged.
   */
  public static String unquote(String s)
    {
    if (s.length() >= 2)
      {
      char qChar = s.charAt(0);
      if (qChar == '"' || qChar == '\'')
        s = stripQuotes(s, qChar);
      }

    return s;
    }

  private static String stripQuotes(String s, char qChar)
    {
    if (s.length() >= 2 &&  qChar == s.charAt(s.length()-1))
      s = s.substring(1, s.length()-1);
    return s;
    }

  /**
   * Throws for any non-hex character instead of returning -1.
   */
  private static int parseHexDigit(char chr)
    {
    int value = hexValue(chr);
    if (value < 0)
      throw new UncheckedException(
                            "parseHex problem: " + chr);
    return value;
    }

  /**
   * Case-insensitive; returns -1 for anything outside 0 to 9 and A to F.
   */
  private static int hexValue(char chr)
    {
    int result = -1;
    chr = Character.toUpperCase(chr);
    if (chr >= '0' && chr <= '9') result = chr - '0';
    else if (chr >= 'A' && chr <= 'F') result = chr - 'A' + 10;
    return result;
    }
    
  /**
   * Emits exactly places upper-case digits, most significant first, and ignores higher bits:
   * toHex(0x1F, 4) gives 001F. 48 and 65 are the character codes of '0' and 'A'.
   */
  private static String toHex(int val, int places)
    {
    StringBuffer buf = new StringBuffer();
    while (places-- > 0)
      {
      int sh = places * 4;
      int i = (val >> sh) & 0xF;
      int offs = 0, base;
      if (i < 10)
        {
        base = 48;
        offs = i;
        }
      else
        {
        base = 65;
        offs = i-10;
        }
      char c = (char)(base + offs);
      buf.append(c);
      }
    return buf.toString();
    }

  /**
   * Example: parseHex("u00e9", 1, 4) gives 233; callers must ensure that places characters exist
   * from offset.
   */
  private static int parseHex(String s, int offset, int places)
    {
    int result = 0;

    for (int k = 0; k < places; ++k)
      {
      char chr = s.charAt(offset + k);
      int digitVal = parseHexDigit(chr);
      result = result << 4;
      result |= digitVal;
      }

    return result;
    }

  private static StringBuffer appendEscaped(char chr, char quoteChar, 
                                                      StringBuffer sb)
    {
    if (sb == null)
      sb = new StringBuffer();

    char c = chr;
    switch (c)
      {
      case '\n':
        sb.append("\\n");
        break;
      default:
        boolean valid = (c != quoteChar
                         && c >= ' '
                         && c < 128);
        if (valid)
          sb.append(c);
        else
          {
          sb.append("\\u");
          sb.append(toHex(c, 4));
          }
        break;
      }

    return sb;
    }

  public static String escape(String rawString)
    { return escapeAndTruncate(rawString, 75, false); }

  /**
   * maxLen is raised to at least 8. When the text is too long, its middle is replaced by ... so
   * the result is exactly maxLen long and keeps the last 4 characters, closing bracket included:
   * maxLen 10 turns [abcdefghij] into [ab...hij].
   */
  private static String escapeAndTruncate(String rawString, 
                                 int maxLen, boolean fillToLimit)
    {
    if (maxLen < 8) maxLen = 8;
    StringBuffer buffer = new StringBuffer();
    if (rawString == null)
      buffer.append("<null>");
    else
      {
      buffer.append("[");
      unescapeInto(rawString, false, '\0', buffer);
      buffer.append("]");
      if (buffer.length() > maxLen)
        buffer.replace(maxLen - 7, buffer.length()-4, "...");
      }
    if (fillToLimit)
      TextUtil.padBuffer(buffer, maxLen);
    return buffer.toString();
    }

  // Appends s to sb.  Outside a string, characters are escaped;
  // inside a string, backslash escapes are decoded.

  private static void unescapeInto(String s, boolean inString, 
                                      char quoteChar, StringBuffer sb)
    {
    final int initial = 0;
    final int escaping = 1;
    final int afterBackslash = 2;
    final int error = 3;

    int state = (inString) ? escaping : initial;
    int k = 0;
    for (;;)
      {
      if (k == s.length())
        {
        if (state > escaping)
          state = error;
        break;
        }

      char c = s.charAt(k);
      switch (state)
        {
        case initial:
          {
          appendEscaped(c, quoteChar, sb);
          break;
          }
        case escaping:
          {
          if (c == '\\')
            { state = afterBackslash; }
          else
            sb.append(c);
          break;
          }

        case afterBackslash:
          // character after a backslash
          state = escaping;
          switch (c)
            {
            case 'u':
              {
              // The u and its four digits occupy k to k+4; k += 4 plus the loop's k++ moves past
              // them.
              if (k + 5 <= s.length())
                {
                int val = 
                  parseHex(s, k+1, 4);
                k += 4;
                sb.append((char)val);
                }
              else
                state = error;
              break;
              }
            case '\'':
            case '\"':
            case '\\':
              {
              sb.append(c);
              break;
              }
            case 'n':
              {
              sb.append('\n');
              break;
              }
            default:
              {
              state = error;
              }
            }
          break;
        }

      k++;
      }

    if (state > escaping)
      sb.append(" *** conversion problem");
    }

  public static String quote(String text, boolean inString, 
                                   char quoteChar)
    {
    StringBuffer sb = new StringBuffer();
    if (quoteChar != '\0')
      {
      if (!inString)
        {
        // No quotes present
        sb.append(quoteChar);
        unescapeInto(text, inString, quoteChar, sb);
        sb.append(quoteChar);
        }
      else
        {
        String inner = stripQuotes(text, 
                                      quoteChar);
        unescapeInto(inner, inString, '\0', 
                                           sb);
        }
      }
    else
      unescapeInto(text, inString, quoteChar, sb);
    return sb.toString();
    }

  /**
   * The token is consumed even when its type does not match, and it is attached to the exception.
   */
  public final Token expect(int tokenType)
    {
    Token result = nextToken();
    if (!result.hasType(tokenType))
      throw new UncheckedException(
                            "Bad or missing token", result);
    return result;
    }
    
  /**
   * True for '_' and for letters A to Z in either case; digits give false.
   */
  public static boolean isWordChar(char ch)
    {
    ch = Character.toUpperCase(ch);
    return (ch == '_' 
            || (ch >= 'A' && ch <= 'Z'));
    }
 
  /**
   * A parse failure goes to UncheckedException.wrap rather than propagating as
   * NumberFormatException; result starts at 0.
   */
  public static int parseInt(String source)
    {
    int result = 0;
    try 
      { result = Integer.parseInt(source); }
    catch (NumberFormatException exc)
      { UncheckedException.wrap(exc); }
    return result;
    }
  }
