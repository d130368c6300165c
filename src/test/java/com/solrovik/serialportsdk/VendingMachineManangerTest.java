/*
 * Scripts the vending board for discovery and the common commands: spring, grid and track vends,
 * parallel vends, door, light, lift storeys and seq clearing. A test board on a pty plays the
 * device: each test calls a manager method, reads the frame the SDK wrote, answers with confirm
 * and report frames, and checks the response the SDK raises under the call's label. Timeouts and
 * resends run through Robolectric's main looper, so the order of idle calls and reads matters.
 * assertResponse and completeVend are shared with the machine-type tests.
 */
package com.solrovik.serialportsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.serialportsdk.VendingMachineManangerBoard.Response;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Vending board: discovery, spring/grid/track vends, door, light, lift storeys. */
@RunWith(RobolectricTestRunner.class)
public class VendingMachineManangerTest {
    /**
     * The twelve bytes 1 to 12 that the 0xCB board sends in discovery, as upper-case hex; this
     * string is the machine number.
     */
    private static final String MCUID_HEX = "0102030405060708090A0B0C";

    /**
     * Checks every field of the next response; with no vals it expects r.vals to be null, not an
     * empty array.
     */
    static void assertResponse(Response r, String machine, int msgType, int state, String seq, int... vals) {
        assertEquals(machine, r.machine);
        assertEquals(msgType, r.msgType);
        assertEquals(state, r.state);
        assertEquals(seq, r.seq);
        assertArrayEquals(vals.length == 0 ? null : vals, r.vals);
    }

    /** Board confirms with head2/confirm, SDK acks ack1, board reports report/status, SDK acks ack2. */
    static void completeVend(VendingMachineManangerBoard board, int seq, int confirm, int ack1, int report,
                             int ack2, int status) throws Exception {
        // Confirm and report use the vend's seq, and the SDK's acks must return it.
        board.reply(0xEE, confirm, seq);
        assertEquals(seq, board.expect(ack1));
        board.reply(0x55, report, seq, status);
        assertEquals(seq, board.expect(ack2));
    }

