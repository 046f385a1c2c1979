package base;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
  A Writer that, upon invocation of its close() method,
  flushes all pending characters.
*/

final class FlushingWriter extends OutputStreamWriter
{
  public
  FlushingWriter(OutputStream out) {
    super(out);
  }


  /**
   * Only flushes, so closing this writer leaves the shared stdout open.
   */
  public final void close() throws IOException {
    flush();
  }
}
