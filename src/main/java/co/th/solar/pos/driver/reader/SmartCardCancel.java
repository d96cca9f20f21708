/*
 * Drives a serial smart-card reader from an applet embedded in a web page, and reports card data
 * back to the page through JavaScript calls. Pressing Start tries each serial port in turn until
 * one completes a handshake, then starts a background thread that reads a card block every half
 * second and beeps when a read succeeds. Every reader command has the same shape: reset numBytes,
 * write a framed message, then sleep-poll until serialEvent has appended reply bytes to
 * readBuffer. Those two fields are how replies reach the command methods, so card transactions sit
 * in synchronized methods to keep the polling thread and page calls from interleaving their
 * exchanges. Page calls to getResult either write a staff number into a block or read a card
 * number, and Finish or destroy closes the port and stops the thread.
 */
package co.th.solar.pos.driver.reader;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The applet registers itself as the port listener, so serialEvent receives data from whichever
 * port btConnect opened last.
 */
public class SmartCardCancel extends JApplet implements SerialPortEventListener {

    /**
     * Pause in milliseconds between polling reads in runWork.
     */
    private final int SLEEP = 500;
    private final int NO_CARD_DETECTED = 20;
    /**
     * Names of serial ports found by initPortList, which btConnect tries in this order.
     */
    private Vector portList;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private JSObject win;
    private JSONObject jsonObject;
    /**
     * Reply bytes appended by serialEvent; once 1000 bytes are buffered in one exchange, later
     * bytes are read from the stream and dropped.
     */
    private byte[] readBuffer = new byte[1000];
    /**
     * Count of valid bytes in readBuffer. Each command sets it to 0 before writing, and the wait
     * loops poll it until the reply arrives.
     */
    private int numBytes = 0;
    /**
     * Together with sleepTime this bounds each wait: retry counts down from 20 and breaks once
     * below zero, so a silent reader costs 21 sleeps of 10 ms, about 210 ms, per exchange.
     */
    private int retryCount = 20;
    private int sleepTime = 10;
    /**
     * Byte taken from the card by readCardNo; it starts at -1 and doFinish sets it to 0.
     */
    private int usageCode = -1;
    /**
     * Milliseconds per beep unit, so beep(5, ...) holds the buzzer on for 150 ms and beep(1, ...)
     * for 30 ms.
     */
    private int beepDelay = 30;
    /**
     * Twelve hex digits that toByteArray splits into the six key bytes sendKey copies. keyA is
     * used by readBlock, writeBlock and isSendKey, and keyB only by readCardNo.
     */
    private String keyA = "FFFFFFFFFFFF";
    private String keyB = "FFFFFFFFFFFF";
    private String serialNumber = "";
    /**
     * Loop flag for the polling thread; it is volatile so that a false written by stopThread on
     * another thread is seen by runWork.
     */
    private volatile boolean noStopRequested;
    private Thread timerThread;
    /**
     * When true, every data event dumps the buffer through printReadBuffer.
     */
    private boolean debug = false;
    private JButton btConnect;
    private JButton btDisconnect;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JLabel lbMessage;

