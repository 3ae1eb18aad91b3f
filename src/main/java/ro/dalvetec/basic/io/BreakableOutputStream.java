package ro.dalvetec.basic.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose subclasses decide on {@link #close()} what becomes of what was written.
 */
public class BreakableOutputStream extends FilterOutputStream {

  public BreakableOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Passes the whole range in one call; FilterOutputStream would otherwise write it one byte at a
   * time.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }
}
