/*
 * PushbackCharReader that tracks line and column while counting is enabled and can report the rest
 * of the current line without consuming it. peekLine reads raw characters up to a newline, pushes
 * them back and caches the text until a counted newline clears it. currentToken packages that line
 * with the position into a Token for the tokenizer. Callers turn counting off around reads that
 * must not move the position.
 */
package base;

import java.io.IOException;
import java.io.Reader;

final class
LineReader extends PushbackCharReader
  {
  DfaTokenizer dfa;
  String sourceName;
  int lineNumber;
  public int echoLine;
    // Line counter for the token log.
  int columnNumber;
  public boolean closed;
  private boolean paused;
  private String currentLine;

  public LineReader(Reader inner, String name, DfaTokenizer dfa)
    {
    super(inner);

    // A null name falls back to the reader's toString().
    if (name == null)
      name = inner.toString();
    sourceName = name;
    this.dfa = dfa;
    }


  public final void close() throws IOException
    { 
    if (!closed)
      {
      super.close(); 
      closed = true; 
      }
    }

  public final void setCounting(boolean doEnable)
    { paused = !doEnable; }

  private String peekLine()
    {
    try
      {
      // A cached line is reused; while counting is paused no peek is done and the cached value,
      // possibly null, is returned.
      if (currentLine == null && !paused)
        {
        setCounting(false);
          // Prevent the peeked line from being counted as
          // positional information.
        StringBuffer buffer = new StringBuffer();
        int c;
        while ((c = super.read()) >= 0)
          {
          buffer.append((char)c);
          if (c == '\n') break;
          }
        this.currentLine = buffer.toString();
        unread(currentLine.toCharArray());
        setCounting(true);
        }
      }
    catch (IOException exc)
     { throw new UncheckedException(exc.getMessage()); }

    return currentLine;
    }

  public final int read()
    { 
    int readCode = -1; 
    try
      { 
      readCode = super.read();

      if (readCode >= 0)
        {
        char chr = (char)readCode;
        // Columns count characters since the last counted newline, which resets them to 0.
        if (!paused)
          {
          if (chr == '\n')
            {
            currentLine = null;
            ++lineNumber;
            columnNumber = 0;
            }
          else
            ++columnNumber;
          }
        }
      }
    catch (IOException exc)
      { throw new UncheckedException(exc.getMessage()); }

    return readCode;
    }

  public final Token currentToken()
    {
    String line = peekLine();
    Token result = new Token(
           sourceName, line, lineNumber, columnNumber, 
                                  "", 0, dfa);

    return result;
    }
  }
