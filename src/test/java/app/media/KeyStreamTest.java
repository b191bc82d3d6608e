/*
 * Checks KeyStream's output against blocks computed here with the platform's SHA-1, using one
 * helper that hashes parts in order and another that encodes a long as 8 bytes, least significant
 * first.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class KeyStreamTest {
  private static byte[] sha1(byte[]... parts) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    for (byte[] p : parts) {
      md.update(p);
    }
    return md.digest();
  }

  private static byte[] le(long v) {
    byte[] b = new byte[8];
    for (int i = 0; i < 8; i++) {
      // Byte i holds bits 8i to 8i+7, so le(1) is 01 followed by seven zero bytes.
      b[i] = (byte) (v >>> (8 * i));
    }
    return b;
  }

  /** Block n is SHA-1(counter n, little-endian || previous block || key), the key SHA-1(seed || old key). */
  @Test
  public void fillsBlocksThroughSha1() throws Exception {
    KeyStream stream = new KeyStream(new Sha1());
    stream.writeLong(7);
    byte[] out = new byte[30];
    stream.fill(out);
    // The previous block starts as 20 zero bytes; 30 output bytes take all of block 1 and the
    // first 10 bytes of block 2.
    byte[] zero = new byte[20];
    byte[] key = sha1(le(7), zero);
    byte[] b1 = sha1(le(1), zero, key);
    byte[] b2 = sha1(le(2), b1, key);
    byte[] expected = new byte[30];
    System.arraycopy(b1, 0, expected, 0, 20);
    System.arraycopy(b2, 0, expected, 20, 10);
    assertArrayEquals(expected, out);
  }
}
