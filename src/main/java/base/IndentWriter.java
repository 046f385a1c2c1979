/*
 * Writer that forwards characters to out, writing indentWidth copies of fillChar, then
 * trailingChar unless it is the zero char, before the first character following each newline.
 * indentMore and indentLess move the width in steps of 4, never below 0, and each newline also
 * flushes out.
 */
package base;

import java.io.IOException;
import java.io.Writer;

public final class
IndentWriter extends Writer
  {
  private char fillChar;
  private char trailingChar;
  private boolean atLineStart;
  private int indentWidth;
  private Writer out;

  public final void indentMore()
    { indentWidth += 4; }

  public final void indentLess()
    { indentWidth = Math.max(0, indentWidth-4); }

  private void setFill(char fillChar, char trailingChar)
    { this.fillChar = fillChar; this.trailingChar = trailingChar; }

  public IndentWriter(Writer out)
    { this.out = out; setFill(' ', (char)0); }

  public final void write(int c) throws IOException
    {
    if (atLineStart)
      {
      for (int i = 0; i < indentWidth; ++i)
        out.write(fillChar);

      if (trailingChar != (char)0)
        out.write(trailingChar);

      atLineStart = false;
      }
    out.write(c);
    if (c == '\n')
      {
      atLineStart = true;
      flush();
      }
    }

  /**
   * Routes every character through write(int) so indentation also applies inside bulk writes.
   */
  public final void write(char[] cbuf, int off, int len) throws IOException
    {
    for (int k = 0; k < len; ++k)
      write(cbuf[ off++ ]);
    }

  public final void close() throws IOException
    { out.close(); }

  public final void flush() throws IOException
    { out.flush(); }
  }
