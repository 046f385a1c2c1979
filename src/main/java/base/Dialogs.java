/*
 * Picks a Completer for file-path prompts and reads a whole text file into a String through
 * Streams. The Completer comes from Streams.opener when one is set, otherwise a FileChooser is
 * used.
 */
package base;

import java.io.IOException;
import java.io.Reader;

/**
 * Locates the dialog service. If the dialog service is not available,
 * returns a default service.
 */

public final class Dialogs {


  public static Completer getDialogService() {
    Completer c = null;
    if (Streams.opener != null) {
      c = Streams.opener.newCompleter();
    }
    // The FileChooser fallback covers both a missing opener and an opener that returns null.
    if (c == null) {
      c = (new FileChooser());
    }
    return c;
  }
  
  
  
  public static String readText(String path) throws IOException {
    return readText(path, false);
  }
  
  private static String readText(String path, boolean isResource) throws IOException {
    StringBuffer s = new StringBuffer();
    Reader r = Streams.openTextReader(path, isResource);
    try {
      for (;;) {
        int c = r.read();
        if (c < 0) break;
        s.append((char) c);
      }
    } finally {
      r.close();
    }
    return s.toString();
  }

}
