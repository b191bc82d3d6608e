/*
 * Hashes bytes into a 20-byte SHA-1 digest. Each write buffers into block and runs compress
 * whenever 64 bytes are held, folding them into the five state words h; emit pads the message,
 * flushes the last block and writes the digest big-endian, then resets so the same instance can
 * hash a new message.
 */
package app.media;

/**
 * SHA-1 (FIPS 180) as a ByteSink.
 */
public final class Sha1 implements ByteSink {
  private final int[] h = new int[5];
  private final int[] w = new int[80];
  private final byte[] block = new byte[64];
  private int blockLength;
  private long length;

  public Sha1() {
    reset();
  }

  private void reset() {
    h[0] = 0x67452301;
    h[1] = 0xEFCDAB89;
    h[2] = 0x98BADCFE;
    h[3] = 0x10325476;
    h[4] = 0xC3D2E1F0;
    blockLength = 0;
    length = 0;
  }

  public final void write(byte b) {
    block[blockLength++] = b;
    length++;
    if (blockLength == 64) {
      compress();
      blockLength = 0;
    }
  }

  public final void write(byte[] in, int off, int len) {
    for (int i = 0; i < len; i++) {
      write(in[off + i]);
    }
  }

  public final void emit(byte[] out, int off) {
    // Taken before padding, since the padding writes below also count into length.
    long bits = length << 3;
    write((byte) 0x80);
    // After 60 data bytes the 0x80 ends at 61, so the zeros fill to 64, compress, and continue to
    // 56 in a new block.
    while (blockLength != 56) {
      write((byte) 0);
    }
    for (int i = 56; i >= 0; i -= 8) {
      write((byte) (bits >>> i));
    }
    for (int i = 0; i < 20; i++) {
      out[off + i] = (byte) (h[i >> 2] >>> (24 - 8 * (i & 3)));
    }
    reset();
  }

  private void compress() {
    for (int i = 0; i < 16; i++) {
      // The first byte needs no mask: shifting by 24 discards its sign-extension bits.
      w[i] = (block[4 * i] << 24) | ((block[4 * i + 1] & 0xFF) << 16)
          | ((block[4 * i + 2] & 0xFF) << 8) | (block[4 * i + 3] & 0xFF);
    }
    for (int i = 16; i < 80; i++) {
      int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
      w[i] = (x << 1) | (x >>> 31);
    }
    int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 80; i++) {
      int f;
      int k;
      if (i < 20) {
        f = (b & c) | (~b & d);
        k = 0x5A827999;
      } else if (i < 40) {
        f = b ^ c ^ d;
        k = 0x6ED9EBA1;
      } else if (i < 60) {
        f = (b & c) | (b & d) | (c & d);
        k = 0x8F1BBCDC;
      } else {
        f = b ^ c ^ d;
        k = 0xCA62C1D6;
      }
      int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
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
  }
}
