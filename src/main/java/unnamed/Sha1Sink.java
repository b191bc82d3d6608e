/*
 * Computes SHA-1 digests as a ByteSink. Bytes are buffered in a 64-byte block, compress folds each
 * full block into the five-word state h, and writeBlock pads the message, writes the 20-byte
 * digest and resets, so the same sink can then hash another message.
 */
package unnamed;

/**
 * SHA-1 (FIPS 180-1) as a ByteSink.
 */
public final class Sha1Sink implements ByteSink {
  private final int[] h = new int[5];
  private final int[] w = new int[80];
  private final byte[] block = new byte[64];
  private int blockLen;
  private long count;

  public Sha1Sink() {
    reset();
  }

  private void reset() {
    h[0] = 0x67452301;
    h[1] = 0xEFCDAB89;
    h[2] = 0x98BADCFE;
    h[3] = 0x10325476;
    h[4] = 0xC3D2E1F0;
    blockLen = 0;
    count = 0;
  }

  public void write(byte b) {
    block[blockLen++] = b;
    count++;
    if (blockLen == 64) {
      compress();
    }
  }

  public void write(byte[] in, int off, int len) {
    for (int i = off; i < off + len; i++) {
      write(in[i]);
    }
  }

  public void writeBlock(byte[] out, int off) {
    // The bit length is taken before padding, because the padding writes below also raise count.
    long bits = count << 3;
    write((byte) 0x80);
    // If the 0x80 byte filled the block past 56, the zeros run through compress into the next
    // block.
    while (blockLen != 56) {
      write((byte) 0);
    }
    for (int i = 56; i >= 0; i -= 8) {
      write((byte) (bits >>> i));
    }
    for (int i = 0; i < 20; i++) {
      // Big-endian output: i=5 takes h[1] shifted right by 16.
      out[off + i] = (byte) (h[i >> 2] >>> (24 - (i & 3) * 8));
    }
    reset();
  }

  private void compress() {
    for (int i = 0; i < 16; i++) {
      // The first byte needs no mask, since the shift by 24 drops its sign bits.
      w[i] = (block[i * 4] << 24) | ((block[i * 4 + 1] & 0xFF) << 16)
          | ((block[i * 4 + 2] & 0xFF) << 8) | (block[i * 4 + 3] & 0xFF);
    }
    for (int i = 16; i < 80; i++) {
      int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
      w[i] = (x << 1) | (x >>> 31);
    }
    int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 80; i++) {
      int f;
      if (i < 20) {
        f = ((b & c) | (~b & d)) + 0x5A827999;
      } else if (i < 40) {
        f = (b ^ c ^ d) + 0x6ED9EBA1;
      } else if (i < 60) {
        f = ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC;
      } else {
        f = (b ^ c ^ d) + 0xCA62C1D6;
      }
      int t = ((a << 5) | (a >>> 27)) + f + e + w[i];
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = t;
    }
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;
    blockLen = 0;
  }
}
