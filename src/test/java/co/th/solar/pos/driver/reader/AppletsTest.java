package co.th.solar.pos.driver.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caucho.hessian.client.HessianProxyFactory;
import com.sun.net.httpserver.HttpServer;
import com.valtavik.becl.receiver.ws.TsbApi;

import java.applet.Applet;
import java.awt.EventQueue;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostServer;

/**
 * The four applets' jobs, each in the page host as the browser runs it, with the reader stand-in
 * (model 1) and the host-server stand-in.
 */
class AppletsTest {

    /**
     * STAFF_1001 is a 15-byte staff block plus its XOR byte; its bytes 000003E9 are 1001 in hex,
     * so the checksum check in the readers and applets passes.
     */
    private static final String ZERO_KEY = "000000000000", STAFF_1001 = ReaderLine.withChecksum(
            "00000003E900000000000000000000");

    @TempDir
    Path dir;
    private Path card;
    private ReaderLine line;
    private HttpServer server;
    private Page page;

    /**
     * Opens a model-1 reader line on COM3 for the given blocks. It replaces any line the test
     * already has.
     */
    private void reader(List<String> blocks) throws Exception {
        card = dir.resolve("card.txt");
        Files.write(card, blocks);
        line = new ReaderLine(1, card);
    }

    /**
     * Port 0 lets the system pick a free port, and the URL is built from the port the server
     * actually got.
     */
    private String server(String path, String loads) throws Exception {
        Files.write(dir.resolve("loads.txt"), loads.getBytes());
        server = new HostServer(dir.resolve("loads.txt")).start(0);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String block(int n) throws Exception {
        return Files.readAllLines(card).get(n);
    }

    /** A staff card made by SmartCardRegister: keys 0 in sectors 0 and 1, staff 1001. */
    private static List<String> staffCard() {
        // Block 4, the first data block of sector 1, carries the staff id.
        List<String> blocks = ReaderLine.card(ZERO_KEY, ZERO_KEY);
        blocks.set(4, STAFF_1001);
        return blocks;
    }

    @AfterEach
    void leave() throws Exception {
        // The page is closed first so the applet lets go of COM3 before the socat pair behind it
        // is destroyed.
        if (page != null) {
            page.close();
        }
        if (line != null) {
            line.close();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void registerMakesAStaffCard() throws Exception {
        // The factory keys differ from the ones the register applet writes, so both sector
        // trailers must be rewritten.
        reader(ReaderLine.card("A0A1A2A3A4A5", "B0B1B2B3B4B5"));
        String url = server("/register", "");
        page = new Page(new SmartCardRegister(), "9", url);
        page.press("Start");
        // callLater is used because getResult waits for the card and the dialogs. A direct call
        // would block the test before closeMessage could dismiss the box.
        page.callLater("getResult {\"staffId\":\"1001\"}");
        String message = page.closeMessage();
        assertEquals("ทำบัตรพนักงานรหัส 1001 เรียบแล้ว", message);
        assertEquals("canWriteCard[" + message + "]", page.nextCall());
        // Blocks 3 and 7 are the trailers of sectors 0 and 1, rewritten with ZERO_KEY on both
        // sides.
        assertEquals(ZERO_KEY + "7F0788C9" + ZERO_KEY, block(3));
        assertEquals(ZERO_KEY + "7F0788C9" + ZERO_KEY, block(7));
        assertEquals(STAFF_1001, block(4));
        TsbApi host = (TsbApi) new HessianProxyFactory().create(TsbApi.class, url);
        // The host keeps the entry as serial:staff. 1144201745 is 0x44332211, the serial bytes of
        // ReaderLine.card taken last first.
        assertEquals("1144201745:1001", host.checkStaffRegisterCard(1001));
        page.press("Finish");
        assertTrue(page.enabled("Start"));
    }

    @Test
    void registerRefusesAStaffWithACardAndACardOfAnotherStaff() throws Exception {
        // The card already holds staff 1001, and the host is told below that 1001 owns it.
        reader(staffCard());
        String url = server("/register", "");
        TsbApi host = (TsbApi) new HessianProxyFactory().create(TsbApi.class, url);
        host.insertCard(9, 1001, 1144201745L, "11223344", "1144201745");
        page = new Page(new SmartCardRegister(), "9", url);
        page.press("Start");

        // Two refusals follow on the same card: first the staff already has a card, then the card
        // already belongs to another staff.
        page.callLater("getResult {\"staffId\":\"1001\"}");
        assertEquals("พนักงานรหัส 1001 เคยทำบัตรแล้ว โดยมีบัตรหมายเลข 1144201745", page.closeMessage());

        page.callLater("getResult {\"staffId\":\"1002\"}");
        String message = page.closeMessage();
        assertEquals("บัตรหมายเลข 1144201745 ถูกใช้แล้วโดยพนักงานรหัส 1001", message);
        assertEquals("canWriteCard[" + message + "]", page.nextCall());
        // After either refusal, the host has no record for 1002 and block 4 keeps the old staff.
        assertEquals("", host.checkStaffRegisterCard(1002));
        assertEquals(STAFF_1001, block(4));
    }

    @Test
    void registerRecordsNoCardWhoseStaffBlockCouldNotBeWritten() throws Exception {
        // sector 0 already has the new keys, sector 1 still the factory ones
        List<String> blocks = ReaderLine.card("A0A1A2A3A4A5", "B0B1B2B3B4B5");
        // Only sector 0's trailer is rewritten to the new keys. The expected message ends with the
        // card serial, and the host must not record the card.
        blocks.set(3, ZERO_KEY + "7F0788C9" + ZERO_KEY);
        reader(blocks);
        String url = server("/register", "");
        page = new Page(new SmartCardRegister(), "9", url);
        page.press("Start");
        page.callLater("getResult {\"staffId\":\"1001\"}");
        assertEquals("เขียนบัตรไม่ได้ กรุณาลองอีกครั้งหรือเปลื่ยนบัตรใหม่ 1144201745", page.closeMessage());
        TsbApi host = (TsbApi) new HessianProxyFactory().create(TsbApi.class, url);
        assertEquals("", host.checkStaffRegisterCard(1001));
    }

    @Test
    void registerWaitsForACardUntilCancelled() throws Exception {
        reader(ReaderLine.card("A0A1A2A3A4A5", "B0B1B2B3B4B5"));
        // The image is kept and the file deleted so the reader reports no card until the file
        // comes back.
        List<String> factoryCard = Files.readAllLines(card);
        Files.delete(card);
        String url = server("/register", "");
        page = new Page(new SmartCardRegister(), "9", url);
        page.press("Start");
        page.callLater("getResult {\"staffId\":\"1001\"}");
        Page.press(Page.dialog("Please wait"), "Cancel");
        // Cancel's setDone queues dispose through invokeLater. Waiting for an empty task on the
        // event queue lets that dispose run before showing is checked.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(Page.showing("Please wait"));
        // The card comes back only after the cancel, and 2.5 s later it must be unchanged, showing
        // that the applet stopped waiting for it.
        Thread.sleep(1500);
        Files.write(card, factoryCard);
        Thread.sleep(2500);
        assertEquals(factoryCard, Files.readAllLines(card));
        TsbApi host = (TsbApi) new HessianProxyFactory().create(TsbApi.class, url);
        assertEquals("", host.checkStaffRegisterCard(1001));
    }

    /** A transit card with keys FF: usage code and card number 123456 in block 1. */
    private static List<String> transitCard(String usageCode) {
        // Block 1 chars 6-7 hold the usage code, and 0001E240 is 123456 in hex.
        List<String> blocks = ReaderLine.card("FFFFFFFFFFFF", "FFFFFFFFFFFF");
        blocks.set(1, "000000" + usageCode + "0001E2400000000000000000");
        return blocks;
    }

    @Test
    void cancelWritesTheStaffBlockAndReadsTheCardNumber() throws Exception {
        reader(transitCard("00"));
        page = new Page(new SmartCardCancel(), "9", "");
        page.press("Start");
        // A beep means the applet has read the card. Only then is the write requested, so it acts
        // on a card already seen.
        line.await("reader: beep");
        // callApplet runs on the test thread, unlike callLater; this applet answers through page
        // calls without blocking.
        page.callApplet("getResult {\"staffId\":\"1001\"} {\"processType\":\"write\"}");
        assertEquals("canWrite[true, 1]", page.nextCall());
        assertEquals(STAFF_1001, block(4));
        page.callApplet("getResult {\"staffId\":\"1001\"} {\"processType\":\"read\"}");
        assertEquals("canInsertCardReader[123456]", page.nextCall());
        page.press("Finish");
        assertTrue(page.enabled("Start"));
    }

    @Test
    void cancelRefusesAnotherUsageCodeAndIgnoresABadSerialBlock() throws Exception {
        List<String> blocks = transitCard("01");
        // The last byte 00 is not the XOR that withChecksum would append (65), so block 0 fails
        // its checksum.
        blocks.set(0, "11223344440804006263646566676800");
        reader(blocks);
        page = new Page(new SmartCardCancel(), "9", "");
        page.press("Start");
        // Within 1.5 s no beep may come, because a card with a bad serial block is not taken as
        // read.
        Thread.sleep(1500);
        assertFalse(line.shown().contains("reader: beep"));
        page.callApplet("getResult {\"staffId\":\"1001\"} {\"processType\":\"read\"}");
        assertEquals("canWrite[false, 0]", page.nextCall());
    }

    @Test
    void confirmConfirmsEachCardReadAndAllWithTheHost() throws Exception {
        reader(staffCard());
        // The host is loaded with three entries, one of them this card's serial 1144201745.
        String url = server("/confirm", "1144201745 9\n2222222222 9\n3333333333 8\n");
        page = new Page(new SmartCardConfirm(), "9", url);
        page.press("Start");
        line.await("reader: beep");
        // The card is removed right after its read so it is not confirmed again and the counts
        // stay at 1.
        Files.delete(card);
        JTextArea output = (JTextArea) page.field("taOutput");
        // Polls up to 100 × 50 ms, 5 s, because the output is filled in on another thread.
        for (int i = 0; i < 100 && output.getText().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("CONFIRMED Success\n", output.getText());
        assertEquals("1", ((JTextField) page.field("txConfirmCount")).getText());
        assertEquals("1", ((JTextField) page.field("txSuccessCount")).getText());

        page.press("ยืนยันทั้งหมด");
        assertEquals("CONFIRMED Success\nCONFIRMED 1\n", output.getText());

        page.callApplet("getResult {\"result\":\"true\"}");
        assertEquals(true, page.field("checkCanInsert"));
        page.callApplet("startInit");
        assertEquals("startInit[true]", page.nextCall());
        page.callApplet("checkCanInsert m1 c1 1144201745 11223344 1144201745 iso1");
        // canInsert puts the third argument first and the others after it in their order: m1 c1
        // 1144201745 … becomes [1144201745, m1, c1, …].
        assertEquals("canInsert[1144201745, m1, c1, 11223344, 1144201745, iso1]", page.nextCall());
        page.press("Finish");
        assertTrue(page.enabled("Start"));
    }

    @Test
    void confirmKeepsReadingWhenTheHostCannotBeReached() throws Exception {
        reader(staffCard());
        // The port is opened then closed so the URL points at a port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        page = new Page(new SmartCardConfirm(), "9", "http://127.0.0.1:" + closed.getLocalPort() + "/confirm");
        page.press("Start");
        line.await("reader: beep");
        // A second beep means reading went on after the host call failed.
        line.await("reader: beep");
    }

    @Test
    void transferShowsThatItDoesNotReadWithoutANumericStaffId() throws Exception {
        reader(staffCard());
        page = new Page(new SmartCardTransfer(), "", "");
        page.press("Start");
        JLabel message = (JLabel) page.field("lbMessage");
        // Waits while the label still shows the connected text. The empty staffId then fails as a
        // number, and its message is shown after the prefix.
        for (int i = 0; i < 100 && message.getText().startsWith("Port connected"); i++) {
            Thread.sleep(50);
        }
        assertEquals("Make connection error : For input string: \"\"", message.getText());
    }

    private static Applet[] applets() {
        return new Applet[]{new SmartCardRegister(), new SmartCardCancel(), new SmartCardConfirm(), new SmartCardTransfer()};
    }

    @Test
    void appletsLetGoOfAPortWhereNoReaderAnswered() throws Exception {
        // For each applet, Start against a silent line leaves Start enabled. After that line
        // closes and a real one opens, Start must succeed, proving the port was let go.
        for (Applet applet : applets()) {
            line = new ReaderLine(0, null);
            page = new Page(applet, "9", "");
            page.press("Start");
            assertTrue(page.enabled("Start"));
            line.close();
            reader(staffCard());
            page.press("Start");
            assertFalse(page.enabled("Start"), applet.getClass().getSimpleName());
            page.close();
            line.close();
        }
        // The loop has already closed its last page and line, so the fields are cleared to keep
        // leave() from closing them again.
        page = null;
        line = null;
    }

    @Test
    void appletsLeaveThePagesSecurityManagerInPlace() throws Exception {
        // The manager allows everything, so only whether an applet replaces it is tested.
        SecurityManager browsers = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        };
        System.setSecurityManager(browsers);
        try {
            for (Applet applet : applets()) {
                new Page(applet, "9", "").close();
                assertSame(browsers, System.getSecurityManager(), applet.getClass().getSimpleName());
            }
        } finally {
            // The manager is removed even when an assertion fails, so later tests run without it.
            System.setSecurityManager(null);
        }
    }

    @Test
    void transferHandsEachCardReadToThePage() throws Exception {
        reader(staffCard());
        page = new Page(new SmartCardTransfer(), "9", "");
        page.press("Start");
        // The applet hands the serial to the page as soon as it reads the card, without waiting to
        // be asked.
        assertEquals("readSmartCard[1144201745]", page.nextCall());
        assertTrue(line.shown().contains("reader: beep"));
        page.callApplet("getResult {\"result\":\"true\"}");
        assertTrue(page.enabled("Start"));
    }
}
