/**
 * Builds lookup tables from two resources and offers integer math helpers. initTables must run
 * before atan2Angle is used. It expands delta-coded bytes into a 520-byte angle table and reads
 * 2048 little-endian ints for the sine table. atan2Angle folds any vector into one octant and
 * looks up its ratio. The class also has a linear congruential random generator, a Newton square
 * root and small clamps.
 */
final class MathTables {
  public static int[] sinTable;
  private static byte[] atanTable;
  private static long randomSeed = 0L;

  public static void initTables() {
    byte[] atanRaw = ResourceLoader.loadBytes("/atan.bin");
    byte[] tmp = new byte[520];

    // Bytes 24 to 31 become entries 512 to 519, which atan2Angle reads when x equals y.
    System.arraycopy(atanRaw, 24, tmp, 512, 8);
    int k = 0;
    int out = 0;

    // eight groups of 64 entries, each a start value plus delta steps chosen by the bits at offset 16
    for (int i = 0; i < 16; i++) {
      // i also moves forward here, so each pass reads one start and delta pair and there are eight
      // passes.
      byte start = atanRaw[(i++)];
      byte delta = atanRaw[i];
      int val = start;
      int mask = 128;
      // Resets for each group, so all eight groups share the same 64-bit step pattern.
      int bitByte = 16;

      for (int n = 0; n < 64; n++) {
        tmp[out + n] = (byte) val;
        if ((atanRaw[bitByte] & mask) != 0) val += delta;
        mask >>= 1;
        if (mask == 0) {
          mask = 128;
          bitByte++;
        }
      }
      out += 64; }
    System.gc();
    atanTable = tmp;

    byte[] raw = ResourceLoader.loadBytes("/sin.bin");
    int[] res = new int[2048];
    // If the resource is absent, the sine table stays all zeros.
    if (raw != null) {
      k = 0;
      int p = 0;
      while (k < 2048) {
        res[k] = (raw[p] & 0xFF | (raw[(p + 1)] & 0xFF) << 8 | 
          (raw[(p + 2)] & 0xFF) << 16 | (raw[(p + 3)] & 0xFF) << 24);

        k++; p += 4;
      }
      System.gc();
    }
    sinTable = res;
  }

  public static int atan2Angle(int x, int y) {
    int flags = 0;
    if (x < 0) {
      flags |= 256; x = -x;
    }
    if (y < 0) {
      flags |= 128; y = -y;
    }
    int result;
    // For equal magnitudes only the sign flags matter, giving entries 512, 514, 516 or 518.
    if (x == y) {
      result = atanTable[512 + (flags >> 6)] & 0xFF;
    } else {
      if (y < x) {
        flags |= 64;

        int tmp = x; x = y; y = tmp;
      }
      if (y == 0)
        result = atanTable[flags] & 0xFF;
      else {
        // The smaller value over the larger value, times 64, falls in 0 to 63. For x=1 and y=2 the
        // index is 32 plus the octant flags.
        result = atanTable[((x << 6) / y + flags)] & 0xFF;
      }
    }
    // The byte result is scaled by 8.
    return result << 3;
  }

  public static int nextRandom()
  {
    // The seed starts at zero, so the sequence is the same every run; the first call gives 12345
    // >> 16, which is 0.
    randomSeed = 1103515245L * randomSeed + 12345L;
    return (int)(randomSeed >> 16); }

  public static int sqrt(int x) {
    // Zero and negative inputs return 1.
    if (x <= 0) return 1;
    int s = x;
    int res = s;
    do {
      s = res;
      // Newton step (s + x/s)/2, since + binds tighter than >>. It stops when the value no longer
      // falls; for 10 it goes 5, 3, 3 and returns 3.
      res = s + x / s >> 1;
    } while ((res < s) && (res > 0));
    return res;
  }

  public static int clampNonNegative(int x) {
    return x >= 0 ? x : 0;
  }

  public static int clampTo42(int x) {
    return x <= 42 ? x : 42;
  }

  public static int min(int x, int y) {
    return x < y ? x : y;
  }
}
