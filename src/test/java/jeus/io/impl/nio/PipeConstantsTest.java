/*
 * Checks that each PipeOps constant other than UNKNOWN is encoded by exactly one bit and that
 * decoding that byte gives the same constant back. It also checks that bytes matching no single op
 * bit decode to UNKNOWN.
 */
package jeus.io.impl.nio;

import static org.junit.jupiter.api.Assertions.*;

import jeus.io.impl.nio.PipeConstants.PipeOps;
import org.junit.jupiter.api.Test;

class PipeConstantsTest {
    @Test
    void eachOpHasItsOwnBit() {
        for (PipeOps op : PipeOps.values()) {
            if (op == PipeOps.UNKNOWN)
                continue;
            // Masking with 0xFF keeps a negative byte from sign-extending, so bitCount sees only
            // the eight bits of the byte.
            assertEquals(1, Integer.bitCount(op.getByte() & 0xFF), op.name());
            assertSame(op, PipeOps.valueOf(op.getByte()));
        }
    }

    @Test
    void zeroAndCombinedBitsAreUnknown() {
        // The codes cover no bits, two bits, more bits and all low seven bits. (byte) 0x80 has one
        // bit set, so its case shows the top bit belongs to no op.
        byte[] codes = { 0, 0b00000011, 0b00100100, 0x7F, (byte) 0x80, (byte) 0xFF };
        for (byte code : codes)
            assertSame(PipeOps.UNKNOWN, PipeOps.valueOf(code), "code " + code);
    }
}
