/*
 * Fetches numbered resource records through MenuScreen and decodes some of them into game data.
 * Each access first calls setFlag and commitLoad on the record id and takes the bytes with
 * loadBytes; read, readLevel and load also call releaseSprite on it. readLevel turns a record into
 * two closed loops of line segments and hands them to a GameLevel together with the x and y of
 * each loop's first point, while load fills a LevelHeader with two counted byte arrays. Record ids
 * are fixed bases plus the index argument.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordReader {

    public RecordReader() {
    }

    /**
     * Exceptions from the preparation calls are printed and ignored, and loadBytes runs
     * regardless.
     */
    public final byte[] read(int recordId) {
        try {
            MenuScreen.setFlag(recordId, 1);
            MenuScreen.commitLoad();
            MenuScreen.releaseSprite(recordId, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return MenuScreen.loadBytes(recordId);
    }

    // Reads two closed loops of packed points; each seven-byte record holds
    // the previous point, a loop flag (1 = first loop, 0 = second) and the next point.
    public final void readLevel(int i, GameLevel level) {
        try {
            MenuScreen.setFlag(312 + i, 1);
            MenuScreen.commitLoad();
            // Here the bytes are taken before releaseSprite, and commitLoad runs again after it.
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(MenuScreen.loadBytes(312 + i)));
            MenuScreen.releaseSprite(312 + i, 1);
            MenuScreen.commitLoad();
            // The point count is stored little-endian, while readInt reads each packed point
            // big-endian.
            int total = 0;
            total |= datainputstream.readUnsignedByte();
            total |= datainputstream.readUnsignedByte() << 8;
            total |= datainputstream.readUnsignedByte() << 16;
            total |= datainputstream.readUnsignedByte() << 24;
            count = total;
            if (total > 1) {
                // Each loop of total points yields total segments (total - 1 between neighbours
                // plus one closing segment) of seven bytes: total = 3 gives 2 * 3 * 7 = 42 bytes.
                data = new byte[(total * 2) * 7];
                int packed = datainputstream.readInt();
                // The top byte of a packed point is x and the next is y; its two low bytes are
                // stored in the segment that ends at that point.
                byte x = (byte)((packed & 0xff000000) >> 24);
                byte y = (byte)((packed & 0xff0000) >> 16);
                byte third = (byte)((packed & 0xff00) >> 8);
                byte fourth = (byte)(packed & 0xff);
                // The first point is kept so the closing segment can return to it.
                firstByte = x;
                secondByte = y;
                thirdByte = third;
                fourthByte = fourth;
                int pos = 0;
                for (int n = 0; n < total - 1; n++) {
                    byte prevX = x;
                    byte prevY = y;
                    packed = datainputstream.readInt();
                    x = (byte)((packed & 0xff000000) >> 24);
                    y = (byte)((packed & 0xff0000) >> 16);
                    third = (byte)((packed & 0xff00) >> 8);
                    fourth = (byte)(packed & 0xff);
                    data[pos] = prevX;
                    data[pos + 1] = prevY;
                    data[pos + 2] = 1;
                    data[pos + 3] = x;
                    data[pos + 4] = y;
                    data[pos + 5] = third;
                    data[pos + 6] = fourth;
                    pos += 7;
                }

                // Closing segment from the first loop's last point back to its first point.
                data[pos] = x;
                data[pos + 1] = y;
                data[pos + 2] = 1;
                data[pos + 3] = firstByte;
                data[pos + 4] = secondByte;
                data[pos + 5] = thirdByte;
                data[pos + 6] = fourthByte;
                pos += 7;
                // The second loop follows the first directly and has the same point count.
                packed = datainputstream.readInt();
                x = (byte)((packed & 0xff000000) >> 24);
                y = (byte)((packed & 0xff0000) >> 16);
                third = (byte)((packed & 0xff00) >> 8);
                fourth = (byte)(packed & 0xff);
                lastByte = x;
                lastSecondByte = y;
                lastThirdByte = third;
                lastFourthByte = fourth;
                for (int n = 0; n < total - 1; n++) {
                    byte prevX = x;
                    byte prevY = y;
                    packed = datainputstream.readInt();
                    x = (byte)((packed & 0xff000000) >> 24);
                    y = (byte)((packed & 0xff0000) >> 16);
                    third = (byte)((packed & 0xff00) >> 8);
                    fourth = (byte)(packed & 0xff);
                    data[pos] = prevX;
                    data[pos + 1] = prevY;
                    data[pos + 2] = 0;
                    data[pos + 3] = x;
                    data[pos + 4] = y;
                    data[pos + 5] = third;
                    data[pos + 6] = fourth;
                    pos += 7;
                }

                // Closing segment of the second loop back to its first point.
                data[pos] = x;
                data[pos + 1] = y;
                data[pos + 2] = 0;
                data[pos + 3] = lastByte;
                data[pos + 4] = lastSecondByte;
                data[pos + 5] = lastThirdByte;
                data[pos + 6] = lastFourthByte;
            }
            datainputstream.close();
            // Only x and y of each loop's first point reach the level, and lineIndex restarts at
            // 0.
            level.lineData = data;
            level.firstByte = firstByte;
            level.secondByte = secondByte;
            level.lastByte = lastByte;
            level.lastSecondByte = lastSecondByte;
            level.pointCount = count;
            level.lineIndex = 0;
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
    }

    /**
     * Ids start at 318 for i = 1. The first count is one unsigned byte, the second two bytes
     * little-endian, each followed by twice that many bytes; a zero count leaves its array null.
     */
    public final void load(int i, int j, int k, LevelHeader header) {
        try {
            MenuScreen.setFlag(318 + i - 1, 1);
            MenuScreen.commitLoad();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(MenuScreen.loadBytes(318 + i - 1)));
            MenuScreen.releaseSprite(318 + i - 1, 1);
            MenuScreen.commitLoad();
            header.count = (short)datainputstream.readUnsignedByte();
            if (header.count != 0) {
                header.data = new byte[2 * header.count];
                datainputstream.read(header.data, 0, 2 * header.count);
            } else {
                header.data = null;
            }
            header.count2 = 0;
            header.count2 |= datainputstream.readUnsignedByte();
            header.count2 |= datainputstream.readUnsignedByte() << 8;
            if (header.count2 != 0) {
                header.data2 = new byte[2 * header.count2];
                datainputstream.read(header.data2, 0, 2 * header.count2);
            } else {
                header.data2 = null;
            }
            datainputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final byte[] readChunk(int i, int j, int k, boolean flag) {
        int recordId = 0;
        // flag picks the base: true reads 450 + i, false 463 + i, so i = 2 gives 452 or 465.
        // Preparation failures are ignored silently and releaseSprite is not called.
        recordId = 450 + i;
        if (!flag) {
            recordId = 463 + i;
        }
        try {
            MenuScreen.setFlag(recordId, 1);
            MenuScreen.commitLoad();
        } catch (Exception exception) {
        }
        return MenuScreen.loadBytes(recordId);
    }

    public final byte[] readAlternate(int i, int j, int k, boolean flag) {
        int recordId = 0;
        // Same scheme as readChunk with bases 424 and 437.
        recordId = 424 + i;
        if (!flag) {
            recordId = 437 + i;
        }
        try {
            MenuScreen.setFlag(recordId, 1);
            MenuScreen.commitLoad();
        } catch (Exception exception) {
        }
        return MenuScreen.loadBytes(recordId);
    }

    /**
     * Results of the last readLevel call, copied into the GameLevel at its end.
     */
    public byte data[];
    public byte firstByte;
    public byte secondByte;
    public byte thirdByte;
    public byte fourthByte;
    public byte lastByte;
    public byte lastSecondByte;
    public byte lastThirdByte;
    public byte lastFourthByte;
    public int count;
}
