/*
 * Monospaced, grey JTextArea for log output that can drop its oldest text once it grows past
 * maxLength.
 */
package base;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextArea;

public class 
LogArea extends JTextArea
  {
  private static Font monoFont;

  private int maxLength;

  public LogArea(int maxLength)
    {
    this.maxLength = maxLength;
    styleArea(this);
    }

  public final int textLength()
    { return getDocument().getLength(); }

  public final void clearText()
    { setText(""); }

  public final void scrollToEnd()
    { setCaretPosition(textLength()); }

  public final void trimOldText()
    {
    // A negative maxLength disables trimming; otherwise text is cut from the start only when it is
    // at least 5000 characters over, e.g. with limit 10000, length 14999 keeps all and 15000
    // removes the first 5000.
    if (maxLength >= 0)
      {
      int excess = textLength() - maxLength;
        // Actual length to remove
      if (excess >= 5000)
        replaceRange("", 0, excess);
      }
    }

  public static void styleArea(JTextArea area)
    {
    area.setFont(getMonoFont());
    area.setBackground(new Color(230, 230, 230));
    }

  static Font getMonoFont()
    {
    if (monoFont == null) 
      // a default
      monoFont = new Font("Monospaced", Font.PLAIN, 16);
    return monoFont;
    }
  }