    @Test
    public void discoversOneBoard() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            // discover(0) returns the machine number, which the manager then holds with route 0xCB
            // and version 5.
            String machine = board.discover(0);
            assertEquals(MCUID_HEX, machine);
            assertTrue(board.manager.isExistMachineNumber(machine));
            assertEquals((byte) 0xCB, board.manager.getMachinePortByNumber(machine));
            assertEquals(5, board.manager.getMachineVersionByNumber(machine));
            assertEquals(1, board.manager.getCurrentMachineMap().size());
        }
    }

    @Test
    public void discoversRoutedBoards() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(115200)) {
            // Command 7 gets a 1000 ms timeout; the loop reads four discovery frames, one per
            // route.
            board.manager.setOperationTimeout((byte) 7, 1000);
            board.manager.sendQueryMachineMsg();
            Set<Integer> routes = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                int seq = board.expect(0x07);
                routes.add(board.route);
                // Only 0xCB and 0xCA answer; the SDK must still send to 0xCC and 0xCD, and those
                // stay out of the machine list.
                if (board.route == 0xCB)
                    board.reply(0x55, 0x01, seq, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 5);
                else if (board.route == 0xCA) // LEN 14: the machine type follows at data[16]
                    board.reply(0x55, 0x02, seq, 0xA, 0xB, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 0, 0, 0, 225, 0, 0);
            }
            assertEquals(new HashSet<>(Arrays.asList(0xCB, 0xCA, 0xCC, 0xCD)), routes);
            // The machine list arrives through the main looper, so the looper is idled until it is
            // set.
            assertTrue(PtyDevice.idleUntil(() -> board.machines != null, 3000));
            assertEquals(2, board.machines.size());
            assertEquals((byte) 0xCB, board.manager.getMachinePortByNumber(MCUID_HEX));
            // The 0xCA reply's first twelve bytes, 0A 0B, nine zeros and 01, form this number; the
            // 7 after them is the version.
            assertEquals((byte) 0xCA, board.manager.getMachinePortByNumber("0A0B00000000000000000001"));
            assertEquals(7, board.manager.getMachineVersionByNumber("0A0B00000000000000000001"));
            for (LCMachineInfo info : board.machines)
                assertEquals(info.getPort() == (byte) 0xCA ? 225 : 0, info.getMachineType());
        }
    }

    @Test
    public void springVendOverRoutedLine() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(115200)) {
            String machine = board.discover(0);
            String label = board.manager.sendDeliveryPacketMsg(machine, 2, 3);
            // The frame goes to route 0xCB, where discovery found the board.
            int seq = board.expect(0x01, 2, 3);
            assertEquals(0xCB, board.route);
            completeVend(board, seq, 0x01, 0x06, 0x04, 0x04, 0x02);
            assertResponse(board.response(), machine, 2, 1001, label, 1, 2000, 2, 3);
        }
    }

    @Test
    public void gridTrackAndDoorByteVendsReportTheirCodes() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String grid = board.manager.sendDeliveryPacketMsg(machine, 1, 4, 2);
            String track = board.manager.sendDeliveryPacketMsg(machine, 6, 7, 5);
            String door = board.manager.sendDeliveryPacketMsg(machine, 8, 9, 20);

            // Type 2 still uses command 0x01, but the board confirms with 0x21 and reports with
            // 0x24; status 0x0F gives state 1002 and code 3101.
            completeVend(board, board.expect(0x01, 1, 4), 0x21, 0x06, 0x24, 0x04, 0x0F);
            assertResponse(board.response(), machine, 2, 1002, grid, 2, 3101, 1, 4);

            // Type 5 uses 0x71 throughout, acked with 0x76 and then 0x74; status 0x23 gives code
            // 3001.
            completeVend(board, board.expect(0x71, 6, 7), 0x71, 0x76, 0x74, 0x74, 0x23);
            assertResponse(board.response(), machine, 2, 1002, track, 5, 3001, 6, 7);

            // Type 20 adds a trailing 0 to the 0x01 frame.
            completeVend(board, board.expect(0x01, 8, 9, 0), 0x01, 0x06, 0x04, 0x04, 0x02);
            assertResponse(board.response(), machine, 2, 1001, door, 20, 2000, 8, 9);
        }
    }

    @Test
    public void unconfirmedVendIsSentAgainOnceThenTimesOut() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            // The 2500 ms timeout for command 1 is longer than the two seconds idled below.
            board.manager.setOperationTimeout((byte) 1, 2500);
            String label = board.manager.sendDeliveryPacketMsg(machine, 4, 5);
            int[] first = board.read();
            // the resend is posted on the main looper 1 s after the send
            assertTrue(PtyDevice.idleUntil(() ->
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0, 2000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After one second of looper time the same bytes are written again.
            assertArrayEquals(first, board.read());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Another second brings no third copy, and the vend ends with state 1002 and code
            // 3005.
            assertEquals(0, board.device.readAvailable(200, 200).length);
            assertResponse(board.response(), machine, 2, 1002, label, 1, 3005, 4, 5);
        }
    }

    @Test
    public void testVendAndParallelVendsOneAtATimePerBoard() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String test = board.manager.sendDeliveryTestPacketMsg(machine, true, 1, 2, 1);
            completeVend(board, board.expect(0x01, 1, 2), 0x01, 0x06, 0x04, 0x04, 0x02);
            assertResponse(board.response(), machine, 2, 1001, test, 1, 2000, 1, 2);

            String first = board.manager.sendParallelDeliveryPacketMsg(machine, 3, 4, 1);
            // Both parallel vends go to the same board, so the second must wait for the first.
            String second = board.manager.sendParallelDeliveryPacketMsg(machine, 5, 6, 1);
            int seq = board.expect(0x01, 3, 4);
            // 300 ms of quiet shows the second frame is held back while the first vend is open.
            assertEquals(0, board.device.readAvailable(300, 300).length);
            completeVend(board, seq, 0x01, 0x06, 0x04, 0x04, 0x02);
            assertResponse(board.response(), machine, 2, 1001, first, 1, 2000, 3, 4);
            completeVend(board, board.expect(0x01, 5, 6), 0x01, 0x06, 0x04, 0x04, 0x02);
            assertResponse(board.response(), machine, 2, 1001, second, 1, 2000, 5, 6);
        }
    }

    @Test
    public void opensDoorAndSetsLight() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String door = board.manager.sendOpenTheDoor(machine);
            board.reply(0xEE, 0x0A, board.expect(0x0A), 0x00);
            assertResponse(board.response(), machine, 4, 1001, door);

            board.manager.setOperationTimeout((byte) 2, 3000); // the 400 ms default is tight on a loaded host
            String light = board.manager.sendLightBrightness(machine, (byte) 9);
            board.reply(0xEE, 0x02, board.expect(0x02, 1, 9), 0x00);
            assertResponse(board.response(), machine, 3, 1001, light);
        }
    }

    @Test
    public void frameOf128ValuesIsReadAndTheNextReplyToo() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String door = board.manager.sendOpenTheDoor(machine);
            int seq = board.expect(0x0A);
            // An unsolicited frame of 128 zero values arrives before the door reply; the reader
            // must consume all of it and still parse the reply that follows.
            board.device.write(board.frame(0x55, 0x60, 0x33, new int[128])); // length byte 0x81
            board.reply(0xEE, 0x0A, seq, 0x00);
            assertResponse(board.response(), machine, 4, 1001, door);
        }
    }

    @Test
    public void worksAgainAfterReleaseWhileAwaitingAReply() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            // A door command with no machine number is still waiting for its reply when release is
            // called.
            board.manager.sendOpenTheDoor(null);
            board.expect(0x0A);
            board.manager.release();
            // Re-initialising on the same path must give a working manager, since discovery and a
            // door command follow.
            board.manager.init(board.device.sdkPath, 57600);
            String machine = board.discover(0);
            String door = board.manager.sendOpenTheDoor(machine);
            board.reply(0xEE, 0x0A, board.expect(0x0A), 0x00);
            assertResponse(board.response(), machine, 4, 1001, door);
        }
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String light = board.manager.sendLightBrightness(machine, (byte) 9);
            board.expect(0x02, 1, 9);
            // No reply is written, so the default timeout for command 2 ends the call with state
            // 1002.
            assertResponse(board.response(), machine, 3, 1002, light);
        }
    }

    @Test
    public void setsResetsAndQueriesLiftStoreys() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            String set = board.manager.setAllStoreyOfLiftMachine(machine, new int[]{100, 300});
            // Each height goes as two big-endian bytes: 100 is 0, 100 and 300 is 1, 44 (256 + 44);
            // the reply decodes back to 100 and 300.
            board.reply(0xEE, 0x0B, board.expect(0x0B, 0, 100, 1, 44), 0, 100, 1, 44);
            assertResponse(board.response(), machine, 41, 1001, set, 100, 300);

            String reset = board.manager.resetStoreyOfLiftMachine(machine);
            // Reset sends no arguments and reports the heights the board returns, here 50 and 150.
            board.reply(0xEE, 0x0C, board.expect(0x0C), 0, 50, 0, 150);
            assertResponse(board.response(), machine, 43, 1001, reset, 50, 150);

            String query = board.manager.queryAllStoreyOfLiftMachine(machine);
            board.reply(0xEE, 0x0D, board.expect(0x0D), 0, 100, 1, 44);
            assertResponse(board.response(), machine, 40, 1001, query, 100, 300);

            String single = board.manager.setSingleStoreyOfLiftMachine(machine, 2, 500);
            // Storey 2 and height 500 go as 2, 1, 0xF4; a single reply byte 0 gives state 1001
            // with no values.
            board.reply(0xEE, 0x0E, board.expect(0x0E, 2, 1, 0xF4), 0);
            assertResponse(board.response(), machine, 42, 1001, single);
        }
    }

    @Test
    public void clearsSeqNumbers() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(0);
            // Clearing one board and clearing all both send command 0x17; the second takes no
            // machine number.
            board.manager.sendClearSeqMsg(machine);
            board.expect(0x17);
            board.manager.sendClearAllSeqMsg();
            board.expect(0x17);
        }
    }
}
