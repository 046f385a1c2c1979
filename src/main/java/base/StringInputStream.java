/*
 * InputStream over the bytes of a string, encoded by getBytes() in the platform default charset.
 */
package base;

import java.io.IOException;
import java.io.InputStream;

public final class 
StringInputStream extends InputStream
  {
  private byte[] text;
  private int position;

  public StringInputStream(String source)
    { super(); text = source.getBytes(); }
      // In the encoding that the readers on this stream decode
    
  public final int read() throws IOException
    {
    int result = -1;
    if (position < text.length)
      {
      // Masking returns each byte as 0 to 255, so -1 stays reserved for end of data.
      result = text[position] & 0xFF;
      ++position;
      }
    return result;
    }

  public final int available()
    { return text.length - position; }
  }
