/*
 * Produces bytes by feeding a counter, the previous 20-byte output block and an internal key into
 * a ByteSink, then having the sink emit a new block. writeLong mixes a caller value into the key.
 * fill copies successive blocks into the caller's array, and every rekeyInterval blocks the key is
 * refreshed the same way. The methods are synchronized because they share the key, counters and
 * block.
 */
package app.media;

public final class KeyStream
{
  private static long rekeyInterval; 
  private ByteSink sink; 
  private byte[] key; 
  private long counter; 
  private long blockCounter; 
  private byte[] outputBlock; 
  public KeyStream(ByteSink sink)
  {
    this.sink = sink;
    this.key = new byte[20];
    this.blockCounter = 1;
    this.outputBlock = new byte[20];
    this.counter = 1;
  }
  public final synchronized void writeLong(long value)
  {
    writeLongBytes(value);
    writeBytes(key);
    writeBlock(key);
  }
  public final synchronized void fill(byte[] output)
  {
    int index = 0;
    int length = output.length;
    advance();
    for (int i = 0; i != length; i++)
    {
      if (index == outputBlock.length)
      {
        advance();
        index = 0;
      }
      output[i] = outputBlock[index++];
    }
  }
  private void advance()
  {
    writeLongBytes(counter++);
    writeBytes(outputBlock);
    writeBytes(key);
    writeBlock(outputBlock);
    // every rekeyInterval blocks the key itself is refreshed
    if (counter % rekeyInterval == 0)
    {
      writeBytes(key);
      writeLongBytes(blockCounter++);
      writeBlock(key);
    }
  }
  private void writeLongBytes(long value)
  {
    // Writes the least significant byte first.
    for (int i = 0; i != 8; i++)
    {
      sink.write((byte)value);
      value >>>= 8;
    }
  }
  private void writeBytes(byte[] bytes)
  {
    sink.write(bytes, 0, bytes.length);
  }
  private void writeBlock(byte[] block)
  {
    sink.emit(block, 0);
  }
  static
  {
    Static.regClass(2);
    cinitclone();
  }
  public static void cinitclone()
  {
    rekeyInterval = 10;
  }
  public static void clears()
  {
    rekeyInterval = 0;
  }
}
