/*
 * Manages a table of packed resources and the app's saved profile. loadRecords reads an index that
 * maps ids to resource slots: ids below SPRITE_ASSET_COUNT pick a variant slot from the current
 * stateBytes through rebuildIndex, and all other ids map to themselves. Callers request entries
 * with setFlags and mark them for release with orFlags, then call loadUpTo or loadAll. Those
 * methods read length-prefixed entries forward through the resource files and decode them by type
 * into objectCache, while getCached decodes lazily from retained raw data. The class also encodes
 * ARGB pixels as PNG, blends colors, parses bitmap fonts, and saves and loads profile fields in
 * record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
  public int[][] sizeTable = { { 1 , 1} , { 4 , 2} , { 6 , 2} , { 20 , 4} , { 20 , 4} , { 20 , 4} , { 6 , 6} , { 6 , 6} , { 6 , 6} , { 6 , 6}};
  public static boolean flagSet = false;
  public static int countA;
  public static int countB;
  public static int countC;
  public static byte[] symbolBytes = { 0x28 , 0x2B , 0x2C , 0x2B};
  public static byte nullMarker = 0;
  public static byte iconMusic = 109; // 'm'
  public static byte iconOn = 110; // 'n'
  public static byte iconLevel = 112; // 'p'
  public static byte markerD = 113; // 'q'
  public static byte markerE = 114; // 'r'
  public static byte closeResourceStream = 115; // 's'
  public static byte iconSfx = 116; // 't'
  public static byte markerG = 117; // 'u'
  public static Vector pendingList;
  public static Image backdropImage;
  public static byte markerI = 127;
  public static byte markerJ = 0;
  public static boolean exitRequested;
  public static int slotA;
  public static int slotB;
  public static int frameCounter2;
  public static int lastKey;
  public static int gameMode;
  public static GameCanvas gameCanvas;
  public static final int[] keyLeftRight = new int[] { 175 , 174};
  public static final short[][] positionTable = new short[][] {
    { 326 , 253},
    { 331 , 213},
    { 245 , 126},
    { 160 , 294},
    { 225 , 256}
  };
  private static final int SPRITE_ASSET_COUNT;
  private static final int RESOURCE_COUNT;
  private static int extraCount;
  private static boolean initDone;
  /**
   * Per-slot request bits: bit 0 keeps raw data and bit 1 keeps the decoded object. Bits 2 and 3,
   * set through orFlags, mark those same two for release on the next loadUpTo pass.
   */
  private static byte[] flagBytes;
  private static String[] resourceNames;
  /**
   * Cumulative entry counts: resource file n holds slots offsetTable[n] up to offsetTable[n+1] -
   * 1, so offsetTable[0] stays 0.
   */
  private static int[] offsetTable;
  /**
   * Decode type per keyed entry, read only when header bit 1 is set and otherwise 0, which
   * decodeBlock treats as raw bytes.
   */
  private static byte[] typeBytes;
  private static byte[][] dataBlocks;
  private static Object[] objectCache;
  /**
   * Maps any id, masked to its low 16 bits, to a slot; keyed ids are refreshed by rebuildIndex and
   * the rest map to themselves.
   */
  private static int[] indexMap;
  /**
   * Slot number of the next entry the open resourceStream would deliver; it only has meaning while
   * that stream is open.
   */
  private static int loadCursor;
  private static DataInputStream resourceStream;
  /**
   * Number of values each state key can take; a keyed entry's combination count is the product
   * over its keys.
   */
  private static byte[] dimensionBytes;
  private static byte[] stateBytes;
  /**
   * Optional per-entry table from a combined state offset to the variant slot actually used, so
   * several combinations can share one slot.
   */
  private static byte[][] shiftBlocks;
  private static byte[][] keyBlocks;
  /**
   * baseIndex[e] is the first id at or past SPRITE_ASSET_COUNT owned by keyed entry e, and
   * baseIndex[e+1] ends its range.
   */
  private static int[] baseIndex;
  /**
   * Keyed entry that owns each slot, used by decodeBlock to find the slot's type.
   */
  private static int[] ownerIndex;
  private static final byte[] pngTemplate;
  public static int[] crcTable2;

  public static App app;
  public static BitmapFont font;
  public static Display display;
  public static String storeName;
  public static byte navIndex;
  public static byte confirmIndex;
  public static byte actionIndex;
  public static byte lastState;
  public static int[] scores;
  public static byte[] headerBytes;
  public static byte[] backupBuffer;
  public static boolean musicEnabled2;
  public static int languageIndex;
  private static Player[] players;
  private static InputStream[] playerStreams;
  public static String profileName;
  public static String lastRankLabel;
  public static String hintText;

  // Reads the resource index: per-entry types, state keys and variant tables,
  // followed by the resource file names and their entry offsets.
  public static final void loadRecords() {
    // A second call would reallocate every table and lose loaded data, so it is refused.
    if (initDone) {
      throw new RuntimeException("RM already initialized");
    }
    try {
      Class.forName("m");

      // Sizes include extraCount, so only ids handed out by allocate before this call fit in these
      // tables.
      typeBytes = new byte[SPRITE_ASSET_COUNT];
      baseIndex = new int[SPRITE_ASSET_COUNT + 1];
      ownerIndex = new int[RESOURCE_COUNT];
      flagBytes = new byte[RESOURCE_COUNT + extraCount];
      dataBlocks = new byte[RESOURCE_COUNT][];
      objectCache = new Object[RESOURCE_COUNT + extraCount];
      indexMap = new int[SPRITE_ASSET_COUNT + RESOURCE_COUNT + extraCount];
      shiftBlocks = new byte[SPRITE_ASSET_COUNT][];
      keyBlocks = new byte[SPRITE_ASSET_COUNT][];

      int entry = 0;
      int next;
      // Variant ids are numbered from SPRITE_ASSET_COUNT up, so ids below it are keyed entries and
      // ids from it on are slots offset by that count.
      baseIndex[0] = next = SPRITE_ASSET_COUNT;
      while (entry < SPRITE_ASSET_COUNT) {
        int combos = 1;
        int maxSlot = 0;
        // Header bit 1 means a type byte follows, bit 2 a key list, and bit 4 that each state
        // combination gets its own slot.
        int header = resourceStream.readUnsignedByte();
        if ((header & 1) != 0) {
          typeBytes[entry] = (byte) resourceStream.readUnsignedByte();
        }
        if ((header & 2) != 0) {
          resourceStream.readFully(keyBlocks[entry] = new byte[resourceStream.readUnsignedByte()]);
          for (int k = -1; ++k < keyBlocks[entry].length;) {
            // Example: keys with 2 and 3 values give combos 6.
            combos *= dimensionBytes[keyBlocks[entry][k]];
          }
          if ((header & 4) != 0) {
            // Dense case: combinations 0 to combos-1 map straight to slots, so combos slots are
            // reserved.
            maxSlot = combos - 1;
          } else if (combos > 1) {
            // Sparse case: one byte per combination names its slot, and the largest named slot
            // sets how many slots are reserved.
            byte[] shifts = new byte[combos];
            shiftBlocks[entry] = shifts;
            resourceStream.readFully(shifts);
            int k = shifts.length;
            while (--k >= 0) {
              if (shifts[k] > maxSlot) {
                maxSlot = shifts[k];
              }
            }
          }
        }
        // The post-decrement makes this run maxSlot+1 times, so an entry without keys still gets
        // one slot.
        while (maxSlot-- >= 0) {
          ownerIndex[next++ - SPRITE_ASSET_COUNT] = entry;
        }
        entry++;
        baseIndex[entry] = next;
      }

      int slot = RESOURCE_COUNT + extraCount;
      while (--slot >= 0) {
        // Slots past the keyed range, including allocated extras, map to themselves.
        indexMap[slot + SPRITE_ASSET_COUNT] = slot;
      }

      resourceNames = new String[resourceStream.readUnsignedShort()];
      offsetTable = new int[resourceNames.length + 1];
      for (int num = -1; ++num < resourceNames.length;) {
        resourceNames[num] = resourceStream.readUTF();
        // Each file stores its entry count, which is accumulated here into start offsets.
        offsetTable[num + 1] = resourceStream.readInt() + offsetTable[num];
      }
      resourceStream.close();
    } catch (Exception ex) { }
    // Resolves every keyed id to its variant under the current stateBytes.
    rebuildIndex();
    initDone = true;
    resourceStream = null;
  }

  public static final void setState(int res, int value) {
    // Changing one state value can move every keyed id, so all of them are re-resolved.
    stateBytes[res] = (byte) value;
    rebuildIndex();
  }

  public static final void rebuildIndex() {
    int idx = SPRITE_ASSET_COUNT;
    while (--idx >= 0) {
      // Subtracting SPRITE_ASSET_COUNT turns the variant's id into a slot index.
      indexMap[idx] = stateIndex(idx) - SPRITE_ASSET_COUNT;
    }
  }

  public static final void setFlags(int res, int value) {
    // Sets request bits on whichever slot the id currently resolves to, replacing its earlier
    // bits.
    flagBytes[indexMap[res & 0xFFFF]] = (byte) value;
  }

  public static final void setFlagsAll(int[] res, int value) {
    int idx = res.length;
    while (--idx >= 0) {
      setFlags(res[idx], value);
    }
  }

  public static final int stateIndex(int res) {
    return computeOffset(res, stateBytes);
  }

  /**
   * Computes the mixed-radix position of the state values over the entry's keys, with the first
   * key least significant. Example: key dimensions 2 and 3 with state values 1 and 2 give 1 + 2*2
   * = 5. A shift table, if present, then maps 5 to the stored slot.
   */
  public static final int computeOffset(int res, byte[] state) {
    int offset = 0;
    byte[] block = keyBlocks[res];
    if (block != null) {
      int factor = 1;
      for (int i = -1; ++i < block.length;) {
        offset += factor * state[block[i]];
        factor *= dimensionBytes[block[i]];
      }

      block = shiftBlocks[res];
      if (block != null) {
        offset = shiftBlocks[res][offset];
      }
    }
    // Returns a global id, not a slot; callers subtract SPRITE_ASSET_COUNT.
    return baseIndex[res] + offset;
  }

  public static final void orFlags(int res, int mask) {
    // Moves the mask into the release bits 2 and 3 that loadUpTo tests.
    mask <<= 2;
    if ((res &= 0xFFFF) < SPRITE_ASSET_COUNT) {
      // A keyed id marks all of its variants, not only the current one.
      for (int i = baseIndex[res]; i < baseIndex[res + 1];) {
        flagBytes[i++ - SPRITE_ASSET_COUNT] |= mask;
      }
    } else {
      flagBytes[indexMap[res]] |= mask;
    }
  }

  public static final void orFlagsAll(int[] res, int mask) {
    int idx = res.length;
    while (--idx >= 0) {
      orFlags(res[idx], mask);
    }
  }

  public static final void setCached(int res, Object value) {
    // Stores into the currently resolved slot; masking with 0xFFFF drops the size bits that
    // allocate puts above bit 16.
    objectCache[indexMap[res & 0xFFFF]] = value;
  }

  public static final byte[] getBlock(int res) {
    return dataBlocks[indexMap[res & 0xFFFF]];
  }

  public static final Object getCached(int res) {
    Object obj = null;
    res &= 0xFFFF;
    // On a miss the raw block must still be retained, since it is decoded again here rather than
    // reread from file.
    if ((obj = objectCache[indexMap[res]]) == null) {
      decodeBlock(indexMap[res], dataBlocks[indexMap[res]]);
      obj = objectCache[indexMap[res]];
    }
    return obj;
  }

  public static final boolean isCached(int res) {
    return objectCache[indexMap[res & 0xFFFF]] != null;
  }

  public static final Image getImage(int res) {
    return (Image) getCached(res);
  }

  public static final String getString(int res) {
    return (String) getCached(res);
  }

  public static final void loadAll() throws Exception {
    // Loads every requested slot, then closes the stream so the next pass starts from the first
    // file.
    loadUpTo(RESOURCE_COUNT - 1);
    resetState();
  }

  public static final void resetState() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (IOException ex) { }
      resourceStream = null;
    }
    // With the stream closed, the cursor must return to 0 to match a freshly opened file.
    loadCursor = 0;
  }

  // Drops entries whose keep bits were cleared, then loads and decodes the
  // requested entries up to endIndex from the resource files in order.
  public static final void loadUpTo(int endIndex) throws Exception {
    int diff = flagBytes.length;
    while (--diff >= 0) {
      // A release bit drops data only when the matching keep bit is clear. Flag 0b0101 gives drop
      // 0 and keeps the raw data, while 0b0100 gives drop 1 and frees it.
      int drop = flagBytes[diff] >> 2 & ~flagBytes[diff];
      // Only real slots hold raw data; extras past RESOURCE_COUNT only hold objects.
      if ((drop & 1) != 0 && diff < RESOURCE_COUNT) {
        dataBlocks[diff] = null;
      }
      if ((drop & 2) != 0) {
        objectCache[diff] = null;
      }
      flagBytes[diff] &= 3;
    }

    int idx = -1;
    // Finds the file holding loadCursor; at an exact boundary it stops one file early, and the
    // loop below steps over it.
    while (offsetTable[++idx + 1] < loadCursor) { }

    for (diff = loadCursor - 1; ++diff <= endIndex;) {
      // Crossing into the next file resets the cursor to that file's first slot and closes the old
      // stream, so the next read opens the new file.
      if (diff == offsetTable[idx + 1]) {
        loadCursor = diff;
        idx++;
        if (resourceStream != null) {
          resourceStream.close();
          resourceStream = null;
        }
      }

      boolean decode = objectCache[diff] == null && (flagBytes[diff] & 2) != 0;
      // Raw data is read when it must be kept or is needed for decoding, and is not already held.
      boolean load = dataBlocks[diff] == null && ((flagBytes[diff] & 1) != 0 || decode);
      byte[] data = dataBlocks[diff];
      if (load) {
        if (resourceStream == null) {
          // Opened through a class's getResourceAsStream, so the names are looked up as
          // application resources.
          resourceStream = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[idx]));
        }

        // Entries are length-prefixed, so earlier unread entries are skipped by their lengths. The
        // stream only moves forward, which is why slots are visited in ascending order.
        int skipCount = diff - loadCursor;
        while (--skipCount >= 0) {
          resourceStream.skip(resourceStream.readInt());
        }

        resourceStream.readFully(data = new byte[resourceStream.readInt()]);
        loadCursor = diff + 1;
      }

      // Data read only for decoding is not kept unless bit 0 asked for it.
      if ((flagBytes[diff] & 1) != 0) {
        dataBlocks[diff] = data;
      }
      if (decode) {
        decodeBlock(diff, data);
      }
      // Requests are consumed and must be set again for the next pass.
      flagBytes[diff] = 0;
    }

    rebuildIndex();
  }

  public static final void decodeBlock(int res, byte[] data) {
    Object obj = null;
    // The type comes from the keyed entry that owns this slot.
    switch (typeBytes[ownerIndex[res]]) {
      case 1:
        obj = Image.createImage(data, 0, data.length);
        break;
      case 2:
      case 3:
      case 4:
      case 6:
        // These types are stored as big-endian ints.
        obj = bytesToInts(data);
        break;
      case 5:
        try {
          obj = readString(data, data.length);
        } catch (Exception ex) { }
        break;
      default:
        // Unknown types, including 0, keep the raw bytes as the object.
        obj = data;
        break;
    }
    objectCache[res] = obj;
  }

  // Converts big-endian byte quadruples into ints.
  public static final int[] bytesToInts(byte[] src) {
    // Walks backward four bytes at a time. For 8 bytes, i is 7 and then 3, filling dst[1] from
    // bytes 4 to 7 and dst[0] from bytes 0 to 3. The length must be a multiple of four.
    int[] dst = new int[src.length >> 2];
    int i = src.length;
    while (i > 0) {
      i--;
      dst[i >> 2] = (src[i] & 0xFF) | (src[i - 1] & 0xFF) << 8 | (src[i - 2] & 0xFF) << 16
        | (src[i - 3] & 0xFF) << 24;
      i -= 3;
    }
    return dst;
  }

  public static final int allocate(int size, String unused) {
    // Precedence makes this (extraCount + RESOURCE_COUNT + SPRITE_ASSET_COUNT) | (size - 1) << 16.
    // The low 16 bits are the first new id and the high bits hold size-1; example: size 3 puts 2
    // << 16 there.
    int resId = extraCount + (RESOURCE_COUNT + SPRITE_ASSET_COUNT) | size - 1 << 16;
    extraCount += size;
    return resId;
  }

  public static final BitmapFont loadFont(byte[] data, int id, int flag, int spacing, int charHeight) {
    // Returns null if parsing fails.
    BitmapFont font = null;
    try {
      font =
        readFont(id, new DataInputStream(new ByteArrayInputStream(data)),
          flag, true, spacing, charHeight);
    } catch (Exception ex) { }
    return font;
  }

  public static final int blendColor(int c1, int c2) {
    int a1 = c1 >> 24 & 0xFF;
    int r1 = c1 >> 16 & 0xFF;
    int g1 = c1 >> 8 & 0xFF;
    int b1 = c1 & 0xFF;
    int a2 = c2 >> 24 & 0xFF;
    int r2 = c2 >> 16 & 0xFF;
    int g2 = c2 >> 8 & 0xFF;
    int b2 = c2 & 0xFF;

    // Combined alpha a1 + a2 - a1*a2/255 never exceeds 255. Example: pure red and pure blue, each
    // with alpha 128, give a = 192 and red and blue 255*128/192 = 170 each, so 0xC0AA00AA.
    int a = a1 + a2 - a1 * a2 / 255;
    // Each channel is an alpha-weighted average whose weights a1 + a2 can exceed a, hence the
    // clamps; a zero alpha yields black.
    int r = a == 0 ? 0 : (r1 * a1 + r2 * a2) / a;
    if (r > 255) {
      r = 255;
    }
    int g = a == 0 ? 0 : (g1 * a1 + g2 * a2) / a;
    if (g > 255) {
      g = 255;
    }
    int b = a == 0 ? 0 : (b1 * a1 + b2 * a2) / a;
    if (b > 255) {
      b = 255;
    }
    return a << 24 | r << 16 | g << 8 | b;
  }

  public static final BitmapFont readFont(int id, DataInputStream dis, int flag, boolean option, int spacing, int charHeight) throws IOException {
    // Layout: glyph count, the chars, five bytes per glyph, then all glyph bitmaps back to back.
    short size = dis.readShort();
    char chars[] = new char[size];
    for (int i = 0; i < size; i++) {
      chars[i] = dis.readChar();
    }

    // five bytes per glyph
    byte widths[] = new byte[5 * size];
    dis.readFully(widths);

    int sum = 0;
    int[] offsets = new int[size];
    for (int i = 0; i < size; i++) {
      int ptr = i * 5;
      // Each glyph bitmap is its width times its second byte in size. Example: width 5 and second
      // byte 7 give 35 bytes, so the next glyph starts 35 bytes later.
      offsets[i] = sum;
      byte w = widths[ptr++];
      sum += w * widths[ptr++];
      ptr++;
      byte extra = widths[ptr];
      ptr++;
      // The fifth byte is raised in place by the width plus the fourth byte before being handed to
      // BitmapFont.
      widths[ptr] += w + extra;
    }

    byte bytes[] = new byte[sum];
    dis.read(bytes);

    return new BitmapFont(id, chars, widths, offsets, bytes, flag, option, spacing, charHeight);
  }

  // Encodes an ARGB pixel array into an uncompressed PNG image.
  public static final byte[] encodePng(int[] src, int lineWidth, boolean hasAlpha) {
    int y = 0;                                      // source index
    int IH = src.length / lineWidth;                // image rows
    int BPP = hasAlpha ? 4 : 3;                     // bytes per pixel
    // Stored deflate blocks hold at most 65535 bytes, so each covers IP whole lines. Example:
    // width 100 with alpha gives 401 bytes per line, so IP is 163 and 200 rows need two blocks.
    int IP = 65535 / (lineWidth * BPP + 1);         // maximum number of lines per stored block
    int ON = (IH - 1) / IP + 1;                     // number of stored blocks
    int CL = IH * (lineWidth * BPP + 1) + ON * 5 + 6; // IDAT length: lines, block headers, zlib header and Adler-32
    // The 57 fixed bytes are 16 template bytes, 13 IHDR data bytes, its CRC, the IDAT length and
    // identifier, the IDAT CRC and 12 IEND bytes.
    byte[] dst = new byte[57 + CL];                 // output .png file
    System.arraycopy(pngTemplate, 0, dst, 0, 16);   // copy 16 bytes from template (up to the IHDR identifier)
    dst[16] = (byte) (lineWidth >> 24);
    dst[17] = (byte) (lineWidth >> 16);
    dst[18] = (byte) (lineWidth >> 8);
    dst[19] = (byte) lineWidth;                     // image width (pixels)
    dst[20] = (byte) (IH >> 24);
    dst[21] = (byte) (IH >> 16);
    dst[22] = (byte) (IH >> 8);
    dst[23] = (byte) IH;                            // image height (rows)
    dst[24] = 8;                                    // bits per channel
    dst[25] = (byte) (hasAlpha ? 6 : 2);            // color type
    dst[26] = 0;                                    // compression
    dst[27] = 0;                                    // filtering
    dst[28] = 0;                                    // interlace
    int o = appendCrc(dst, 12, 29);                 // CRC-32 of IHDR identifier and data

    dst[o++] = (byte) (CL >> 24);
    dst[o++] = (byte) (CL >> 16);
    dst[o++] = (byte) (CL >> 8);
    dst[o++] = (byte) CL;                           // chunk length
    int M = o;          // start of the IDAT identifier, covered by its CRC-32

    dst[o++] = (byte) 'I';
    dst[o++] = (byte) 'D';
    dst[o++] = (byte) 'A';
    dst[o++] = (byte) 'T';                          // "IDAT" identifier

    dst[o++] = 0x78;                                // zlib compression method
    dst[o++] = 0x01;                                // zlib compression flags

    int s1 = 1;
    int s2 = 0;

    while (--ON >= 0) {
      dst[o++] = (byte) (ON == 0 ? 1 : 0);          // last block flag
      int LL = IH > IP ? IP : IH;                   // LL - lines in this block
      int len = LL * (lineWidth * BPP + 1);
      IH -= LL;
      dst[o++] = (byte) len;                        // block length (LEN)
      dst[o++] = (byte) (len >> 8);
      dst[o++] = (byte) ~len;                       // one's complement of the length (NLEN)
      dst[o++] = (byte) (~len >> 8);

      while (--LL >= 0) {
        // Skipping leaves this byte at 0 from the new array, which is filter type None.
        o++;                                        // filter type 0 for the current line

        int x = lineWidth;  // x - pixel index
        while (--x >= 0) {
          int pv = src[y++];                        // pixel value (AARRGGBB)
          dst[o++] = (byte) (pv >> 16);             // red
          dst[o++] = (byte) (pv >> 8);              // green
          dst[o++] = (byte) pv;                     // blue

          if (hasAlpha) {
            dst[o++] = (byte) (pv >> 24);           // alpha
          }
        }
      }

      // The checksum covers the block just written, filter bytes included, reading back len bytes
      // behind o.
      while (len > 0) {
        s1 = (s1 + (dst[o - len] & 0xFF)) % 65521;  // Adler-32, sum 1 (modulo 65521)
        s2 = (s2 + s1) % 65521;                     // Adler-32, sum 2 (modulo 65521)
        len--;
      }
    }

    // zlib stores Adler-32 as s2 then s1, both big-endian.
    dst[o++] = (byte) (s2 >> 8);
    dst[o++] = (byte) s2;                           // Adler-32 checksum
    dst[o++] = (byte) (s1 >> 8);
    dst[o++] = (byte) s1;
    o = appendCrc(dst, M, o);                       // CRC-32 for IDAT identifier and data

    System.arraycopy(pngTemplate, 16, dst, o,
                     12); // copy 12 bytes from template (IEND chunk)
    return dst;
  }

  // Computes and returns a 32-bit CRC checksum.
  public static final int crc32(byte[] buffer, int offset, int length) {
    // Starts from all ones and inverts at the end; crcTable2 must hold 256 entries indexed by the
    // low byte.
    int crc = -1;
    while (length-- > 0) {
      crc = crcTable2[(crc ^ buffer[offset++]) & 0xFF] ^ crc >>> 8;
    }
    return ~crc;
  }

  // Computes the CRC-32 checksum of list[i1..i2), writes it big-endian at i2 and
  // returns the index of the next byte after it.
  public static final int appendCrc(byte[] list, int i1, int i2) {
    int value = crc32(list, i1, i2 - i1);

    list[i2++] = (byte) (value >> 24);
    list[i2++] = (byte) (value >> 16 &  Integer.parseInt("FF", 16));
    list[i2++] = (byte) (value >> 8  &  Integer.parseInt("FF", 16));
    list[i2++] = (byte)  value;
    return i2;
  }

  public static final void pauseGame() {
    // The capture flags are raised only in gameMode 3 with a canvas present, and audio stops
    // either way.
    if (gameMode == 3 && gameCanvas != null) {
      gameCanvas.captureScreen = true;
      gameCanvas.screenshotTaken = true;
    }

    stopAudio();
  }

  public static final void exitApp() {
    // Saving comes first so state persists before the player stops and the app is destroyed.
    saveProfile();
    stopPlayer();
    exitRequested = true;
    if (app != null) {
      app.notifyDestroyed();
    }
  }

  public static final void clearScores() {
    scores[0] = 0;
    scores[1] = 0;
    scores[2] = 0;
    scores[3] = 0;
    scores[4] = 0;
    scores[5] = 0;
    // Only the first 12 bytes are cleared, so both arrays need at least that length.
    for (int i = 0; i < 12; i++) {
      headerBytes[i] = (byte) 0;
      backupBuffer[i] = (byte) 0;
    }
    saveProfile();
  }

  public static final void saveProfile() {
    ByteArrayOutputStream bos = null;
    DataOutputStream os = null;
    RecordStore rs = null;
    try {
      bos = new ByteArrayOutputStream();
      os = new DataOutputStream(bos);
      // Opened with create set to true, so a missing store is made.
      rs = RecordStore.openRecordStore(storeName, true);
      // Record layout, matched field for field by loadProfile: three UTF strings with null written
      // as empty, six ints, headerBytes raw, a boolean, a zero byte, three state bytes and an int.
      os.writeUTF(profileName != null ? profileName : "");
      os.writeUTF(lastRankLabel != null ? lastRankLabel : "");
      os.writeUTF(hintText != null ? hintText : "");
      os.writeInt(scores[0]);
      os.writeInt(scores[1]);
      os.writeInt(scores[2]);
      os.writeInt(scores[3]);
      os.writeInt(scores[4]);
      os.writeInt(scores[5]);

      os.write(headerBytes);

      os.writeBoolean(musicEnabled2);
      os.writeByte(0);
      os.writeByte(confirmIndex);
      os.writeByte(actionIndex);
      os.writeByte(lastState);
      os.writeInt(languageIndex);
      byte[] buffer = bos.toByteArray();
      // Record 1 holds the whole profile; it is added when the store is empty and otherwise
      // overwritten.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(buffer, 0, buffer.length);
      } else {
        rs.setRecord(1, buffer, 0, buffer.length);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    } finally {
      try {
        rs.closeRecordStore();
        if (os != null) {
          os.close();
        }
      } catch (Throwable ex) {
      }
    }
  }

  public static final void loadProfile() throws Exception {
    DataInputStream stream = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      rs.getNumRecords();

      // A fresh store has no record 1, so this throws and the fields keep their current values.
      stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      profileName = stream.readUTF();
      lastRankLabel = stream.readUTF();
      hintText = stream.readUTF();
      scores[0] = stream.readInt();
      scores[1] = stream.readInt();
      scores[2] = stream.readInt();
      scores[3] = stream.readInt();
      scores[4] = stream.readInt();
      scores[5] = stream.readInt();

      // headerBytes is read without a length, so it must be the same size as when it was saved.
      stream.read(headerBytes);

      musicEnabled2 = stream.readBoolean();
      // This byte was written as 0 by saveProfile.
      navIndex = stream.readByte();
      confirmIndex = stream.readByte();
      actionIndex = stream.readByte();
      lastState = stream.readByte();
      languageIndex = stream.readInt();
    } catch (Exception ex) {
      ex.printStackTrace();
      // Closed and nulled here so the finally block does not close it a second time.
      if (rs != null) {
        rs.closeRecordStore();
        rs = null;
      }
    } finally {
      if (stream != null) {
        stream.close();
      }
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
  }

  public static final void vibrate(int durationOn) {
    // confirmIndex 0 selects 175 and suppresses vibration, while 1 selects 174 and vibrates.
    if (keyLeftRight[confirmIndex] != 175) {
      display.vibrate(durationOn);
    }
  }

  public static final void initSounds() throws Exception {
    if (players == null) {
      // Creates 32 players; the null check makes this block run only once.
      players = new Player[4 << 3];
      playerStreams = new InputStream[players.length];
      int i;
      for (i = 0; i < players.length; i++) {
        // Requests raw data for ids 476 onward, one per player, so loadAll reads them.
        setFlags(i + 476, 1);
      }
      loadAll();
      for (i = -1; ++i < players.length;) {
        playerStreams[i] = new ByteArrayInputStream(getBlock(i + 476));
        // The streams now hold the arrays, so the retained blocks are marked for release on the
        // next load pass.
        orFlags(i + 476, 1);
      }

      System.currentTimeMillis();
    }
  }

  public static final void stopAudio() {
    // Delegates entirely to stopPlayer.
    stopPlayer();
  }

}
