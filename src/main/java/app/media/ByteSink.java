package app.media;

/**
 * A message digest: bytes go in through write, and emit puts the 20-byte result at out[off] and
 * starts over.
 */
public interface ByteSink {
  void write(byte b);

  void write(byte[] in, int off, int len);

  void emit(byte[] out, int off);
}
