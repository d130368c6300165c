/*
 * Drives the SDK's vend and lift commands against a scripted board for each machine type that
 * discovery reports, and checks the bytes the SDK sends and the response it raises. Each test
 * opens a board on a pty at a given baud rate and discovers one machine with a chosen type. It
 * then calls a manager method, reads the SDK's frame, writes the board's answers, and asserts the
 * acks and the final response in order. The helpers cat, of, vend31 and repeatWithDoorReply build
 * the byte arrays and replay the shared confirm, report and repeat exchanges, and every reply must
 * carry the seq of the frame it answers.
 */
package com.solrovik.serialportsdk;

import static com.solrovik.serialportsdk.VendingMachineManangerTest.assertResponse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.IntStream;

/** Vending board by machine type: lift, XY, department-store, fresh-food, instant-drink, door-control, split vends and more. */
@RunWith(RobolectricTestRunner.class)
public class VendingMachineManangerMachineTypesTest {

    /**
     * Joins the arrays in argument order into one new array; with no parts, or only empty ones,
     * the result is empty.
     */
    static int[] cat(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
    }

    /**
     * Returns the varargs array itself, so a list of literals can sit among cat's arrays.
     */
    static int[] of(int... values) {
        return values;
    }

    /** A cmd 31 vend: the board answers with its aisle byte, 8 status bytes and the command's time and seq. */
    static void vend31(VendingMachineManangerBoard board, int replyAisle, int s8, int[] sent) throws Exception {
        // The end index 12 is exclusive, so the tail holds seven bytes, sent[5] to sent[11]; the
        // SDK's acks must echo them unchanged.
        int[] tail = Arrays.copyOfRange(sent, 5, 12); // YY MM DD hh mm ss seq
        // The seq of the vend frame just read, used in both the confirm and the report so the SDK
        // can match them to this vend.
        int seq = board.seq;
        // The confirm holds the aisle, eight zero bytes and the tail; the SDK must answer with
        // 0x36 carrying only the aisle and the tail.
        board.reply(0xEE, 0x31, seq, cat(of(replyAisle), new int[8], tail));
        assertArrayEquals(cat(of(replyAisle), tail), board.expectData(0x36));
        // Seven zero status bytes come first, then s8 as the eighth, for example 0xFF in the
        // department-store case.
        board.reply(0x55, 0x34, seq, cat(of(replyAisle, 0, 0, 0, 0, 0, 0, 0, s8), tail));
        assertArrayEquals(cat(of(replyAisle), tail), board.expectData(0x34));
    }

    /**
     * The board repeats its last frame, a vend result already reported, together with its answer
     * to a door opening: the SDK acks the repeat again, reports it no more, and reads the answer.
     */
    static void repeatWithDoorReply(VendingMachineManangerBoard board, String machine, int ack) throws Exception {
        // The frame the board wrote last, which is the vend report just acked.
        int[] repeat = board.lastReply;
        String door = board.manager.sendOpenTheDoor(machine);
        // expect runs before the write, so the door command is read first and its seq goes into
        // the new 0x0A frame; both frames then reach the SDK in one write, which it must split.
        board.device.write(cat(repeat, board.frame(0xEE, 0x0A, board.expect(0x0A), 0)));
        board.expectData(ack);
        // response must now give the door answer with message type 4; a second report of the
        // repeated vend would fail this check.
        assertResponse(board.response(), machine, 4, 1001, door);
    }

