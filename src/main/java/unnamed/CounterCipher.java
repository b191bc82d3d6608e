/*
 * Produces bytes by feeding a block counter, the previous output block and a 20-byte counter block
 * into a ByteSink, then handing the 20-byte array to writeBlock. The sink keeps its state between
 * calls. Every tenth block the counter block is mixed again together with a rekey count. All
 * public methods lock on the instance.
 */
package unnamed;

public final class CounterCipher {

  private ByteSink sink;
  private byte[] counterBlock;
  private long blockIndex;
  private long rekeyCount;
  private static long rekeyInterval;
  private byte[] keyStream;

  static {
    Static.regClass(2);
    cinitclone();
  }

  public CounterCipher(ByteSink sink) {
    blockIndex = 1L;
    rekeyCount = 1L;
    this.sink = sink;
    counterBlock = new byte[20];
    keyStream = new byte[20];
  }

  /**
   * Mixes param into the counter block, holding the lock so it cannot interleave with nextBytes.
   */
  public final void writeHeader(long param) {
    synchronized (this) {
      writeLong(param);
      writeBytes(counterBlock);
      flushBlock(counterBlock);
    }
  }

  /**
   * Overwrites all of input with generated bytes; the old content is not read. Each call takes a
   * fresh block first, so 45 bytes use three blocks and an empty array still uses one.
   */
  public final void nextBytes(byte[] input) {
    int offset = 0;
    int length = input.length;
    synchronized (this) {
      int idx = 0;
      refill();
      for (int i = offset; i != offset + length; i++) {
        if (idx == keyStream.length) {
          refill();
          idx = 0;
        }
        input[i] = keyStream[idx++];
      }
    }
  }

  private void refill() {
    writeLong(blockIndex++);
    writeBytes(keyStream);
    writeBytes(counterBlock);
    flushBlock(keyStream);

    // With an interval of 10 the counter block is mixed again when blockIndex reaches 10, 20 and
    // so on. cinitclone must have set a nonzero interval first, since 0 makes this modulo throw
    // ArithmeticException.
    if (blockIndex % rekeyInterval == 0L) {
      writeBytes(counterBlock);
      writeLong(rekeyCount++);
      flushBlock(counterBlock);
    }
  }

  private void writeLong(long value) {
    // Writes the eight bytes low byte first.
    for (int i = 0; i != 8; i++) {
      sink.write((byte) value);
      value >>>= 8;
    }
  }

  private void writeBytes(byte[] data) {
    sink.write(data, 0, data.length);
  }

  private void flushBlock(byte[] data) {
    sink.writeBlock(data, 0);
  }

  public static void cinitclone() {
    rekeyInterval = 10L;
  }

  public static void clears() {
    rekeyInterval = 0L;
  }
}
