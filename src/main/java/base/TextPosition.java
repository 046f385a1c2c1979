/*
 * Lines stored in a DynamicArray plus an offset; advance shifts the offset and reduces it with
 * TextUtil.mod against the line count.
 */
package base;

public final class 
TextPosition
  {
  // Lines of text with a movable offset.

  private DynamicArray lines = new DynamicArray();
  int offset;
  String text;

  final void addLine(String text)
    { lines.add(text); }

  final String getLine(int n)
    { return lines.getString(n); }

  public final int lineCount()
    { return lines.size; }

  final void advance(int delta)
    { offset = TextUtil.mod(offset + delta, lineCount()); }
  }
