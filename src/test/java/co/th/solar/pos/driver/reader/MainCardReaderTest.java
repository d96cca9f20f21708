package co.th.solar.pos.driver.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.th.solar.pos.hw.CardReaderDriver;

import gnu.io.SerialPortEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The driver's jobs through MainCardReader, against the reader stand-in of either model. */
class MainCardReaderTest {

    private static final String KEY_A = "514856535654", KEY_B = "808365847572";

    @TempDir
    Path dir;
    private Path card;
    private ReaderLine line;
    private final MainCardReader reader = new MainCardReader();

    /** A staff card: PAN 471234000001E240F01 with usage code 00 and card id 123456, staff 1001. */
    private ReaderLine staffCard(int model) throws Exception {
        // Every trailer gets KEY_A and KEY_B, so reads and writes with KEY_B succeed and those
        // with KEY_A fail.
        List<String> blocks = ReaderLine.card(KEY_A, KEY_B);
        // Block 1 chars 6-7 hold usage code 00, and 0001E240 is card id 123456. The PAN is the
        // first 19 chars.
        blocks.set(1, "471234000001E240F010100000000000");
        blocks.set(4, ReaderLine.withChecksum("00000003E900000000000000000000"));
        return put(model, blocks);
    }

    /**
     * Each call replaces line, and unplug closes only the last line opened.
     */
    private ReaderLine put(int model, List<String> blocks) throws Exception {
        card = dir.resolve("card.txt");
        Files.write(card, blocks);
        line = new ReaderLine(model, card);
        return line;
    }

    private String block(int n) throws Exception {
        return Files.readAllLines(card).get(n);
    }