    @Test
    public void liftVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(225);
            // With type 3 on a board discovered as 225, the SDK sends a 0x51 frame: the position
            // arguments 2 and 3 first, then 1, 0xFF and 0.
            String label = board.manager.sendDeliveryPacketMsg(machine, 2, 3, 3);
            int[] sent = board.expectData(0x51);
            assertArrayEquals(of(2, 3, 1, 0xFF, 0), Arrays.copyOf(sent, 5));
            // Bytes 5 to 10 are six time bytes; in the 0x51 exchange the acks echo only these,
            // with no seq.
            int[] time = Arrays.copyOfRange(sent, 5, 11);
            // The board confirms by echoing the whole sent data back.
            board.reply(0xEE, 0x51, board.seq, sent);
            assertArrayEquals(time, board.expectData(0x56));
            // Six status bytes then the time; for status 1, 0, 0, 0, 1, 0 the test expects state
            // 1002 and code 32100.
            board.reply(0x55, 0x54, board.seq, cat(of(1, 0, 0, 0, 1, 0), time));
            assertArrayEquals(time, board.expectData(0x54));
            // The response values are the type 3, the code, then the two position arguments.
            assertResponse(board.response(), machine, 2, 1002, label, 3, 32100, 2, 3);
            repeatWithDoorReply(board, machine, 0x54);
        }
    }

    @Test
    public void xyVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(227);
            String label = board.manager.sendDeliveryPacketMsg(machine, 4, 5, 9);
            int[] sent = board.expectData(0x31);
            // The positions 4 and 5 follow a leading 0x11 and are padded with two 0xFF bytes.
            assertArrayEquals(of(0x11, 4, 5, 0xFF, 0xFF), Arrays.copyOf(sent, 5));
            // The seq sits at sent[11], after the six time bytes.
            assertEquals(board.seq, sent[11]);
            vend31(board, 0x11, 0, sent);
            // All-zero status bytes give state 1001 and code 2000.
            assertResponse(board.response(), machine, 2, 1001, label, 9, 2000, 4, 5);
            repeatWithDoorReply(board, machine, 0x34);
        }
    }

    @Test
    public void instantDrinkVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(228);
            // The trailing arguments 7 and 8 fill bytes 3 and 4, where the XY vend has 0xFF.
            String label = board.manager.sendDeliveryPacketMsg(machine, 1, 2, 13, 7, 8);
            int[] sent = board.expectData(0x31);
            assertArrayEquals(of(1, 1, 2, 7, 8), Arrays.copyOf(sent, 5));
            // The board answers with 13, the type argument, as its aisle byte instead of the
            // leading 1 of the sent data, and the vend still completes.
            vend31(board, 13, 0, sent);
            assertResponse(board.response(), machine, 2, 1001, label, 13, 2000, 1, 2);
            repeatWithDoorReply(board, machine, 0x34);
        }
    }

    @Test
    public void departmentStoreVendFromLiftSide() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(229);
            String label = board.manager.sendDeliveryPacketMsg(machine, 3, 6, 14);
            int[] sent = board.expectData(0x31);
            // Only the leading byte and the two positions are checked here.
            assertArrayEquals(of(1, 3, 6), Arrays.copyOf(sent, 3));
            vend31(board, 1, 0xFF, sent); // 8th status byte 0xFF: lift-side report
            assertResponse(board.response(), machine, 2, 1001, label, 14, 2000, 3, 6);
            repeatWithDoorReply(board, machine, 0x34);
        }
    }

    @Test
    public void freshFoodVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(230);
            // The trailing argument 1 lands at byte 3, with 0 after it.
            String label = board.manager.sendDeliveryPacketMsg(machine, 2, 2, 17, 1);
            int[] sent = board.expectData(0x31);
            assertArrayEquals(of(1, 2, 2, 1, 0), Arrays.copyOf(sent, 5));
            vend31(board, 0x11, 0, sent);
            // The response reports type 9, not the 17 passed in.
            assertResponse(board.response(), machine, 2, 1001, label, 9, 2000, 2, 2);
        }
    }

    @Test
    public void doorControlVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(234);
            String label = board.manager.sendDeliveryPacketMsg(machine, 3, 4, 20, 1);
            // A door-control vend on a type 234 board uses command 0x01 with the positions and the
            // trailing 1; its returned seq is used in every reply.
            int seq = board.expect(0x01, 3, 4, 1);
            board.reply(0xEE, 0x01, seq, 3, 4, 1);
            assertEquals(seq, board.expect(0x06));
            // Report status bytes 0x20, 1, 1 give state 1002 and code 3001.
            board.reply(0x55, 0x04, seq, 0x20, 1, 1);
            assertEquals(seq, board.expect(0x04));
            assertResponse(board.response(), machine, 2, 1002, label, 20, 3001, 3, 4);
        }
    }

    @Test
    public void medicineReplenishOverRoutedLine() throws Exception {
        // At 115200 baud the SDK addresses routes, as the routed discovery test shows.
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(115200)) {
            String machine = board.discover(234);
            String start = board.manager.sendMicroStepMotorReplenishStart(machine, (byte) 1, (byte) 2, (byte) 3);
            // The start frame B1 carries the three byte arguments then 1; the board's reply ends
            // with 0 instead.
            int seq = board.expect(0xB1, 1, 2, 3, 1);
            board.reply(0xEE, 0xB1, seq, 1, 2, 3, 0);
            assertResponse(board.response(), machine, 62, 1001, start, 1, 2, 3, 0);

            // The end call takes the start label and reuses its seq, which the next assertion
            // checks.
            board.manager.sendMicroStepMotorReplenishEnd(machine, start, (byte) 1, (byte) 2, (byte) 3);
            assertEquals(seq, board.expect(0xB2, 1, 2, 3, 1));
            board.reply(0xEE, 0xB2, seq, 1, 2, 3, 0);
            // The end reply is reported as message type 64 under the start label.
            assertResponse(board.response(), machine, 64, 1001, start, 1, 2, 3, 0);
        }
    }

    @Test
    public void splitHeatedVend() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(196);
            String label = board.manager.sendParallelDeliveryStepPacketMsg(machine, 2, 14, 4, 5, 9);
            int[] sent = board.expectData(0xF1);
            // Subcommand 0x31 leads the 0xF1 data, then 1, the first argument 2, the positions 4
            // and 5, the type 9 and 0xFF.
            assertArrayEquals(of(0x31, 1, 2, 4, 5, 9, 0xFF), Arrays.copyOf(sent, 7));
            // Eight bytes from sent[6]: the door byte, six time bytes and the seq; every inner
            // step echoes them.
            int[] tail = Arrays.copyOfRange(sent, 6, 14); // door, time, seq
            int seq = board.seq;
            board.reply(0xEE, 0xF1, seq, sent);
            // The SDK acks the confirm with 0xF1 again, with an inner 0x36 in front.
            assertArrayEquals(cat(of(0x36, 1, 2), tail), board.expectData(0xF1));
            // The report carries an inner 0x34 and three zero status bytes.
            board.reply(0x55, 0xF1, seq, cat(of(0x34, 1, 2, 0, 0, 0), tail));
            assertArrayEquals(cat(of(0x34, 1, 2), tail), board.expectData(0xF1));
            // The response adds the first argument 2 after the positions and reports 14, not 9, as
            // the type.
            assertResponse(board.response(), machine, 8, 1001, label, 14, 2000, 4, 5, 2);
        }
    }

    @Test
    public void liftStateResetAndWarehouse() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(225);
            String state = board.manager.sendQueryLiftResetState(machine);
            // Command 0x22 picks its action by the first data byte: 0 for the reset-state query, 1
            // for the reset, 2 for the warehouse query; the second reply byte is the reported
            // value.
            board.reply(0xEE, 0x22, board.expect(0x22, 0, 0xFF), 0, 1);
            assertResponse(board.response(), machine, 5, 1001, state, 1);
            String reset = board.manager.sendLiftReset(machine);
            board.reply(0xEE, 0x22, board.expect(0x22, 1, 0xFF), 1, 0);
            assertResponse(board.response(), machine, 6, 1001, reset, 0);
            String warehouse = board.manager.sendQueryStatusOfTakeTheWareHourse(machine);
            board.reply(0xEE, 0x22, board.expect(0x22, 2, 0xFF), 2, 3);
            assertResponse(board.response(), machine, 7, 1001, warehouse, 3);
        }
    }

    @Test
    public void liftPartsAndMove() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(225);
            String door = board.manager.sendLiftPickUpDoorControl(machine, (byte) 1);
            // Command 0xF8 puts the part code first (2, 0x11 or 1), then the argument and 0xFF;
            // the reply's fourth byte is the reported value, here 5.
            board.reply(0xEE, 0xF8, board.expect(0xF8, 2, 1, 0xFF), 2, 1, 0, 5);
            assertResponse(board.response(), machine, 202, 1001, door, 1, 5);
            String heating = board.manager.sendLiftBottomMicrowaveHeating(machine, (byte) 1);
            board.reply(0xEE, 0xF8, board.expect(0xF8, 0x11, 1, 0xFF), 0x11, 1, 0, 7);
            assertResponse(board.response(), machine, 217, 1001, heating, 1, 7);
            String partition = board.manager.sendExtraControlPickupPartition(machine, (byte) 0);
            board.reply(0xEE, 0xF8, board.expect(0xF8, 1, 0, 0xFF), 1, 0, 0, 2);
            assertResponse(board.response(), machine, 201, 1001, partition, 0, 2);

            String move = board.manager.sendLiftMoveLocatoinCommand(machine, (byte) 0, (byte) 1, null);
            // The reply's last two bytes form one big-endian value: 1 * 256 + 0xF4 = 500, reported
            // after the leading 0.
            board.reply(0xEE, 0x1F, board.expect(0x1F, 0, 1, 1, 1), 0, 1, 1, 0xF4);
            assertResponse(board.response(), machine, 150, 1001, move, 0, 500);
        }
    }

    @Test
    public void automaticAndXYStoreys() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(227);
            String auto = board.manager.sendAutoQueryAllStoreyOfLiftMachine(machine, (byte) 1);
            // The plain lift query sends only the argument, while the XY variants add 0 or 1 and
            // 0xFF; an XY auto reply with second byte 1 gives state 1002, where 0 gives 1001.
            board.reply(0xEE, 0x1E, board.expect(0x1E, 1), 5, 0);
            assertResponse(board.response(), machine, 44, 1001, auto, 5);
            String autoXY = board.manager.sendAutoQueryAllStoreyOfLiftXYMachine(machine, (byte) 1);
            board.reply(0xEE, 0x1E, board.expect(0x1E, 1, 0, 0xFF), 6, 1);
            assertResponse(board.response(), machine, 44, 1002, autoXY, 6);
            String all = board.manager.sendGetAllStoreyOfLiftXYMachine(machine, (byte) 1);
            board.reply(0xEE, 0x1E, board.expect(0x1E, 1, 1, 0xFF), 7, 0);
            assertResponse(board.response(), machine, 44, 1001, all, 7);
            String column = board.manager.sendAutoQueryColumnNumberOfLiftXYMachine(machine, (byte) 1);
            board.reply(0xEE, 0x2E, board.expect(0x2E, 0xFF, 0, 1), 8, 0);
            // The column query 0x2E starts with 0xFF and 0, then the argument.
            assertResponse(board.response(), machine, 46, 1001, column, 8);

            // 1C: machine type, 01 set / 02 query, storey, height and 30 coordinates, three bytes each
            int[] coords = IntStream.rangeClosed(1, 30).map(i -> i * 300).toArray();
            // Splits each value into three big-endian bytes: 1000 becomes 0, 3, 232 and 9000
            // becomes 0, 35, 40.
            int[] triples = Arrays.stream(cat(of(1000), coords))
                    .flatMap(v -> IntStream.of(v >> 16, (v >> 8) & 0xFF, v & 0xFF)).toArray();
            // The decoded values the SDK must report: type, subcommand, storey, height, then the
            // thirty coordinates.
            int[] values = cat(of(227, 1, 2), of(1000), coords);
            String set = board.manager.setStoreyAndCoordOfLiftXYMachine(machine, 2, 1000, coords);
            // The board echoes the set frame in full.
            board.reply(0xEE, 0x1C, board.expect(0x1C, cat(of(227, 1, 2), triples)), cat(of(227, 1, 2), triples));
            assertResponse(board.response(), machine, 52, 1001, set, values);
            String query = board.manager.queryStoreyAndCoordOfLiftXYMachine(machine, 2);
            board.reply(0xEE, 0x1C, board.expect(0x1C, 227, 2, 2), cat(of(227, 2, 2), triples));
            // The query reply carries subcommand 2, so the expected array is changed in place.
            values[1] = 2;
            assertResponse(board.response(), machine, 51, 1001, query, values);
            String storeys = board.manager.queryAllStoreyOfLiftXYMachine(machine);
            // Indices 3 to 93 skip the height triple and hold exactly the 30 coordinates in 90
            // bytes, which the SDK reports as coords.
            board.reply(0xEE, 0x1D, board.expect(0x1D), Arrays.copyOfRange(triples, 3, 93));
            assertResponse(board.response(), machine, 50, 1001, storeys, coords);
        }
    }

    @Test
    public void temperatureControl() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(225);
            // Ten 0xFF bytes: the info query sends eight of them after subcommand 0, and the state
            // query sends all ten after 2.
            int[] unset = new int[10];
            Arrays.fill(unset, 0xFF);
            String query = board.manager.sendTemperatureControlQueryInfo(machine);
            board.reply(0xEE, 0x23, board.expect(0x23, cat(of(0), Arrays.copyOf(unset, 8))), 0, 5, 1, 2);
            assertResponse(board.response(), machine, 101, 1001, query, 5, 1, 2);
            String set = board.manager.sendTemperatureControlSetInfo(machine, (byte) -5, (byte) 1, (byte) 2, (byte) 3,
                    (byte) 4, (byte) 5, (byte) 6, (byte) 7);
            // Minus 5 is sent as 0x85, the magnitude with the top bit set, and is read back the
            // same way.
            board.reply(0xEE, 0x23, board.expect(0x23, 1, 0x85, 1, 2, 3, 4, 5, 6, 7), 1, 0x85, 1);
            assertResponse(board.response(), machine, 102, 1001, set, -5, 1);
            // An unsolicited 0x55 frame with seq 0x33 is reported as type 103 with label
            // GENERAL_51, since 0x33 is 51 in decimal.
            board.reply(0x55, 0x23, 0x33, 1);
            assertResponse(board.response(), machine, 103, 1001, "GENERAL_51");
            String state = board.manager.sendTemperatureControlQueryState(machine);
            // 0x83 in the reply comes back as -3.
            board.reply(0xEE, 0x23, board.expect(0x23, cat(of(2), unset)), 2, 0x83, 0);
            assertResponse(board.response(), machine, 104, 1001, state, -3, 0);
            String remote = board.manager.sendTemperatureRemoteControl(machine, 1);
            board.reply(0xEE, 0x23, board.expect(0x23, 3, 1, 0xFF), 3, 1);
            assertResponse(board.response(), machine, 105, 1001, remote, 1);
        }
    }

    @Test
    public void unansweredVendsAndStoreysTimeOutWithTheirOwnTypes() throws Exception {
        try (VendingMachineManangerBoard board = new VendingMachineManangerBoard(57600)) {
            String machine = board.discover(225);
            // Each command under test gets a 300 ms timeout, so its unanswered frame ends quickly.
            board.manager.setOperationTimeout((byte) 0x51, 300);
            board.manager.setOperationTimeout((byte) 0x31, 300);
            board.manager.setOperationTimeout((byte) 0xF1, 300);
            board.manager.setOperationTimeout((byte) 0x0E, 300);
            board.manager.setOperationTimeout((byte) 0x2E, 300);

            // On the same type 225 board, type 3 sends 0x51 and type 9 sends 0x31, so the command
            // byte follows the type argument; each unanswered vend ends with state 1002 and code
            // 3005.
            String lift = board.manager.sendDeliveryPacketMsg(machine, 2, 3, 3);
            board.expectData(0x51);
            assertResponse(board.response(), machine, 2, 1002, lift, 3, 3005, 2, 3);
            String xy = board.manager.sendDeliveryPacketMsg(machine, 4, 5, 9);
            board.expectData(0x31);
            assertResponse(board.response(), machine, 2, 1002, xy, 9, 3005, 4, 5);
            String split = board.manager.sendParallelDeliveryStepPacketMsg(machine, 2, 15, 6, 7, 9);
            board.expectData(0xF1);
            // The split vend's timeout reports type 4, not the 15 passed.
            assertResponse(board.response(), machine, 8, 1002, split, 4, 3005, 6, 7, 2);

            String single = board.manager.setSingleStoreyOfLiftMachine(machine, 1, 200);
            board.expectData(0x0E);
            // Unanswered storey commands report no values.
            assertResponse(board.response(), machine, 42, 1002, single);
            String column = board.manager.sendAutoQueryColumnNumberOfLiftXYMachine(machine, (byte) 1);
            board.expectData(0x2E);
            assertResponse(board.response(), machine, 46, 1002, column);
        }
    }
}
