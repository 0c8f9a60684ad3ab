/*
 * Reads map cells from a stream, unpacking each cell's column and row and appending its byte
 * values to the shared tileData at dataOffset, with dataStart and dataCount marking that slice;
 * shiftColumns moves all cells sideways.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapCell {

    public short column;

    public short row;

    static short[] tileData;

    static short dataOffset;

    public static MapCell[] cells;

    short dataStart;

    byte dataCount;

    public static void shiftColumns(final int dist) {
        final int sz = MapCell.cells.length;
        for (int i = 0; i < sz; ++i) {
            MapCell.cells[i].column += dist;
        }
    }

    public final void read(final DataInputStream dis) throws IOException {
        final int cr = dis.readInt();
        // column and row are packed as 12 bits each
        column = (short) ((cr >> 12) & 0xFFF);
        // For example, 0x005003 gives column 5, row 3.
        row = (short) (cr & 0xFFF);

        dataStart = MapCell.dataOffset;
        dataCount = (byte) dis.readShort();

        for (short j = 0; j < dataCount; ++j) {
            MapCell.tileData[MapCell.dataOffset++] = (short) (dis.readByte() & 0xFF);
        }
    }

}
