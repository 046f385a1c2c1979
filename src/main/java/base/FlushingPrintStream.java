package base;

import java.io.OutputStream;
import java.io.PrintStream;

/**
  A print stream that, upon invocation of its close() method,
  flushes all pending characters.
*/

final class FlushingPrintStream extends PrintStream
{
  public FlushingPrintStream(OutputStream out) {
    super(out);
  }

  /**
   * Only flushes; the underlying stream stays open for further writes.
   */
  public final void close() {
    flush();
  }
}