    /**
     * Builds the GUI and the port list on the event-dispatch thread and waits for that to finish,
     * then looks up the page window. If getWindow fails, win stays null and every page callback
     * prints a message instead of calling the page.
     */
    @Override
    public void init() {
        try {
            //Execute a job on the event-dispatching thread; creating this applet's GUI.
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    initComponents();
                    initPortList();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            win = JSObject.getWindow(this);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a flag and a status code to the page's canWrite function. Unlike the other callbacks,
     * an exception from this page call is not caught here and reaches the caller.
     */
    public void canWrite(String canWrite, String statusId) {
        Object[] args = {canWrite, statusId};
        if (win != null) {
            win.call("canWrite", args);
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    public void startInit(String sn) {
        Object[] args = {sn};
        if (win != null) {
            try {
                win.call("startInit", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    /**
     * Same pattern as startInit: page errors are printed and swallowed, so a failing page function
     * never interrupts the reader exchange that called it.
     */
    public void canInsert(String cardId) {
        Object[] args = {cardId};
        if (win != null) {
            System.out.println("send Data Card to web.........");
            try {
                win.call("canInsert", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    /**
     * readCardNo uses this callback when the card's usage byte is zero, passing the card number as
     * decimal text.
     */
    public void canInsertCardReader(String cardId) {
        Object[] args = {cardId};
        if (win != null) {
            System.out.println("send Data Card to web.........");
            try {
                win.call("canInsertCardReader", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    /**
     * Entry point for the page. result1 must be JSON with a staffId, and result2 JSON with a
     * processType of "write" or "read"; any other processType does nothing. Malformed JSON or a
     * missing key raises JSONException, which is printed. A non-numeric staffId raises
     * NumberFormatException, which this catch does not cover.
     */
    public void getResult(final String result1, final String result2) {
        // The page's call runs with the page's rights; the port is reached with the applet's own.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                try {
                    String staffId = new JSONObject(result1).get("staffId").toString().trim();
                    String processType = new JSONObject(result2).get("processType").toString().trim();
                    if (processType.equals("write")) {
                        System.out.println("write....");
                        // Builds one 16-byte block: the staff number as ten hex digits,
                        // zero-filled to 30 digits (15 bytes), plus an XOR checksum byte. For
                        // example, 12345 becomes 0000003039 followed by 20 zeros, and its bytes
                        // XOR to 0x30 ^ 0x39 = 0x09, so data ends in "09", the layout isCheckSum
                        // accepts. A number longer than ten hex digits keeps only its low ten.
                        long staff = Long.valueOf(staffId);
                        staffId = toHexString(staff, 10);
                        staffId += "000000000000000000000000000000";
                        String ss = staffId.substring(0, 30);
                        int[] bytes = toByteArray(ss);
                        int xor = xorArray(bytes, bytes.length);
                        String data = ss + toHexString((byte) xor);
                        // Sector 1, block 0 is absolute block 4 inside writeBlock. On success the
                        // page gets ("true", "1") and a short beep sounds; on failure a long beep
                        // sounds and the page is not told.
                        if (writeBlock(1, 0, data)) {
                            canWrite("true", "1");
                            beep(1, false, true);
                        } else {
                            beep(5, false, true);
                        }
                    } else if (processType.equals("read")) {
                        System.out.println("read....");
                        readCardNo();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Runs on the comm library's event thread. It drains every available byte into readBuffer and
     * advances numBytes. Data arriving before btConnect has set inputStream is ignored, and only
     * data-available events are acted on.
     */
    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    if (inputStream != null) {
                        while (inputStream.available() > 0) {
                            byte b = (byte) inputStream.read();
                            // Once the buffer is full the remaining bytes are still read, so the
                            // stream is drained, but they are discarded.
                            if (numBytes < readBuffer.length) {
                                readBuffer[numBytes] = b;
                                numBytes++;
                            }
                        }
                        if (debug) {
                            printReadBuffer();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The flag must be true before the thread starts, or runWork would skip its loop at once.
     */
    private void startThread() {
        noStopRequested = true;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                runWork();
            }
        };
        timerThread = new Thread(r, "Timer");
        timerThread.start();
        System.out.println("startThread is ");
    }

    /**
     * Clearing the flag ends the loop at its next check, and the interrupt cuts short the 500 ms
     * sleep in runWork. An interrupt that lands inside a reader exchange is absorbed there
     * instead, and the loop then ends on the cleared flag.
     */
    private void stopThread() {
        noStopRequested = false;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        System.out.println("stopThread is ");
    }

    /**
     * Reads block 0 of sector 0 every SLEEP ms while the flag holds. readBlock returns "" when no
     * card answers or the checksum fails, and then only the sleep happens.
     */
    private void runWork() {
        System.out.println("run Work is ");
        try {
            while (noStopRequested) {
                String data = readBlock(0, 0);
                if (!data.equals("")) {
                    // The first four bytes are reversed into one number: "11223344" gives bytes
                    // 11, 22, 33, 44, which are reassembled as 0x44332211 = 1144201745 and then
                    // zero-padded and cut to ten decimal digits.
                    data = data.substring(0, 8);
                    int[] bytes = toByteArray(data);
                    String ss = "";
                    for (int i = 0; i < bytes.length; i++) {
                        ss = toHexString((byte) bytes[i]) + ss;
                    }
                    String serialNumber = "0x" + ss;
                    DecimalFormat df = new DecimalFormat("00000000");
                    long sn = Long.decode(serialNumber);
                    String serialNo = "0000000000" + df.format(sn);
                    serialNo = serialNo.substring(serialNo.length() - 10);
                    // After the ten-character substring the length is always 10, so every
                    // non-empty read gives a short beep.
                    if (serialNo.length() == 10) {
                        beep(1, false, true);
                    }
                }
                Thread.sleep(SLEEP);
            }
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();//re-assert
            System.out.println("interrupt and return from run");
        }
    }

    /**
     * Lays out a Start button, a Finish button that stays disabled until a port connects, and a
     * red status label, using org.jdesktop GroupLayout inside two nested panels.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        btConnect = new javax.swing.JButton();
        btDisconnect = new javax.swing.JButton();
        lbMessage = new javax.swing.JLabel();

        btConnect.setText("Start");
        btConnect.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btConnectActionPerformed(evt);
            }
        });
        btDisconnect.setText("Finish");
        btDisconnect.setEnabled(false);
        btDisconnect.setMaximumSize(new java.awt.Dimension(97, 23));
        btDisconnect.setMinimumSize(new java.awt.Dimension(97, 23));
        btDisconnect.setPreferredSize(new java.awt.Dimension(97, 23));
        btDisconnect.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btDisconnectActionPerformed(evt);
            }
        });

        lbMessage.setFont(new java.awt.Font("Tahoma", 1, 18));
        lbMessage.setForeground(new java.awt.Color(255, 51, 51));
        lbMessage.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lbMessage.setText("Please press \"Start\" when  ready.");
        lbMessage.setMaximumSize(new java.awt.Dimension(121, 35));
        lbMessage.setPreferredSize(new java.awt.Dimension(121, 35));

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lbMessage, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(63, 63, 63)
                        .add(btConnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 96, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btDisconnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btDisconnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btConnect, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lbMessage, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 22, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 658, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    /**
     * Keeps the first port whose reader completes the handshake: hello, green LED on, then a
     * status of 0x00. On success the polling thread starts and the button states swap. A port that
     * fails the handshake is closed and the next one is tried. With an empty port list nothing
     * happens and the label stays unchanged.
     */
    private void btConnectActionPerformed(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < portList.size(); i++) {
            try {
                String portName = portList.elementAt(i).toString();
                System.out.println("Trying port : " + portName);
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
                // "READER" is the owner name; open waits up to 2000 ms if another owner holds the
                // port.
                serialPort = (SerialPort) portId.open("READER", 2000);
                try {
                    // The listener is registered before inputStream is assigned, so serialEvent
                    // drops any data that arrives in between.
                    serialPort.addEventListener(this);
                } catch (java.util.TooManyListenersException e) {
                    e.printStackTrace();
                }
                serialPort.notifyOnDataAvailable(true);
                // 9600 baud, 8 data bits, 1 stop bit, no parity.
                serialPort.setSerialPortParams(9600,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
                if (sendHello()) {
                    if (sendIOControl(false, true, false)) {
                        if (getResultData(3)) {
                            startThread();
                            lbMessage.setText("Port connected on port : " + portName);
                            btConnect.setEnabled(false);
                            btDisconnect.setEnabled(true);
                            return;
                        }
                    }
                }
                serialPort.close();
            } catch (Exception ex) {
                // The error message is shown and the loop carries on with the next port, so the
                // label ends up showing the last failure.
                lbMessage.setText("Make connection error : " + ex.getMessage());
                if (serialPort != null) {
                    serialPort.close();
                }
            }
        }
    }

    private void btDisconnectActionPerformed(java.awt.event.ActionEvent evt) {
        doFinish();
    }

    /**
     * Stops the poller and closes both streams and the port. It then nulls them so beep skips its
     * output and btConnect starts fresh, restores the buttons, and resets usageCode and the
     * serial-number field. If a stream close throws IOException, the steps after it are skipped
     * and the trace is printed.
     */
    private void doFinish() {
        try {
            stopThread();
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (serialPort != null) {
                serialPort.close();
            }
            inputStream = null;
            outputStream = null;
            serialPort = null;
            btConnect.setEnabled(true);
            btDisconnect.setEnabled(false);
            lbMessage.setText("Port disconnected.");
            usageCode = 0;
            serialNumber = "";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applet teardown releases the port through the same path as the Finish button, before the
     * superclass cleanup runs.
     */
    public void destroy() {
        doFinish();
        super.destroy();
    }

    /**
     * Collects the names of serial-type ports only; every other port type is skipped. If
     * enumeration fails partway, the names gathered so far remain.
     */
    public void initPortList() {
        try {
            portList = new Vector();
            java.util.Enumeration pl = CommPortIdentifier.getPortIdentifiers();
            while (pl.hasMoreElements()) {
                CommPortIdentifier portId = (CommPortIdentifier) pl.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    portList.add(portId.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-case hex of the value, left-padded with zeros and cut to its last len digits: 255 with
     * len 10 gives 00000000FF. Higher digits beyond len are dropped, and len may exceed the
     * value's own digit count by at most 15.
     */
    private String toHexString(long hex, int len) {
        String hs = Long.toHexString(hex).toUpperCase();
        hs = "000000000000000" + hs;
        hs = hs.substring(hs.length() - len);
        return hs.toUpperCase();
    }

    /**
     * Two upper-case hex digits for a byte. 5 gives "05", while -1, which Integer.toHexString
     * widens to FFFFFFFF, is cut to its last two digits, FF.
     */
    private String toHexString(byte hex) {
        String hs = Integer.toHexString(hex).toUpperCase();
        if (hs.length() > 2) {
            hs = hs.substring(hs.length() - 2);
        } else if (hs.length() < 2) {
            hs = "0" + hs;
        }
        return hs;
    }

    /**
     * Parses hex text two digits at a time from the right: "0A1B" gives {10, 27}. An odd length
     * loses its first digit ("ABC" gives {0xBC}), an empty string gives an empty array, and a
     * non-hex pair throws NumberFormatException.
     */
    private int[] toByteArray(String text) {
        int rsize = text.length() / 2;
        int[] result = new int[rsize];
        for (int i = rsize - 1; i >= 0; i--) {
            result[i] = Integer.parseInt(text.substring(text.length() - 2), 16);
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 2);
            }
        }
        return result;
    }

    /**
     * Here len is the exclusive end index, not a count: xorArray(b, 2, 5) combines b[2] through
     * b[4].
     */
    public byte xorArray(byte[] bytes, int begin, int len) {
        byte result = 0;
        for (int j = begin; j < len; j++) {
            result ^= bytes[j];
        }
        return result;
    }

    /**
     * XOR of the first len bytes, used as the trailing checksum of every outgoing frame; a len of
     * 0 gives 0.
     */
    public byte xorArray(byte[] bytes, int len) {
        byte result = 0;
        for (int j = 0; j < len; j++) {
            result ^= bytes[j];
        }
        return result;
    }

    /**
     * Int variant used for the staff-block checksum in getResult and isCheckSum.
     */
    public int xorArray(int[] bytes, int len) {
        int result = 0;
        for (int j = 0; j < len; j++) {
            result ^= bytes[j];
        }
        return result;
    }

    /**
     * Sends the single byte 0x89 and waits for the reply. expected only sets how long to wait: the
     * loop ends once that many bytes have arrived or the retries run out. Success depends only on
     * readBuffer[0] being 0x00.
     */
    private boolean getResultData(int expected) {
        try {
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(0x89);
            while (numBytes < expected) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x00) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    private boolean waitReadBuffer(int expect) {
        boolean r = false;
        int retry = retryCount;
        while (numBytes < expect) {
            try {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    r = false;
                    break;
                }
                r = true;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Takes 32 hex digits, where the last two (byte 16) must equal the XOR of the first 15 bytes.
     * Shorter input returns false, and digits after the 32nd are ignored. The block getResult
     * writes for 12345, ending in 09, passes.
     */
    public boolean isCheckSum(String data) {
        if (data.length() >= 32) {
            int sum1 = Integer.parseInt(data.substring(30, 32), 16);
            int[] bytes = toByteArray(data.substring(0, 30));
            int sum2 = xorArray(bytes, bytes.length);
            return (sum1 == sum2);
        } else {
            return false;
        }
    }

    /**
     * Debug dump: current time, byte count, and each buffered byte in hex.
     */
    private void printReadBuffer() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.print(sdf.format(Calendar.getInstance().getTime()) + " - " + numBytes + " -");
        for (int i = 0; i < numBytes; i++) {
            System.out.print(" " + toHexString(readBuffer[i]));
        }
        System.out.println("");
    }

    public boolean isCompareColor(int color, int color2) {
        return (color == color2);
    }

    /**
     * Frame is 7A 01 flags checksum, where flags sets 0x01 for green, 0x02 for red and 0x04 for
     * the buzzer. Green alone gives 7A 01 01 7A, since 7A ^ 01 ^ 01 = 7A. Only a first reply byte
     * of 'g' counts as accepted; the status that getResultData reads comes after it.
     */
    private boolean sendIOControl(boolean red, boolean green, boolean buzzer) {
        try {
            byte[] msg = new byte[4];
            msg[0] = 0x7a;
            // In every frame the second byte equals the number of bytes between it and the
            // checksum: 01 here, 00 for the serial request, 07 for the key, 06 for a read, 16 (22)
            // for a write.
            msg[1] = 0x01;
            msg[2] = 0x00;
            if (green) {
                msg[2] |= 0x01;
            }
            if (red) {
                msg[2] |= 0x02;
            }
            if (buzzer) {
                msg[2] |= 0x04;
            }
            msg[3] = xorArray(msg, 3);
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 'g') {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * Color 1 lights red, 2 lights green, and any other value such as 0 turns both off; the buzzer
     * stays off.
     */
    public void ledOn(int color) {
        if (sendHello()) {
            if (sendIOControl(isCompareColor(color, 1), isCompareColor(color, 2), false)) {
                if (getResultData(3)) {
                    numBytes = 0;
                }
            }
        }
    }

    /**
     * Turns the buzzer on with the chosen LEDs, holds it for mili times beepDelay ms, then turns
     * the buzzer off with the same LEDs. It is synchronized on the applet like readBlock and
     * writeBlock, so a beep never splits another card exchange. With no open port it does nothing,
     * and the off half still runs when the on half fails.
     */
    public synchronized void beep(int mili, boolean red, boolean green) {
        try {
            if (outputStream != null) {
                if (sendHello()) {
                    if (sendIOControl(red, green, true)) {
                        if (getResultData(3)) {
                            numBytes = 0;
                        }
                    }
                }
                Thread.sleep(mili * beepDelay);
                if (sendHello()) {
                    if (sendIOControl(red, green, false)) {
                        if (getResultData(3)) {
                            numBytes = 0;
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full key exchange with keyA: hello, key frame, then a 0x00 status.
     */
    public boolean isSendKey(int sector) throws Exception {
        if (sendHello()) {
            if (sendKey(sector,keyA)) {
                if (getResultData(3)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes 0x23 and accepts only 0x45 as the first reply byte; every exchange in this class
     * opens with it. Interruptions and I/O errors are logged and return false.
     */
    private boolean sendHello() {
        try {
            numBytes = 0;
            int retry = retryCount;
            outputStream.write(0x23);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x45) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(SmartCardCancel.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(SmartCardCancel.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return false;
    }

    /**
     * Frame AB 00 checksum. After a 'g' reply, callers ask getResultData for 7 bytes, and
     * positions 2 to 5 of that reply hold the card serial.
     */
    private boolean sendGetSerial() {
        try {
            byte[] msg = new byte[3];
            msg[0] = (byte) 0xab;
            msg[1] = 0x00;
            msg[2] = xorArray(msg, 2);
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 'g') {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * Frame of 10 bytes: A4 07, sector, six key bytes, checksum. key must hold at least 12 hex
     * digits; fewer leaves keyBytes short, and the copy throws ArrayIndexOutOfBoundsException,
     * which is not among the caught types.
     */
    private boolean sendKey(int sector,String key) {
        try {
            int[] keyBytes = toByteArray(key);
            byte[] msg = new byte[10];
            msg[0] = (byte) 0xa4;
            msg[1] = (byte) 0x07;
            msg[2] = (byte) sector;
            for (int i = 0; i < 6; i++) {
                msg[i + 3] = (byte) keyBytes[i];
            }
            msg[msg.length - 1] = xorArray(msg, msg.length - 1);
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 'g') {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * Frame AC 06, block, four serial bytes, key selector, checksum. block is the absolute block
     * number cast to one byte, and sn needs at least 8 hex digits.
     */
    private boolean sendReadBlock(int block, String sn, int key) {
        try {
            int[] snBytes = toByteArray(sn);
            byte[] msg = new byte[9];
            msg[0] = (byte) 0xac;
            msg[1] = (byte) 0x06;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[i + 3] = (byte) snBytes[i];
            }
            msg[7] = (byte) key;
            msg[msg.length - 1] = xorArray(msg, msg.length - 1);
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 'g') {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * 25 bytes: AD 16, block, four serial bytes, 16 data bytes, key selector, checksum. data needs
     * 32 hex digits, or the data copy throws.
     */
    private boolean sendWriteBlock(int block, String sn, String data, int key) {
        try {
            int[] snBytes = toByteArray(sn);
            int[] dataBytes = toByteArray(data);
            byte[] msg = new byte[25];
            msg[0] = (byte) 0xad;
            msg[1] = (byte) 0x16;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[i + 3] = (byte) snBytes[i];
            }
            for (int i = 0; i < 16; i++) {
                msg[i + 3 + 4] = (byte) dataBytes[i];
            }
            msg[msg.length - 2] = (byte) key;
            msg[msg.length - 1] = xorArray(msg, msg.length - 1);
            int retry = retryCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                retry -= 1;
                if (retry < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 'g') {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * Sets the LEDs with the buzzer off and ignores the outcome of every step.
     */
    private void sendIOControl(boolean red, boolean green) {
        if (sendHello()) {
            if (sendIOControl(red, green, false)) {
                if (getResultData(3)) {
                    numBytes = 0;
                }
            }
        }
    }

    /**
     * Green LED on, then hello, serial request, sector authentication with keyA, and a write to
     * block sector*4+block. It returns true only after the write's status reads 0x00, flashing red
     * and then turning both LEDs off. Every other path turns the LEDs off and returns false, and
     * exceptions such as a short key or data string are printed and also give false.
     */
    public synchronized boolean writeBlock(int sector, int block, String data) {
        try {
            // 0 goes into the key-selector byte of the read or write frame.
            int selectKey = 0;
            sendIOControl(false, true);
            if (sendHello()) {
                if (sendGetSerial()) {
                    if (getResultData(7)) {
                        String sn = "";
                        // The serial bytes sit at readBuffer[2..5] and are reversed into sn:
                        // buffer bytes 01 02 03 04 give "04030201", and the block frame then
                        // carries them in that reversed order.
                        for (int i = 3; i >= 0; i--) {
                            sn += toHexString(readBuffer[i + 2]);
                        }
                        if (sendHello()) {
                            if (sendKey(sector,keyA)) {
                                if (getResultData(3)) {
                                    if (sendHello()) {
                                        if (sendWriteBlock(sector * 4 + block, sn, data, selectKey)) {
                                            if (getResultData(19)) {
                                                sendIOControl(true, false);
                                                sendIOControl(false, false);
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            sendIOControl(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same sequence as writeBlock, but reads. The 16 data bytes start at readBuffer[2] and become
     * 32 hex digits. It returns "" on any failure. A checksum mismatch turns the LEDs off, while a
     * good block lights red, leaves it on, and returns the data.
     */
    public synchronized String readBlock(int sector, int block) {
        try {
            int selectKey = 0;
            sendIOControl(false, true);
            if (sendHello()) {
                if (sendGetSerial()) {
                    if (getResultData(7)) {
                        String sn = "";
                        for (int i = 3; i >= 0; i--) {
                            sn += toHexString(readBuffer[i + 2]);
                        }
                        if (sendHello()) {
                            if (sendKey(sector,keyA)) {
                                if (getResultData(3)) {
                                    if (sendHello()) {
                                        if (sendReadBlock(sector * 4 + block, sn, selectKey)) {
                                            if (getResultData(19)) {
                                                String data = "";
                                                for (int i = 0; i < 16; i++) {
                                                    data += toHexString(readBuffer[i + 2]);
                                                }
                                                // Blocks written by getResult carry this checksum in
                                                // their last byte, so a block in another layout
                                                // reads back as "".
                                                if (!isCheckSum(data)) {
                                                    ledOn(0);
                                                    return "";
                                                } else {
                                                    sendIOControl(true, false);
                                                    return data;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            sendIOControl(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads block 1 of sector 0 with keyB. Data byte 3 becomes usageCode and bytes 4 to 7 a card
     * number. A zero usage sends the number to canInsertCardReader, and any other usage sends
     * canWrite("false", "0"). A failed key step sends canWrite("false", "-1"). No checksum test is
     * applied here.
     */
    private synchronized void readCardNo() {
        try {
            int sector = 0;
            int block = sector * 4;
            int key = 0;
            Thread.yield();
            if (sendHello()) {
                if (sendGetSerial()) {
                    if (getResultData(7)) {
                        System.out.println("Got Serial number.");
                        String sn = "";
                        for (int i = 3; i >= 0; i--) {
                            sn += toHexString(readBuffer[i + 2]);
                        }
                        printReadBuffer();
                        boolean isSendKey = true;
                        boolean isAuthKeyB = true;
                        boolean isSelectTag = true;
                        boolean isPass = true;
                        boolean isRead = true;
                        if (sendHello()) {
                            if (sendKey(sector,keyB)) {
                                if (getResultData(3)) {
                                    System.out.println("Send key ready.");
                                    if (sendHello()) {
                                        if (sendReadBlock(block+1, sn, key)) {
                                            if (getResultData(19)) {
                                                String data = "";
                                                for (int i = 0; i < 16; i++) {
                                                    data += toHexString(readBuffer[i + 2]);
                                                }
                                                System.out.println("readSector : " + data);
                                                // For data 000000 00 000004D2 and beyond, usageCode
                                                // is 0 and the number is 0x000004D2 = 1234,
                                                // formatted as "001234". The pattern only sets a
                                                // minimum, so numbers longer than six digits stay
                                                // whole.
                                                usageCode = Integer.parseInt(data.substring(6, 8), 16);
                                                // This local hides the field of the same name, which
                                                // stays unchanged here.
                                                String serialNumber = "0x" + data.substring(8, 16);
                                                if (usageCode == 0) {
                                                    DecimalFormat df = new DecimalFormat("000000");
                                                    long sn2 = Long.decode(serialNumber);
                                                    canInsertCardReader(df.format(sn2));
                                                } else {
                                                    canWrite("false", "0");
                                                }
                                                printReadBuffer();
                                            } else {
                                                printReadBuffer();
                                                isRead = false;
                                                isPass = false;
                                            }
                                        } else {
                                            isRead = false;
                                            isPass = false;
                                        }
                                    } else {
                                        isRead = false;
                                        isSelectTag = false;
                                        isPass = false;
                                    }
                                } else {
                                    isSendKey = false;
                                    isAuthKeyB = false;
                                    isSelectTag = false;
                                    canWrite("false", "-1");
                                    isPass = false;
                                }
                            } else {
                                isSendKey = false;
                                isAuthKeyB = false;
                                isSelectTag = false;
                                canWrite("false", "-1");
                                isPass = false;
                            }
                        } else {
                            isSendKey = false;
                            isAuthKeyB = false;
                            isSelectTag = false;
                            isPass = false;
                        }
                        // Every failure branch clears isPass, so this chain gives the long beep
                        // for any failure and the short one only when every step succeeded.
                        if (!isSendKey) {
                            beep(5, false, true);
                        } else if (!isAuthKeyB) {
                            beep(5, false, true);
                        } else if (!isSelectTag) {
                            beep(5, false, true);
                        } else if (!isRead) {
                            beep(5, false, true);
                        } else if (!isPass) {
                            beep(5, false, true);
                        } else {
                            beep(1, false, true);
                        }
                    } else {
                        // A failed serial request gives the long beep without any page callback.
                        beep(5, false, true);
                    }
                } else {
                    beep(5, false, true);
                }
            } else {
                // When the first hello fails, nothing is sent to the page and no beep sounds.
                System.out.println("Controller not ready.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
