package unnamed;

/**
 * A message digest: bytes go in through write, and writeBlock puts the 20-byte result at out[off]
 * and starts over.
 */
public interface ByteSink {
  void write(byte b);

  void write(byte[] in, int off, int len);

  void writeBlock(byte[] out, int off);
}
