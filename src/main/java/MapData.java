/*
 * Reads one map record from a stream whose first byte picks one of three layouts: a grid of short
 * and byte cells, a list of placed units, or a grid of small integers. Only the fields for the
 * chosen layout are assigned, and the others keep whatever they held before. Values are read
 * strictly in stream order, so every skipped header short must still be consumed for the cells
 * after it to line up.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapData {

    /**
     * Layout tag read first by load: 0 selects the cell grid, 1 the unit list and 2 the int grid.
     * Any other value reads nothing further.
     */
    private byte kind = 0;

    public short flags = 0;
    public short[] values = null;

    public short rowCount = 0;
    public short colCount = 0;
    public short[][] shortGrid = null;
    public byte[][] byteGrid;

    /**
     * Filled only by layout 1, with one slot per stored entry. A slot whose entry has a nonzero id
     * stays null.
     */
    public Monster2[] units;
    private short unitCount;

    public int[][] intGrid;

    public final void load(DataInputStream stream) throws IOException {
        kind = stream.readByte();

        switch (kind) {
            case 0: {
                rowCount = stream.readShort();
                colCount = stream.readShort();
                // Two header shorts are read and discarded so that the cell data after them starts
                // at the right offset.
                stream.readShort();
                stream.readShort();

                shortGrid = new short[rowCount][colCount];
                byteGrid = new byte[rowCount][colCount];

                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < colCount; c++) {
                        shortGrid[r][c] = stream.readShort();
                        byteGrid[r][c] = stream.readByte();
                    }
                }
                break;
            }

            case 1: {
                unitCount = stream.readShort();
                units = new Monster2[unitCount];

                for (int u = 0; u < unitCount; u++) {
                    short id = stream.readShort();
                    // An entry with a nonzero id consumes only its id short, so the next short
                    // read is the next entry's id.
                    if (id != 0) continue;

                    units[u] = new Monster2( false );
                    short typeRaw = stream.readShort();
                    // Type values below 50 are copied straight into the unit. Values from 50 to 79
                    // are matched against column 14 of Monster2.statTable, and 80 and above
                    // against column 7 of kindStatTable. place is called for every matching row.
                    if (typeRaw < 50) {
                        Monster2 unit = units[u];
                        short dir = stream.readShort();
                        short px = stream.readShort();
                        short py = stream.readShort();
                        unit.typeId = typeRaw;
                        unit.orientation = dir;
                        unit.posX = px;
                        unit.posY = py;
                    } else {
                        units[u] = new Monster2( true );
                        short dir = stream.readShort();
                        short px = stream.readShort();
                        short py = stream.readShort();

                        if (typeRaw < 80) {
                            units[u].kind = 0;
                            for (byte s = 0; s < Monster2.statTable.length; s++) {
                                if (Monster2.statTable[s][14] == typeRaw){
                                    units[u].place(s,dir,px,py);
                                }
                            }
                        } else {
                            units[u].kind = 1;
                            for (byte s = 0; s < Monster2.kindStatTable.length; s++) {
                                if (Monster2.kindStatTable[s][7] == typeRaw) {
                                    units[u].place(s,dir,px,py);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 2: {
                rowCount = stream.readShort();
                colCount = stream.readShort();
                // This layout skips four header shorts, two more than layout 0.
                stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readShort();

                intGrid = new int[rowCount][colCount];
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < colCount; c++) {
                        // Each stored short is reduced by one and narrowed to a signed byte before
                        // widening to int, so a stored 0 becomes -1 and a stored 1 becomes 0.
                        intGrid[r][c] = (byte) (stream.readShort() - 1);
                    }
                }
                break;
            }

            default:
                break;
        }
    }
}
