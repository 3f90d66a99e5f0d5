/** A level header record filled by RecordReader.load: two lists of (col, row) byte pairs. */
public final class LevelHeader {
	public short count;
	public byte[] data;
	public int count2;
	public byte[] data2;
}
