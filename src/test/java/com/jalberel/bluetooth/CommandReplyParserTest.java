/*
 * Unit test that feeds hand-built byte frames to SeedmornCommandReplyParser and checks command
 * names, payloads, packet ids and heart rates. Frames are joined with concat from a header, the
 * shared READINGS payload and trailing bytes. They cover 0x60 report replies of two lengths, a
 * 0x68 data reply, an error reply, an unknown command byte, a one-byte frame and a frame without
 * the 0xA5 lead byte.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalberel.bluetooth.command.ICommandReply;
import com.jalberel.bluetooth.command.ICommandReplyParser;
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandReplyParser;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class CommandReplyParserTest {
    /** Five readings with heart rates 70, 71, 71, 71, 71 and samples 1..5. */
    private static final byte[] READINGS = {70, 0, 1, 71, 0, 2, 71, 0, 3, 71, 0, 4, 71, 0, 5};

    private static byte[] concat(byte[]... parts) {
        // Allocates once for the summed lengths and copies the parts in order, so the backing
        // array is exactly the joined bytes.
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    @Test
    public void seedmornRepliesGiveNamesPayloadsPacketIdsAndAverages() {
        ICommandReplyParser parser = new SeedmornCommandReplyParser();

        // Eighteen bytes: 0xA5, 0x60, the 15 reading bytes and one trailing 9, which must not
        // appear in the payload.
        ICommandReply r60 = parser.parseReplyData(concat(new byte[]{(byte) 0xA5, 0x60}, READINGS, new byte[]{9}));
        assertEquals("START_PULSE_TEST", r60.getCommandName());
        assertArrayEquals(READINGS, r60.getData());
        assertEquals(0, r60.getPacketId());
        // Expected heart rate for these five readings is 70.
        assertEquals(70, parser.parsePulseTestReportData(r60).getHeartRate());
        // A 0x60 reply of another length drops two trailing bytes.
        byte[] long60 = concat(new byte[]{(byte) 0xA5, 0x60}, READINGS, new byte[]{8, 9});
        assertArrayEquals(READINGS, parser.parseReplyData(long60).getData());

        // 0x68: payload from byte 3 up to the packet id, the third byte from the end.
        ICommandReply r68 = parser.parseReplyData(concat(new byte[]{(byte) 0xA5, 0x68, 16}, READINGS, new byte[]{42, 1, 2}));
        assertEquals("START_PULSE_TEST", r68.getCommandName());
        assertArrayEquals(concat(READINGS, new byte[]{42}), parser.parsePulseTestData(r68).getData());
        assertEquals(42, parser.parsePulseTestData(r68).getPacketId());

        // Byte 0x70 after 0xA5 is expected to name the error reply.
        assertEquals("PULSE_TEST_ERROR_REPLY", parser.parseReplyData(new byte[]{(byte) 0xA5, 0x70, 1, 1, 0, 0x72}).getCommandName());
        assertEquals("UNKNOWN_COMMAND", parser.parseReplyData(new byte[]{(byte) 0xA5, 0x33, 0, 0x33}).getCommandName());
        // A one-byte frame is still expected to return a reply, named UNKNOWN_COMMAND, rather than
        // throw.
        assertEquals("UNKNOWN_COMMAND", parser.parseReplyData(new byte[]{0x60}).getCommandName());
        // Without 0xA5 there is no payload; under five readings the heart rate is 0.
        ICommandReply noDirection = parser.parseReplyData(concat(new byte[]{0x5A, 0x60}, READINGS, new byte[]{9}));
        assertEquals(0, noDirection.getData().length);
        assertEquals(0, parser.parsePulseTestReportData(noDirection).getHeartRate());
    }
}
