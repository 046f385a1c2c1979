/*
 * Collects written bytes, each cast to one char without charset decoding and with carriage returns
 * dropped. Appends them to a LogArea at each newline, once more than 300 chars are buffered, or on
 * flush, then trims old text and scrolls to the end.
 */
package base;

import java.io.IOException;
import java.io.OutputStream;

final class TextAreaOutputStream  extends OutputStream  {  
  private LogArea target;
  private StringBuffer buffer = new StringBuffer();

  TextAreaOutputStream(LogArea area) {
    target = area;
    clearBuffer();
  }

  private void clearBuffer() {
    buffer.setLength(0);
  }
  
  public final void write(int b) throws IOException {  
    char ch = (char)b;
    
    if (b == '\r')
      return;
      buffer.append(ch);
      if (ch == '\n' || buffer.length() > 300)
        flush();  
  }
  
  public final void flush() {
      appendText(buffer.toString());
      clearBuffer();
  }

  private final void appendText(String text) {
        target.append(text);
        target.trimOldText();
        target.scrollToEnd();
  }
}
