/*
 * Reads /c.bin directly as an unsigned-short count, then count int end offsets, then data, and
 * compares openResource and getResourceSize with it. Entry n is ends[n] minus ends[n-1] bytes
 * long, or ends[0] for n 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** The resource table reader: entry n of /c.bin runs from the (n-1)th cumulative end offset to the nth. */
public class ResourceTableTest {
    @Test
    public void entriesAreCutAtTheirOffsets() throws Exception {
        Phone.start();
        final DataInputStream raw = new DataInputStream(getClass().getResourceAsStream("/c.bin"));
        final int count = raw.readUnsignedShort();
        final int[] ends = new int[count];
        for (int i = 0; i < count; i++) {
            ends[i] = raw.readInt();
        }
        // Offsets count from the end of the table, so entry 5 starts ends[4] bytes past it.
        raw.skip(ends[4]);
        final int first = raw.readUnsignedShort();
        // Checks the first entry, a middle one and the last.
        for (int n : new int[] {0, 5, count - 1}) {
            final DataInputStream in = (DataInputStream) Phone.call(null, "app.effect.GameCanvas", "openResource", "/c.bin", n);
            assertEquals(ends[n] - (n == 0 ? 0 : ends[n - 1]), ((Integer) Phone.call(null, "app.effect.GameCanvas", "getResourceSize", n)).intValue());
            if (n == 5) {
                assertEquals(first, in.readUnsignedShort());
            }
            in.close();
        }
    }
}
