package base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;

/**
  Helpers for opening I/O streams.
*/

public final class Streams  {

  static boolean enabled;

  /** Standard input to use if input stream is not explicitly specified. */
  public static InputStream stdin = new BufferedInputStream(System.in) {
    // Closing a reader built on stdin leaves System.in open.
    public final void close() {
      // this keeps us from closing System.in
    }
  };
  
  /** Standard output to use if output stream is not explicitly specified. */
  public static PrintStream stdout = 
  new PrintStream(System.out, true) {
    // Autoflushing; close only flushes so System.out stays open.
    public final void close() {
      flush();
    }
  };
  
  
  /**
   * Gets enabled status.
   * @return true if enabled
   */
  public static boolean getEnabled() {
    return enabled;
  }
  
  private static InputStream openInput(String path, boolean resource)
  throws IOException {
    InputStream stream = null;

    // A registered opener gets every non-resource path, including null. Resources never go through
    // it.
    if (!resource && opener != null)
      stream = opener.openInput(path);
    else if (path == null)
      stream = stdin;
    else if (resource)
      stream = openResource(path);
    else
      stream = new BufferedInputStream(new FileInputStream(path));
    return stream;
  }

  /**
    Opens a designated file as a Reader.

    @param path
      If null, stdin is returned
    @param isResource
      If true, the file is assumed to be a resource
    @return
      the Reader
  */

  public static Reader openTextReader(String path, boolean isResource)
  throws IOException {
    // Decodes with the platform default charset.
    return new InputStreamReader(openInput(path,isResource));
  }

  /**
    Opens a designated file as a Reader.

    @param path
      If null, stdin is returned
    @return
      the Reader
  */
    
  public static Reader openReader(String path)
  throws IOException {
    return openTextReader(path, false);
  }

  private static OutputStream openOutput(String path) throws IOException {
    OutputStream s = null;
    // The opener also receives a null path, so stdout is bypassed when one is set.
    if (opener != null) {
      s = opener.openOutput(path);
    } else if (path == null)
      s = stdout;
    else
      s = new BufferedOutputStream(new FileOutputStream(path));
    return s;
  }

  /**
   * Opens a Writer for writing to a specified file, or to
   * stdout if no file name is specified.
   * @param path name of the file
   * @return the Writer
   */
  public static Writer openWriter(String path)
  throws IOException {
    OutputStreamWriter wtr = null;

    // Wrapped so closing the writer flushes without closing the shared stream.
    if (path == null)
      wtr = new FlushingWriter(openOutput(path));
    else
      wtr = new OutputStreamWriter(openOutput(path));
    return wtr;
  }

  /**
    Opens a resource.
  */
  public static BufferedInputStream openResource(String resourcePath)
  throws IOException {
    return openClassResource(callerClass,resourcePath);
  }

  private static Class callerClass;

  /** 
    Establish the caller's class as the default for resource
    access.
  */
  public static void registerCaller(Object caller) {
    // Only the first registration counts. A null caller before any registration throws
    // NullPointerException.
    if (callerClass == null)
      callerClass = (caller instanceof Class) ? (Class)caller
                                              : caller.getClass();
  }

  /** Find and open a resource associated with a class. */

  private static BufferedInputStream openClassResource(Class cls, String path)
  throws IOException {
    BufferedInputStream s;
    // Without a registered class the path is opened as a plain file.
    if (cls == null)
      s = new BufferedInputStream(new FileInputStream(path));
    else {
      // Relative paths resolve against the class's package; a leading "/" resolves from the
      // classpath root.
      InputStream resourceStream = cls.getResourceAsStream(path);
      if (resourceStream == null)
        throw
          new FileNotFoundException("openResource failed: " + path);
      s = new BufferedInputStream(resourceStream);
    }
    return s;
  }
  
  static Shell opener = null;
  
  /**
   * Sets global stdout; the console panel uses this.
   * @param newStdout the new standard output stream
   */
  static void setStdout(PrintStream newStdout) {
    // Affects only streams opened afterwards; earlier writers keep the old stream.
    stdout = newStdout;
  }
}
