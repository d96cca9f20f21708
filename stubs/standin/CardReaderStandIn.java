/*
 * Stand-in for the smart card reader, a device that is not rebuilt here. It sits on the far end of
 * a pseudo-terminal pair (socat pty,raw,echo=0,link=A pty,raw,echo=0,link=B), reads and writes B as
 * a plain file, and speaks reader model 1 or model 2 as MainCardReader's comments describe, over a
 * card kept in a text file: 64 lines of 32 hex digits, block 0 to 63 (block 3 of each sector is its
 * trailer: key A, four access bytes, key B). No file means no card on the reader. It prints what a
 * person at the reader would see: the lights and the beeps.
 *
 * Usage: java standin.CardReaderStandIn <1|2> <port B> <card file>
 */
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardReaderStandIn implements Runnable {

    private static final int OK = 0, FAIL = 1, NO_CARD = 0x14;
    private static final byte[] NONE = new byte[0];

    private final int model;
    private final String port;
    private final Path card;
    private final PrintStream person;
    private RandomAccessFile line;
    private int pushedBack = -1;
    private String lights = "off";
    // model 1: the key loaded for each sector, and the result that 0x89 fetches
    private final byte[][] loadedKeys = new byte[16][];
    private byte[] result = {FAIL, 0, FAIL};
    // model 2: the card selected, the sector authenticated, a 0x00 escape owed after a checksum AA
    private boolean selected;
    private int authSector = -1;
    private boolean dropZero;

    public CardReaderStandIn(int model, String port, Path card, PrintStream person) {
        this.model = model;
        this.port = port;
        this.card = card;
        this.person = person;
    }

    public static void main(String[] args) {
        new CardReaderStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), System.out).run();
    }

    @Override
    public void run() {
        try (RandomAccessFile f = new RandomAccessFile(port, "rw")) {
            line = f;
            while (true) {
                if (model == 1) {
                    model1();
                } else {
                    model2();
                }
            }
        } catch (IOException e) {
            // the serial pair is gone
        }
    }

    private int read() throws IOException {
        int b = pushedBack;
        pushedBack = -1;
        if (b < 0) {
            b = line.read();
        }
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    // ---- model 1: '#' hello, framed command answered 'g', result fetched by 0x89 ----

    private void model1() throws IOException {
        int cmd = read();
        if (cmd == '#') {
            line.write('E');
            return;
        }
        if (cmd == 0x89) {
            line.write(result);
            return;
        }
        int len = read();
        byte[] frame = new byte[len + 3];
        frame[0] = (byte) cmd;
        frame[1] = (byte) len;
        for (int i = 0; i <= len; i++) {
            frame[i + 2] = (byte) read();
        }
        if (xor(frame, 0, len + 2) != frame[len + 2]) {
            line.write(0x15);
            return;
        }
        result = command1(cmd, Arrays.copyOfRange(frame, 2, len + 2));
        line.write(103);
    }

    private byte[] command1(int cmd, byte[] p) throws IOException {
        byte[][] blocks = load();
        switch (cmd) {
            case 0x7A:
                show((p[0] & 2) != 0, (p[0] & 1) != 0);
                if ((p[0] & 4) != 0) {
                    person.println("reader: beep");
                }
                return result1(OK, NONE);
            case 0xAB:
                if (blocks == null) {
                    return result1(FAIL, new byte[4]);
                }
                byte[] serial = new byte[4];
                for (int i = 0; i < 4; i++) {
                    serial[i] = blocks[0][3 - i];
                }
                return result1(OK, serial);
            case 0xA4:
                loadedKeys[p[0] & 15] = Arrays.copyOfRange(p, 1, 7);
                return result1(OK, NONE);
            case 0xAC:
            case 0xAD:
                int block = p[0] & 0xFF;
                int mode = p[p.length - 1];
                if (blocks == null || block >= 64
                        || !Arrays.equals(Arrays.copyOfRange(p, 1, 5), Arrays.copyOf(blocks[0], 4))
                        || !keyFits(blocks, block / 4, loadedKeys[block / 4], mode == 0 ? 0x60 : 0x61)) {
                    return result1(FAIL, new byte[16]);
                }
                if (cmd == 0xAD) {
                    blocks[block] = Arrays.copyOfRange(p, 5, 21);
                    save(blocks);
                }
                return result1(OK, blocks[block]);
            default:
                return result1(FAIL, NONE);
        }
    }

    /** Status, data length, data, XOR of all before; a failure is as long as its success. */
    private static byte[] result1(int status, byte[] data) {
        byte[] r = new byte[data.length + 3];
        r[0] = (byte) status;
        r[1] = (byte) data.length;
        System.arraycopy(data, 0, r, 2, data.length);
        r[r.length - 1] = xor(r, 0, r.length - 1);
        return r;
    }

    // ---- model 2: frames AA BB len 00 00 00 cmd group data... XOR, 0xAA escaped by a 0x00 ----

    private void model2() throws IOException {
        int b = read();
        boolean owed = dropZero;
        dropZero = false;
        if ((owed && b == 0) || b != 0xAA) {
            return;
        }
        b = read();
        if (b != 0xBB) {
            pushedBack = b;
            return;
        }
        byte[] body = new byte[read()];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) read();
            if (body[i] == (byte) 0xAA) {
                int next = read();
                if (next != 0) {
                    pushedBack = next;
                }
            }
        }
        int sum = read();
        dropZero = sum == 0xAA;
        if (body.length < 5 || xor(body, 0, body.length) != (byte) sum) {
            return;
        }
        int cmd = body[3], group = body[4];
        byte[] data = Arrays.copyOfRange(body, 5, body.length);
        line.write(frame2(cmd, group, command2(cmd, group, data)));
    }

    /** Result code followed by its data. */
    private byte[] command2(int cmd, int group, byte[] d) throws IOException {
        byte[][] blocks = load();
        if (blocks == null) {
            selected = false;
            authSector = -1;
        }
        if (group == 1) {
            switch (cmd) {
                case 0x01: // init comm
                case 0x08: // card type
                case 0x0C: // antenna
                    return new byte[]{OK};
                case 0x07:
                    show((d[0] & 1) != 0, (d[0] & 2) != 0);
                    return new byte[]{OK};
                case 0x06:
                    person.println("reader: beep");
                    return new byte[]{OK};
                default:
                    return new byte[]{FAIL};
            }
        }
        if (blocks == null) {
            return new byte[]{NO_CARD};
        }
        switch (cmd) {
            case 0x01: // request
                selected = false;
                authSector = -1;
                return new byte[]{OK};
            case 0x02: // anticollision: the serial
                return new byte[]{OK, blocks[0][0], blocks[0][1], blocks[0][2], blocks[0][3]};
            case 0x03: // select
                selected = Arrays.equals(d, Arrays.copyOf(blocks[0], 4));
                return new byte[]{(byte) (selected ? OK : FAIL), 0x08};
            case 0x07: // key: type, block, six key bytes
                int sector = (d[1] & 0xFF) / 4;
                authSector = selected && sector < 16
                        && keyFits(blocks, sector, Arrays.copyOfRange(d, 2, 8), d[0] & 0xFF) ? sector : -1;
                return new byte[]{(byte) (authSector >= 0 ? OK : FAIL)};
            case 0x08: // read
            case 0x09: // write
                int block = d[0] & 0xFF;
                if (block >= 64 || authSector != block / 4) {
                    return new byte[]{FAIL};
                }
                if (cmd == 0x09) {
                    blocks[block] = Arrays.copyOfRange(d, 1, 17);
                    save(blocks);
                    return new byte[]{OK};
                }
                byte[] r = new byte[17];
                System.arraycopy(blocks[block], 0, r, 1, 16);
                return r;
            default:
                return new byte[]{FAIL};
        }
    }

    private static byte[] frame2(int cmd, int group, byte[] resultAndData) {
        byte[] f = new byte[resultAndData.length + 9];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xBB;
        f[2] = (byte) (resultAndData.length + 5);
        f[6] = (byte) cmd;
        f[7] = (byte) group;
        System.arraycopy(resultAndData, 0, f, 8, resultAndData.length);
        f[f.length - 1] = xor(f, 3, f.length - 1);
        byte[] escaped = new byte[f.length * 2];
        int n = 0;
        for (int i = 0; i < f.length; i++) {
            escaped[n++] = f[i];
            if (i >= 2 && f[i] == (byte) 0xAA) {
                escaped[n++] = 0;
            }
        }
        return Arrays.copyOf(escaped, n);
    }

    // ---- the card and what a person sees ----

    /** Key type 0x60 checks the trailer's key A (bytes 0 to 5), 0x61 its key B (bytes 10 to 15). */
    private static boolean keyFits(byte[][] blocks, int sector, byte[] key, int keyType) {
        byte[] trailer = blocks[sector * 4 + 3];
        int from = keyType == 0x60 ? 0 : 10;
        return key != null && Arrays.equals(key, Arrays.copyOfRange(trailer, from, from + 6));
    }

    private byte[][] load() throws IOException {
        if (!Files.exists(card)) {
            return null;
        }
        byte[][] blocks = new byte[64][];
        int n = 0;
        for (String hex : Files.readAllLines(card)) {
            hex = hex.trim();
            if (!hex.isEmpty() && n < 64) {
                byte[] block = new byte[16];
                for (int i = 0; i < 16; i++) {
                    block[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                blocks[n++] = block;
            }
        }
        return n == 64 ? blocks : null;
    }

    private void save(byte[][] blocks) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (byte[] block : blocks) {
            StringBuilder hex = new StringBuilder();
            for (byte b : block) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            lines.add(hex.toString());
        }
        Files.write(card, lines);
    }

    private void show(boolean red, boolean green) {
        String now = red && green ? "yellow" : red ? "red" : green ? "green" : "off";
        if (!now.equals(lights)) {
            lights = now;
            person.println("reader: light " + now);
        }
    }

    private static byte xor(byte[] b, int from, int to) {
        byte r = 0;
        for (int i = from; i < to; i++) {
            r ^= b[i];
        }
        return r;
    }
}
