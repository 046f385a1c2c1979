/*
 * Static helpers for assertions that print a short stack trace and exit, stack trace formatting,
 * padding, truncation and number formatting. Three NumberLayout instances set up a NumberFormat in
 * instance initializers. integerFormat (no grouping, width 6) backs formatInt and formatAligned.
 * padNumber left-pads text to a width and, when asked, blanks a trailing decimal part that is all
 * zeros.
 */
package base;

import java.text.NumberFormat;
import java.util.HashMap;

/** Utility methods for object to string conversion */
public final class TextUtil
{
  /**
   * Pairs a NumberFormat with the column width used to pad its output.
   */
  private static class NumberLayout
  {
    public NumberFormat format = NumberFormat.getInstance();
    public int width;
  }

  private static HashMap layouts = new HashMap();
  private static NumberLayout numberLayout =
    new NumberLayout()
    {
      {
        // preferCompact is fixed to false, so this layout always shows exactly two fraction digits
        // with width 9 (6 integer digits, the point and 2 decimals).
        boolean preferCompact = false;
        int w;
        if (!preferCompact)
        {
          format.setMaximumFractionDigits(2);
          format.setMinimumFractionDigits(2);
          format.setGroupingUsed(false);
          w = 6 + 1 + 2;
        }
        else
        {
          format.setGroupingUsed(false);
          w = 6;
        }
        width = w;
      }
    };

  private static NumberLayout integerFormat =
    new NumberLayout()
    {
      {
        // preferCompact is fixed to true, so only grouping is turned off and the width is 6.
        boolean preferCompact = true;
        int w;
        if (!preferCompact)
        {
          format.setMaximumFractionDigits(0);
          format.setMinimumFractionDigits(0);
          format.setGroupingUsed(false);
          w = 6 + 1 + 0;
        }
        else
        {
          format.setGroupingUsed(false);
          w = 6;
        }
        width = w;
      }
    };

  private static NumberLayout shortFormat =
    new NumberLayout()
    {
      {
        boolean preferCompact = false;
        int w;
        if (!preferCompact)
        {
          format.setMaximumFractionDigits(2);
          format.setMinimumFractionDigits(2);
          format.setGroupingUsed(false);
          w = 6 + 1 + 2;
        }
        else
        {
          format.setGroupingUsed(false);
          w = 6;
        }
        width = w;
      }
    };

  // -----------------------------------------------------------------------
  // -------------------------------- Statics ------------------------------
  // -----------------------------------------------------------------------

  /** Returns part of the current stack trace as a string. */
  private static String traceFrom(int startLevel,int levelCount) {
    // The added 1 skips traceFrom's own frame. With check passing startLevel 1, output starts at
    // the caller of check.
    return formatStackTrace(1 + startLevel, levelCount, new Throwable());
  }

  /** Returns part of a throwable's stack trace as a string */
  public static String formatStackTrace(int startLevel, int levelCount, Throwable t) {
    StringBuffer sb = new StringBuffer();
    StackTraceElement[] arr = t.getStackTrace();
    int i = startLevel;
    int max = startLevel + levelCount;
    while (i < max && i < arr.length) {
      StackTraceElement e = arr[i];
      String className = e.getClassName();
      // Keeps only the simple class name. Each entry reads like "Forest.link:751", and a newline
      // follows each entry only when more than one level was asked for.
      className = className.substring(className.lastIndexOf('.') + 1);
      sb.append(className);
      sb.append(".");
      sb.append(e.getMethodName());
      sb.append(":");
      sb.append(e.getLineNumber());
      if (levelCount > 1)
        sb.append("\n");
      i++;
    }
    return sb.toString();
  }


  private TextUtil() {
  }

  public static void checkWithMessage(boolean condition,String message) {
    if (!condition) {
      System.out.println("ASSERTION FAILED: " + message);
      System.out.println(traceFrom(1,12));
      // Ends the JVM with status 1 instead of throwing.
      System.exit(1);

    }
  }

  public static void check(boolean condition) {
    if (!condition) {
      System.out.println("ASSERTION FAILED:");
      System.out.println(traceFrom(1,12));
      System.exit(1);

    }
  }

  public static int mod(int a,int b) {
    int result = a % b;
    // Moves a negative remainder into range for positive b: mod(-7, 3) gives -7 % 3 = -1, then -1
    // + 3 = 2.
    if (result < 0) result += b;
    return result;
  }

  /** Pads text with spaces up to length n; a negative n pads on the left */
  public static String padRight(String text,int n) {
    StringBuffer sb = new StringBuffer();
    sb.setLength(0);
    // A non-negative n pads on the right to total length n. A negative n pads on the left to width
    // -n, e.g. ("ab", -5) gives "   ab". Longer text is kept whole and gets no padding.
    if (n >= 0) {
      sb.append(text);
      sb = TextUtil.padBuffer(sb,n);
    } else {
      sb = padBuffer(sb,-n - text.length());
      sb.append(text);
    }
    return sb.toString();
  }

  public static String truncate(String message,int maxlen,boolean showEllipsis) {
    if (message.length() > maxlen) {
      StringBuffer sb = new StringBuffer(message);
      // With maxlen below 3 the ellipsis is dropped, since it would not fit. Otherwise the result
      // is exactly maxlen long: ("abcdefgh", 6, true) gives "abc...".
      if (showEllipsis && maxlen < 3)
        showEllipsis = false;

      if (showEllipsis)
        maxlen -= 3;
      sb.setLength(maxlen);
      if (showEllipsis)
        sb.append("...");
      message = sb.toString();
    }
    return message;
  }


  /**
   * Shared cache that grows to the largest count ever requested.
   */
  private static StringBuffer spacesCache = new StringBuffer();

  /** Returns string of n blanks */
  public static String spaces(int n) {
    if (n <= 0)
      return "";
    while (spacesCache.length() < n)
      spacesCache.append(' ');
    return spacesCache.substring(0,n);
  }

  //////////////

  public static String formatInt(int i)
  {
    return formatCompact(i);
  }

  /** Formats an int right-aligned to the given width */
  public static String formatAligned(int n,int width)
  {
    return padNumber(width,integerFormat.format.format(n).trim(),true);
  }

  private static String padNumber(int width,/** @param text */String nText,/** @param trimZeros */boolean trimZeros)
  {
    StringBuffer sb;

    sb = new StringBuffer();
    // spaces returns "" for a count of zero or less, so text wider than the width is left
    // unpadded.
    padBuffer(sb,width-nText.length());
    sb.append(nText);
    if (trimZeros) {
      // Scans back over trailing zeros; if the first other character is '.', the point and
      // everything after it become spaces, keeping the width. "  3.00" becomes "  3   ", while
      // "2.50" and "100" stay as they are.
      for (int i = sb.length() - 1; i >= 0; i--)
        if (sb.charAt(i) == '.') {
          for (; i < sb.length(); i++)
            sb.setCharAt(i,' ');
          break;
        }
        else if (sb.charAt(i) != '0')
          break;
    }
    return sb.toString();
  }

  /** Pads string buffer with whitespace */
  public static StringBuffer padBuffer(StringBuffer buffer,int n)
  { buffer.append(spaces(n - buffer.length())); return buffer;
  }

  private static String formatCompact(int obj)
  {
    String s = integerFormat.format.format(obj);
    // Pads to integerFormat's width of 6: 42 gives "    42".
    return padNumber(integerFormat.width,s,true);
  }


}