    @AfterEach
    void unplug() throws Exception {
        if (reader.serialPort != null) {
            reader.serialPort.close();
        }
        if (line != null) {
            line.close();
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void connectFindsTheModelOnThePort(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        // rederMode is the model the driver detected by probing, 1 or 2.
        assertEquals(model, reader.rederMode);
        assertEquals(CardReaderDriver.STATUS_READY, reader.getStatus());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void connectTakesThePortFromTheConfiguration(int model) throws Exception {
        staffCard(model);
        reader.connect();
        assertEquals(model, reader.rederMode);
    }

    @Test
    void connectLeavesStatusFailWhenNothingAnswersAndLetsThePortGo() throws Exception {
        line = new ReaderLine(0, null);
        reader.connect("COM3");
        assertEquals(0, reader.rederMode);
        assertEquals(CardReaderDriver.STATUS_FAIL, reader.getStatus());
        line.close();
        staffCard(1);
        reader.connect("COM3");
        assertEquals(1, reader.rederMode);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void statusIsBusyWhileAnOperationHoldsTheReader(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        assertFalse(reader.isBusy());
        // Status is set by hand to 3 to stand for a held reader. readStaffID then gives "" without
        // touching the card.
        reader.status = 3;
        assertTrue(reader.isBusy());
        assertEquals(CardReaderDriver.STATUS_BUSY, reader.getStatus());
        assertEquals("", reader.readStaffID());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void lightsBeepAndSelfTestShowOnTheReader(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        // connect itself leaves the green light on, so it is awaited before any other light.
        line.await("reader: light green");
        reader.ledOn(CardReaderDriver.LED_RED);
        line.await("reader: light red");
        reader.beep(CardReaderDriver.BEEP_SHORT, false, false);
        line.await("reader: beep");
        reader.ledOn(CardReaderDriver.LED_GREEN);
        line.await("reader: light green");
        reader.selfTest();
        assertTrue(line.shown().containsAll(Arrays.asList(
                "reader: light red", "reader: light green", "reader: beep", "reader: light off")));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void readsTheCardsIdentities(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        assertEquals("1001", reader.readStaffID());
        assertEquals("123456", reader.readSmartCardID());
        // 1144201745 is 0x44332211, the serial bytes 11 22 33 44 of block 0 taken last first.
        assertEquals("1144201745", reader.readFactorySerial());
        assertEquals("471234000001E240F01", reader.readPan());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void usageCodeOtherThanZeroHidesTheIds(int model) throws Exception {
        List<String> blocks = ReaderLine.card(KEY_A, KEY_B);
        // The usage code is 01 here, and both id readers then return "" rather than the ids.
        blocks.set(1, "471234010001E240F010100000000000");
        put(model, blocks);
        reader.connect("COM3");
        assertEquals("", reader.readStaffID());
        assertEquals("", reader.readSmartCardID());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void writesThePanInItsThreeForms(int model) throws Exception {
        List<String> blocks = ReaderLine.card(KEY_A, KEY_B);
        for (int sector = 1; sector < 16; sector++) {
            // Trailers of sectors 1 to 15 take the driver's sector1KeyB as key B. Sector 0 keeps
            // KEY_B for block 1.
            blocks.set(sector * 4 + 3, KEY_A + "FF078069" + reader.sector1KeyB);
        }
        put(model, blocks);
        reader.connect("COM3");
        assertTrue(reader.writePan("4712345678901234567"));
        assertEquals("4712345678901234567F010100000000", block(1));

        Calendar expiry = Calendar.getInstance(Locale.US);
        expiry.set(2025, Calendar.MARCH, 15);
        assertTrue(reader.writePan("4700000000000000001", "A", "7", expiry.getTime()));
        assertEquals("4700000000000000001F010100000000", block(1));
        // issuer, flag, account type "A", provider, plaza, 00, expiry 1 100011 0011 01111, 000000
        assertEquals("0030859203411203000700C66F000000", block(4));
        // 10 May: expiry 1 100011 0101 01010, C6AA, whose AA reader 2 must get escaped
        expiry.set(2025, Calendar.MAY, 10);
        assertTrue(reader.writePan("4700000000000000001", "A", "7", expiry.getTime()));
        assertEquals("0030859203411203000700C6AA000000", block(4));

        // Returns true, and the seven parts are laid into block 4 in order: 11223344, 01, 42,
        // 0001, 0002, 00, 8001, then zero padding.
        assertTrue(reader.writePan("4700000000000000002", "11223344", "01", "42", "0001", "0002", "8001"));
        assertEquals("11223344014200010002008001000000", block(4));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void writePanRefusesAPanThatIsNotNineteenLong(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        // Both PANs are 17 chars, and block 1 must stay untouched.
        assertFalse(reader.writePan("47123456789012345"));
        assertFalse(reader.writePan("47123456789012345", "11223344", "01", "42", "0001", "0002", "8001"));
        assertEquals("471234000001E240F010100000000000", block(1));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void writesAndReadsABlock(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        // Sector 2, block 1 is card block 2 × 4 + 1 = 9.
        assertTrue(reader.writeBlock(2, 1, "00112233445566778899AABBCCDDEEFF", KEY_B));
        assertEquals("00112233445566778899AABBCCDDEEFF", block(9));
        assertEquals("00112233445566778899AABBCCDDEEFF", reader.readBlock(2, 1, KEY_B));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void aWrongKeyReadsAndWritesNothing(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        // With KEY_A in the key B place, authentication fails. The read gives "", the write false,
        // and block 2 stays zero.
        assertEquals("", reader.readBlock(0, 1, KEY_A));
        assertFalse(reader.writeBlock(0, 2, "00112233445566778899AABBCCDDEEFF", KEY_A));
        assertEquals("00000000000000000000000000000000", block(2));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void noCardReadsNothing(int model) throws Exception {
        staffCard(model);
        Files.delete(card);
        reader.connect("COM3");
        assertEquals(CardReaderDriver.STATUS_READY, reader.getStatus());
        // With no card, the serial and PAN reads give null while readStaffID gives "", so callers
        // must handle both empty forms.
        assertNull(reader.readFactorySerial());
        assertNull(reader.readPan());
        assertEquals("", reader.readStaffID());
    }

    @Test
    void readerTwoDropsAnEscapeZeroThatComesInTheNextSerialEvent() throws Exception {
        staffCard(2);
        reader.connect("COM3");
        InputStream port = reader.inputStream;
        // The real port stream is saved so it can be restored. Two events are fed by hand: 12 AA,
        // then 00 34.
        SerialPortEvent data = new SerialPortEvent(reader.serialPort, SerialPortEvent.DATA_AVAILABLE, false, true);
        reader.numBytes = 0;
        reader.inputStream = new ByteArrayInputStream(new byte[]{0x12, (byte) 0xAA});
        reader.serialEvent(data);
        reader.inputStream = new ByteArrayInputStream(new byte[]{0x00, 0x34});
        reader.serialEvent(data);
        reader.inputStream = port;
        // The 00 after AA arrives in the next event and is still dropped, leaving 12 AA 34.
        assertArrayEquals(new byte[]{0x12, (byte) 0xAA, 0x34}, Arrays.copyOf(reader.readBuffer, reader.numBytes));
    }

    @Test
    void blocksReadWithKeyBBMustPassTheirChecksum() throws Exception {
        List<String> blocks = ReaderLine.card(KEY_A, KEY_B);
        // Sector 2 takes the driver's keyBB as key B, so blocks 8 and 9 can be read with it.
        blocks.set(11, KEY_A + "FF078069" + reader.keyBB);
        blocks.set(8, ReaderLine.withChecksum("0102040000000000000000000000AA"));
        // 01^02^04^AA is AD, so the closing 00 fails the checksum and readBlock gives "".
        blocks.set(9, "0102040000000000000000000000AA00");
        put(1, blocks);
        reader.connect("COM3");
        assertEquals(blocks.get(8), reader.readBlock(2, 0, reader.keyBB));
        assertEquals("", reader.readBlock(2, 1, reader.keyBB));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void closeFreesThePort(int model) throws Exception {
        staffCard(model);
        reader.connect("COM3");
        reader.close();
        // close sets serialPort to null. Reconnecting finds the model again, so the port was
        // freed.
        assertNull(reader.serialPort);
        reader.connect("COM3");
        assertEquals(model, reader.rederMode);
    }

    @Test
    void mainReadsTheCardOnCom3() throws Exception {
        staffCard(1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // main connects on COM3 and prints the serial, the PAN and raw blocks 1 and 3 under
            // the labels checked below.
            MainCardReader.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("rSN=1144201745"), text);
        assertTrue(text.contains("rpan=471234000001E240F01"), text);
        assertTrue(text.contains("b1=471234000001E240F010100000000000"), text);
        assertTrue(text.contains("b3=" + KEY_A + "FF078069" + KEY_B), text);
    }
}
