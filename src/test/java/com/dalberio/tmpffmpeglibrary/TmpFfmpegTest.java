/*
 * Exercises a native video library through static calls: info strings and the allocation and reuse
 * of unit indices, then encoding a synthetic frame and decoding the packets again. encode() builds
 * one 4:2:0 frame whose luma rises by row and returns the parameter-set packet plus three frame
 * packets. The decode tests read the shared out buffer through assertRows to check that the
 * gradient survives, upright or flipped.
 */
package com.dalberio.tmpffmpeglibrary;

import static com.dalberio.tmpffmpeglibrary.TmpFfmpeg.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.*;
import org.junit.Test;

public class TmpFfmpegTest {
    /**
     * SIZE is one 4:2:0 frame: 64*48 = 3072 luma bytes plus two quarter-size chroma planes, 4608
     * in all.
     */
    static final int W = 64, H = 48, SIZE = W * H * 3 / 2;
    final ByteBuffer out = ByteBuffer.allocateDirect(SIZE * 2);

    @Test public void infoAndUnits() {
        assertTrue(getHello() > 0);
        assertEquals(0, qdc_init());
        assertTrue(urlProtocolInfo().contains("\nfile\n"));
        assertTrue(avFormatInfo().contains("mp4"));
        assertTrue(avCodecInfo().contains("\nhevc\n"));
        assertTrue(avFilterInfo().contains("\nscale\n"));
        int u = newQdcUnitIndex(false);
        freeQdcUnitIndex(u, false);
        // A freed index is handed out again on the next request.
        assertEquals(u, newQdcUnitIndex(false));
        while (newQdcUnitIndex(false) >= 0);
        assertEquals(0, qdc_exit());
        // After qdc_exit the pool can be drawn on again.
        assertTrue(newQdcUnitIndex(false) >= 0);
        qdc_exit();
    }

    byte[][] encode() {
        assertTrue(encV_init(0, 0, H, 25, false) < 0);
        int e = encV_init(0, W, H, 25, false), len[] = {0};
        ByteBuffer yuv = ByteBuffer.allocateDirect(SIZE);
        // Luma byte i gets row i/W times 2, so row 0 is 0 and row 47 is 94; chroma is 128.
        for (int i = 0; i < SIZE; i++) yuv.put(i, (byte) (i < W * H ? i / W * 2 : 128));
        byte[][] packets = new byte[4][];
        for (int i = 0; i < 4; i++) {
            // Packet 0 holds the parameter sets, whose length is also written into len[0]; packets
            // 1 to 3 encode the same frame.
            int n = i == 0 ? encV_getSpsPps(e, out, len, false) : encV_data(e, out, SIZE * 2, yuv, SIZE, false);
            out.get(0, packets[i] = new byte[n]);
        }
        assertEquals(len[0], packets[0].length);
        // An output capacity of 1 byte makes the call return a negative value.
        assertTrue(encV_data(e, out, 1, yuv, SIZE, false) < 0);
        assertEquals(0, encV_exit(e, false));
        return packets;
    }

    int decode(int d, byte[] p, int get) {
        return decV_data(d, ByteBuffer.allocateDirect(p.length).put(p), p.length, get, out, SIZE, false);
    }

    void assertRows(int top, int bottom) {
        // A tolerance of 4 allows for lossy coding.
        assertEquals(top, out.get(0), 4);
        // W*(H-1) is the first byte of the last luma row.
        assertEquals(bottom, out.get(W * (H - 1)), 4);
    }

    @Test public void roundTrip() {
        int d = decV_init(0, 0, 0, false);
        byte[][] p = encode();
        assertEquals(0, decode(d, p[0], 1));
        for (int i = 1; i < 4; i++) {
            assertEquals(SIZE, decode(d, p[i], 1));
            assertRows(0, (H - 1) * 2);
        }
        assertEquals(0, decV_exit(d, false));
    }

    @Test public void batchFlipped() {
        // With a third argument of 1 the rows come back reversed, as the swapped assertRows shows.
        int d = decV_init(0, 0, 1, false);
        byte[][] p = encode();
        for (int i = 0; i < 4; i++) assertEquals(i, decode(d, p[i], 0));
        for (int i = 0; i < 2; i++) {
            // Fetching index 2 twice gives the same frame both times.
            assertEquals(SIZE, dec_getOutputByIndex(d, 2, out, 0, false));
            assertRows((H - 1) * 2, 0);
        }
        // Three frames were stored, at indices 0 to 2.
        assertEquals(-1, dec_getOutputByIndex(d, 3, out, 0, false));
        assertEquals(0, dec_clearOutputs(d, false));
        assertEquals(-1, dec_getOutputByIndex(d, 0, out, 0, false));
        decV_exit(d, false);
    }

    @Test public void doTestNamesFormat() throws Exception {
        Path f = Files.createTempFile("t", ".h264");
        // Writing the packets in order gives a raw stream that doTest reports as h264.
        for (byte[] b : encode()) Files.write(f, b, StandardOpenOption.APPEND);
        int u = newQdcUnitIndex(false);
        assertEquals("h264", doTest(u, f.toString()));
        assertEquals("No such file or directory", doTest(u, f + "x"));
        freeQdcUnitIndex(u, false);
    }
}
