package base;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/** for managing the content of SimFile's */
public final class SimFileManager {

  /** the "files" of the system. */
  private TreeSet files;

  /** construct an empty file set, ordered by name */
  public SimFileManager() {
    // Because of the comparator, a file whose getName matches an existing one is not added.
    files = new TreeSet(SimFile.nameComparator());
  }

  /** iterate over all files*/
  public final Iterator iterator() {
    return files.iterator();
  }
  /** get all files that should be visible */
  public final SimFile[] getVisibleFiles() {
    DynamicArray vf = new DynamicArray();
    for (Iterator i = iterator(); i.hasNext();) {
      SimFile f = (SimFile) i.next();
      if (f.hidden) continue;
      vf.add(f);
    }
    return  (SimFile[]) vf.toArray(SimFile.class);
  }

  /** get an output stream to a file, creating it if necessary */
  public final OutputStream openForWrite(String path) throws IOException {
    SimFile f = findFile(path);
    if (f == null) {
      // New files are visible memory files. They are registered before openOutput, so a file stays
      // listed even if opening fails.
      f = new SimFile(path, false, SimFile.MASTER_MEMORY_CHUNK);
      addFile(f);
    }
    return f.openOutput();
  }

  /** add a new file to the list */
  private void addFile(SimFile f) {
    files.add(f);
  }

  /** get an input stream to a file */
  public final InputStream openForRead(String path) throws IOException {
    SimFile f = findFile(path);
    if (f == null) {
      throw new FileNotFoundException("File not found: " + path);
    }
    return f.openInput();
  }

  /** list the files with a stdout */
  public final void listNames() {
    for (Iterator i = iterator(); i.hasNext();) {
      SimFile f = (SimFile) i.next();
      if (f.hidden) continue;
      Streams.stdout.println(f.getName());
    }
  }

  /**
   * Loads the file manager's files table from the list "appletdir.txt", if
   * possible. This method quietly completes if no such file is present.
   */
  final void loadAppletDir() throws IOException {
    BufferedInputStream in = null;
    try {
      in = Streams.openResource("appletdir.txt");
    } catch (FileNotFoundException fnf) {
      Streams.stdout.println("appletdir.txt not found");
    }

    //  appletdir.txt does not need to be present
    if (in != null) {
      Reader reader = null;
      try {
        reader = new InputStreamReader(in);
        Tokenizer input = new Tokenizer(reader);

        for (;;) {
          String line = input.readLine();
          if (line == null) break;
          boolean hidden = false;
          String s = null;
          Tokenizer tk = new Tokenizer(line);
          boolean isProgram = false;
          //      entry may be prepended with '-' or '!' for hidden files
						if (tk.peekChar() == '#') continue;
          // Leading '-' marks a hidden resource and '!' a hidden CURSIM program; several markers
          // may precede the name. A line with no name adds nothing.
          while (!tk.skipWhitespace()) {
            char c = (char) tk.peekChar();
            if (c == '-') {
              hidden = true;
              tk.readChar();
            } else if (c == '!') {
              hidden = isProgram = true;
              tk.readChar();
            } else {
              s = tk.nextString(true);
              break;
            }
          }
          if (s != null) {
            if (isProgram) {
              addFile(new SimFile(s, true, SimFile.CURSIM));
            } else {
              addFile(new SimFile(s, hidden, SimFile.CLASS_RESOURCE));
            }
          }
        }
      } finally {
        // Closing the reader also closes the wrapped input stream.
        reader.close();
      }
    }
  }

  /** find a SimFile by path */
  private SimFile findFile(String path) {
    return findFile(path, false);
  }

  /**
   * find a SimFile by path
   * @param path the pathname to find
   * @param ignoreCase if true, searches case-insensitively
   * @return the file, or null if not found
   */
  public final SimFile findFile(String path, boolean ignoreCase) {
    SimFile f = null;
    // The probe SimFile only supplies a name to compare; only the first entry at or after it is
    // checked for a match.
    SortedSet tail = files.tailSet(new SimFile(path, false, SimFile.DISK));
    if (!tail.isEmpty()) {
      SimFile s = (SimFile) tail.first();
      if (ignoreCase ? s.getName().equalsIgnoreCase(path) : s.getName().equals(path)) {
        f = s;
      }
    }
    return f;
  }


}
