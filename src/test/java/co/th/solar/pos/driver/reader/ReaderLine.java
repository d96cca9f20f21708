package co.th.solar.pos.driver.reader;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CardReaderStandIn;

/**
 * A socat pair whose near end is the port COM3 in the working directory, with the reader stand-in
 * of the given model on its far end (model 0: nothing answers), and the cards the tests put on it.
 */
class ReaderLine implements AutoCloseable {

    static final Path COM3 = Paths.get("COM3"), FAR_END = Paths.get("reader");

    private final Process socat;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

    ReaderLine(int model, Path card) throws Exception {
        Files.deleteIfExists(COM3);
        Files.deleteIfExists(FAR_END);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + COM3, "pty,raw,echo=0,link=" + FAR_END)
                .inheritIO().start();
        while (!Files.exists(COM3) || !Files.exists(FAR_END)) {
            Thread.sleep(20);
        }
        if (model > 0) {
            PrintStream person = new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    seen.add(line);
                    super.println(line);
                }
            };
            Thread reader = new Thread(new CardReaderStandIn(model, FAR_END.toString(), card, person));
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Waits for the stand-in to show the given light or beep, e.g. "reader: beep". */
    void await(String shown) throws InterruptedException {
        String line;
        do {
            line = seen.poll(10, TimeUnit.SECONDS);
            if (line == null) {
                throw new AssertionError("the reader never showed " + shown);
            }
        } while (!line.equals(shown));
    }

    /** What the reader showed so far, taken off the record. */
    List<String> shown() {
        List<String> lines = new ArrayList<String>();
        seen.drainTo(lines);
        return lines;
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        Files.deleteIfExists(COM3);
        Files.deleteIfExists(FAR_END);
    }

    /** 64 blocks: block 0 the serial 11223344 with its checksum, each trailer with the two keys. */
    static List<String> card(String keyA, String keyB) {
        List<String> blocks = new ArrayList<String>();
        for (int block = 0; block < 64; block++) {
            blocks.add(block % 4 == 3 ? keyA + "FF078069" + keyB : "00000000000000000000000000000000");
        }
        blocks.set(0, withChecksum("112233444408040062636465666768"));
        return blocks;
    }

    /** 15 bytes followed by their XOR, the checksum that the readers and applets test. */
    static String withChecksum(String hex30) {
        int xor = 0;
        for (int i = 0; i < 30; i += 2) {
            xor ^= Integer.parseInt(hex30.substring(i, i + 2), 16);
        }
        return hex30 + String.format("%02X", xor);
    }
}
