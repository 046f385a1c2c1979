package base;

public final class 
TextPosition
  {
  // Lines of text with a movable offset.

  private ItemList lines = new ItemList();
  int offset;
  String text;

  final void addLine(String text)
    { lines.add(text); }

  final String getLine(int n)
    { return lines.stringAt(n); }

  public final int lineCount()
    { return lines.count; }

  final void advance(int delta)
    { offset = TextUtil.wrapIndex(offset + delta, lineCount()); }
  }
