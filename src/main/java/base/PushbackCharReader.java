package base;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class
PushbackCharReader extends PushbackReader
  {
  // A PushbackReader whose pushed-back characters are kept
  // in a queue, without a size limit.

  private RingQueue pushback;

  public PushbackCharReader(Reader inner)
    {
    super(inner);
    pushback = new RingQueue();
    }

  /**
   * Built on read() so pushed-back characters come first. Returns -1 only when nothing at all was
   * read; otherwise the count, which is short at end of input.
   */
  public int read(char[] cbuf, int offset, int length) 
                                     throws IOException
    {
    int readCount = 0;
    while (readCount < length)
      {
      int c = read();
      if (c < 0)
        {
        if (readCount == 0) readCount = -1;
        break;
        }

      cbuf[ offset + readCount ] = (char)c;
      ++readCount;
      }
    return readCount;
    }

  /**
   * After close the queue is gone, so later read or unread calls fail with NullPointerException.
   */
  public void close() throws IOException
    { 
    super.close(); 
    pushback = null;
    }

  /**
   * Pushed-back characters are always consumed before the inner reader is touched.
   */
  public int read() throws IOException
    {
    int result;
    if (!pushback.isEmpty())
      result = pushback.dequeueInt();
    else
      result = super.read();
    return result;
    }

  public void unread(char[] cbuf, int offset, int length)
    {
    // Insert backwards so that the characters are read
    // back in their original order.
    for (int k = offset + length-1; k >= offset; --k)
      pushback.enqueueInt(cbuf[ k ], true);
    }

  public void unread(char[] cbuf)
    { unread(cbuf, 0, cbuf.length); }

  public void unread(int c)
    {
    if (c >= 0)
      // Negative values (EOF) are not pushed back.
      pushback.enqueueInt(c, true); 
    }
  }
