package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public class SimFile {


  /** ctor */
  public SimFile(String path, boolean hidden, int kind) {
    // resourceName keeps the full path, while name is derived from it by kind.
    resourceName = path;
    this.hidden = hidden;
    switch (kind) {
      case CLASS_RESOURCE: {
        // Keeps the part after the last '/': "dir/sub/a.txt" becomes "a.txt".
        path = path.substring(path.lastIndexOf('/') + 1);
        break;
      }
      case CURSIM: {
        // Keeps the part after the last '.', lowercased: "pkg.Prog" becomes "prog". With no dot,
        // the whole path is lowercased.
        path = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        break;
      }
      default:
        break;
    }
    name = path;
    this.kind = kind;
  }

  public String toString() {
    return name;
  }

  /**
   * get a describing string
   */
  public final String describe() {
    StringBuffer sb = new StringBuffer();
    sb.append("SimFile[");
    if (hidden) sb.append("-");
    // kindNames is indexed by kind, so its order must match the constants 0 to 3.
    sb.append(kindNames[kind]);
    sb.append((": name=" + name + " actual=" + resourceName));
    if (openCount > 0) {
      sb.append(" rc:" + openCount);
    }
    sb.append("]");
    return sb.toString();
  }


  public final String getName() {
    // The last '/' and everything before it are stripped; this name drives ordering and lookup.
    int i = name.lastIndexOf('/');
    return name.substring(i + 1);
  }

  /** get an input stream for the file */
  final InputStream openInput() throws IOException {
    InputStream is = null;
    switch (kind) {
      case DISK: {
        is = new FileInputStream(getFile());
        break;
      }
      case CLASS_RESOURCE: {
        is = Streams.openResource(resourceName);
        break;
      }
      case MASTER_MEMORY_CHUNK: {
        // A memory file can be read only when it has data and no write is in progress; openCount
        // tracks open readers.
        if (buffer == null && data != null) {
          openCount++;
          is = new ByteArrayInputStream(data) {
            public void close() throws IOException {
              super.close();
              openCount--;
            }
          };
        }
        break;
      }
    }
    // CURSIM files, and memory files that are unwritten or being written, reach here and throw.
    if (is == null ) {
      throw new IOException("Can't read from file " + this);
    }
    return is;
  }

  /** get an output stream for the file */
  final OutputStream openOutput() throws IOException {
    OutputStream os = null;
    switch (kind) {
      case DISK: {
        os = new FileOutputStream(getFile());
        break;
      }
      case MASTER_MEMORY_CHUNK: {
        // Writing needs no write in progress and no open reader. The new bytes replace data only
        // when the stream is closed.
        if (buffer == null) {
          if (openCount == 0) {
            buffer = new ByteArrayOutputStream() {
              public void close() throws IOException {
                super.close();
                // Checking buffer makes a second close leave data unchanged.
                if (buffer != null) {
                  data = buffer.toByteArray();
                  buffer = null;
                }
              }
            };
            os = buffer;
          }
        }
        break;
      }
    }
    if (os == null) {
      throw new IOException("Can't write to file " + this + " (" + describe() + ")");
    }
    return os;
  }

  /** get file, constructing it if necessary */
  public final File getFile() {
    if (file == null) {
      // Built from name, which for DISK files is the path as given.
      file = new File(name);
    }
    return file;
  }

  // constants for 'kind'
  public static final int CURSIM = 3;
  public static final int CLASS_RESOURCE = 1;
  public static final int DISK = 0;
  public static final int MASTER_MEMORY_CHUNK = 2;

  /** the file's path in local conventions */
  private String name;

  /** the file's actual pathname: if an applet resource, this has forward slashes */
  public String resourceName;

  /** true if should not be shown in file lists etc */
  public boolean hidden;

  /** if file is in some sort of memory buffer */
  private byte[] data;

  /** if the file is in memory, a buffer to which it is being written, else null */
  private ByteArrayOutputStream buffer;

  /** file, if an actual disk file */
  private File file;

  /** open count */
  private int openCount;

  /**
   * one of
   *  DISK
   *  CLASS_RESOURCE
   *  MASTER_MEMORY_CHUNK
   *  CURSIM
   */
  public int kind;

  private static final String[] kindNames =
          new String[]{"DSK", "JAR", "MEM", "PRG"};

  /**
   * returns a comparator to order files in terms of ascending names
   */
  public static Comparator nameComparator() {
    // Orders by getName only; in a TreeSet, two files with the same getName count as one.
    return  new Comparator() {
      public final int compare(Object a, Object b) {
        SimFile f = (SimFile) a;
        SimFile g = (SimFile) b;
        return f.getName().compareTo(g.getName());
      }
    };
  }

  /** test for file kind */
  public final boolean isKind(int kind) {
    return  this.kind == kind;
  }
}
