package base;

import java.io.IOException;
import java.io.InputStream;

public final class 
StringInputStream extends InputStream
  {
  private String text;
  private int position;

  public StringInputStream(String source)
    { super(); text = source; }
    
  public final int read() throws IOException
    {
    int result = -1;
    if (position < text.length())
      {
      result = text.charAt(position);
      ++position;
      }
    return result;
    }

  public final int available()
    { return text.length() - position; }
  }
