/*
 * Drives a serial smart-card reader from an applet and reports each presented card's number to the
 * hosting web page through JavaScript. Start probes each serial port at 9600 baud, 8 data bits, no
 * parity, with a hello byte and an IO-control command, and keeps the first port that answers. On
 * that port it starts a background thread that polls every 500 ms: light the green LED, fetch the
 * card serial, load a sector key and read a 16-byte block, then turn the block's first four bytes
 * into a 10-digit number, beep and pass it to the page's readSmartCard function. Every command
 * clears numBytes, writes a frame ending in an XOR checksum and then waits in short sleeps, while
 * serialEvent, on the port's event thread, appends the reply to the shared readBuffer. Finish, a
 * page call to getResult with a true result, or destroy stops the thread and releases the port.
 */
package co.th.solar.pos.driver.reader;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SerialPortEventListener so the open port pushes incoming bytes into readBuffer; this
 * state is shared by the Swing thread, the poll thread and the port's event thread.
 */
public class SmartCardTransfer extends javax.swing.JApplet implements SerialPortEventListener {

    /**
     * Pause in milliseconds between two polls of the reader in runWork.
     */
    private final int SLEEP = 500;
    private final int NO_CARD_DETECTED = 20;
    private Vector portList;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private JSObject win;
    private JSONObject jsonResult;
    /**
     * Receive buffer filled by serialEvent. Every command resets numBytes to zero before writing,
     * so a reply always starts at index 0; bytes beyond 1000 are dropped.
     */
    private byte[] readBuffer = new byte[1000];
    private int numBytes = 0;
    /**
     * Number of sleepTime waits a command allows. With lc 20 and sleepTime 10, a wait loop gives
     * up after 21 sleeps, about 210 ms.
     */
    private int lc = 20;
    private int sleepTime = 10;
    private int usageCode = -1;
    /**
     * Milliseconds of buzzer per unit passed to beep, so runWork's beep(1, ...) sounds for 30 ms.
     */
    private int beepDelay = 30;
    private boolean checkCanInsert;
    /**
     * Sector key sent by sendKey before each block read; it must be 12 hex characters, two per key
     * byte.
     */
    private String keyA = "000000000000";
    private String keyB = "000000000000";
    private String serialNumber = "";
    /**
     * Cleared by stopThread; volatile so the poll thread sees the change at its next loop check.
     */
    private volatile boolean noStopRequested;
    private Thread timerThread;
    /**
     * When true, serialEvent dumps the buffer after each batch of received bytes.
     */
    private boolean debug = false;

    @Override
    public void init() {
        // Swing components are built on the event dispatch thread; invokeAndWait blocks so the UI
        // and port list exist before the page link is made.
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    initComponents();
                    initPortList();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Outside a browser this throws and win stays null; the page calls then only print a
            // console line.
            win = JSObject.getWindow(this);
        } catch (netscape.javascript.JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards sn to the page's startInit function, or only logs when there is no page window.
     */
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

    public void getResult(final String obj) {
        // The page's call runs with the page's rights; the port is reached with the applet's own.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                try {
                    jsonResult = new JSONObject(obj);
                    // Finishes only when the result member reads true in any letter case. A
                    // missing member throws JSONException, which is printed, and the connection
                    // stays open.
                    boolean checkFinish = Boolean.parseBoolean(jsonResult.get("result").toString().trim());
                    if (checkFinish) {
                        doFinish();//on disconnect.
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Hands a 10-digit card number to the page; runWork calls it after each successful read.
     */
    public void readSmartCard(String serialNo) {
        System.out.println("serialNo =" + serialNo);
        Object[] args = {serialNo};
        if (win != null) {
            try {
                win.call("readSmartCard", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    /**
     * Runs on the port's event thread. Only DATA_AVAILABLE does any work; every other event type
     * is ignored.
     */
    public void serialEvent(SerialPortEvent event) {
        byte bb;
        switch (event.getEventType()) {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    if (inputStream != null) {
                        // Drains everything available now; the waiting command method sees
                        // numBytes grow and stops once its expected count arrives.
                        while (inputStream.available() > 0) {
                            bb = (byte) inputStream.read();
                            // Once 1000 bytes are stored, further bytes are still read but
                            // discarded, so the stream keeps emptying.
                            if (numBytes < readBuffer.length) {
                                readBuffer[numBytes] = bb;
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
     * Sets the flag before starting, so runWork's loop condition holds on its first check.
     */
    private void startThread() {
        this.noStopRequested = true;

        Runnable r = new Runnable() {

            public void run() {
                runWork();
            }
        };

        timerThread = new Thread(r, "Timer");
        timerThread.start();
        System.out.println("startThread is ");
    }

    private void stopThread() {
        this.noStopRequested = false;
        if (timerThread != null) {
            // The interrupt wakes the thread from Thread.sleep(SLEEP) at once. If it lands in a
            // command's wait loop instead, that command just fails, and the loop ends at its next
            // check of noStopRequested.
            timerThread.interrupt();
        }
        System.out.println("stopThread is ");
    }

    /**
     * Poll loop of the Timer thread. It reads sector 0 block 0 each round; an empty string means
     * no card or a failed exchange, and that round is skipped.
     */
    private void runWork() {
        System.out.println("run Work is ");
        try {
            String data;
            String staff = getParameter("staffId");
            // the staff id parameter must be numeric before polling starts
            Long.parseLong(staff);
            while (this.noStopRequested) {
                data = readBlock(0, 0);
                if (!data.equals("")) {
                    // Keeps the first 4 bytes (8 hex characters) of the 16-byte block.
                    data = data.substring(0, 8);
                    int[] bb = toByteArray(data);
                    String ss = "";
                    // Prepending each byte reverses their order, so a block starting 1A2B3C4D
                    // gives ss 4D3C2B1A.
                    for (int i = 0; i < bb.length; i++) {
                        ss = toHexString((byte) bb[i]) + ss;
                    }
                    String serialNumber2 = "0x" + ss;
                    DecimalFormat df = new DecimalFormat("00000000");
                    // 0x4D3C2B1A decodes to 1295788826. Four bytes never exceed 4294967295, so the
                    // number always fits in 10 digits.
                    long sn2 = Long.decode(serialNumber2);
                    // Pads to ten digits: a value of 1 becomes 0000000001 once the last ten
                    // characters are kept.
                    String serialNo = "0000000000" + df.format(sn2);
                    serialNo = serialNo.substring(serialNo.length() - 10);
                    if (serialNo.length() == 10) {
                        // A short beep with the green LED on confirms the read before the page is
                        // told.
                        beep(1, false, true);
                        readSmartCard(serialNo);
                    }

                }
                // This sleep is where stopThread's interrupt normally lands.
                Thread.sleep(SLEEP);
            }
        } catch (InterruptedException x) {
            // Restores the interrupt flag, which the exception cleared, before the thread ends.
            Thread.currentThread().interrupt();
            System.out.println("interrupt and return from run");
        } catch (NumberFormatException x) {
            // shown after Start's own message, which this thread can overtake
            final String error = "Make connection error : " + x.getMessage();
            // This thread is not the event dispatch thread, so the label is updated through
            // invokeLater.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    lbMessage.setText(error);
                }
            });
        }
    }

    /**
     * Builds a Start and Finish button pair above a red status label with GroupLayout. Finish
     * starts disabled because no port is open yet.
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

        lbMessage.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lbMessage.setForeground(new java.awt.Color(255, 51, 51));
        lbMessage.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lbMessage.setText("Please press \"Start\" when  ready.");
        lbMessage.setMaximumSize(new java.awt.Dimension(121, 35));
        lbMessage.setPreferredSize(new java.awt.Dimension(121, 35));

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(lbMessage, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE).add(jPanel2Layout.createSequentialGroup().add(63, 63, 63).add(btConnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 96, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(btDisconnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(btDisconnect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(btConnect, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(lbMessage, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 22, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addContainerGap()));

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 512, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    /**
     * Tries each serial port in enumeration order and keeps the first one that passes the
     * handshake. An empty port list leaves the label unchanged.
     */
    private void btConnectActionPerformed(ActionEvent evt) {
        for (int i = 0; i < portList.size(); i++) {
            try {
                String portName = portList.elementAt(i).toString();
                System.out.println("Trying port : " + portName);
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
                // Opens the port under the owner name READER, waiting up to 2000 ms if another
                // application holds it.
                serialPort = (SerialPort) portId.open("READER", 2000);
                try {
                    serialPort.addEventListener(this);
                } catch (TooManyListenersException e) {
                    e.printStackTrace();
                }
                // Without this the listener gets no DATA_AVAILABLE events, and every wait loop
                // times out.
                serialPort.notifyOnDataAvailable(true);
                serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
                // Handshake: the reader must answer the hello, accept the green-LED command and
                // return a 0x00 status. Only then is the port kept.
                if (sendHello()) {
                    if (sendIOControl(false, true, false) && getResultData(3)) {
                        startThread();
                        lbMessage.setText("Port connected on port : " + portName);
                        btConnect.setEnabled(false);
                        btDisconnect.setEnabled(true);
                        // Stops probing so the connected port is neither closed nor replaced.
                        break;
                    }
                }
                // A port that fails the handshake is closed before the next one is tried.
                serialPort.close();
            } catch (Exception ex) {
                // The loop goes on after an error, so a later successful port overwrites this
                // message; if every port fails, the last error stays.
                lbMessage.setText("Make connection error : " + ex.getMessage());
                if (serialPort != null) {
                    serialPort.close();
                }
            }
        }
    }

    private void btDisconnectActionPerformed(ActionEvent evt) {
        doFinish();//on disconnect.
    }

    /**
     * Shared by the Finish button, getResult and destroy. It stops polling first, then closes both
     * streams and the port and returns the UI to its startup state.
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
            // beep checks outputStream for null, so clearing it stops further buzzer commands.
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
     * Releases the port when the browser unloads the applet, so it is not left held.
     */
    public void destroy() {
        doFinish();
        super.destroy();
    }

    /**
     * Collects the names of serial ports only. The list is created before enumeration, so a
     * failure leaves it empty rather than null.
     */
    public void initPortList() {

        try {
            portList = new Vector();
            Enumeration pl = CommPortIdentifier.getPortIdentifiers();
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
     * Returns upper-case hex of hex, zero-padded or cut to len digits: 255 with len 4 gives 00FF.
     * If len exceeds 15 plus the digit count, substring throws.
     */
    private String toHexString(long hex, int len) {
        String hs = Long.toHexString(hex).toUpperCase();
        hs = "000000000000000" + hs;
        hs = hs.substring(hs.length() - len);
        return hs.toUpperCase();
    }

    /**
     * Returns two upper-case hex digits for one byte. Integer.toHexString sign-extends negative
     * bytes, so 0x80 gives FFFFFF80 and only the last two characters are kept; 5 gives 5 and is
     * padded to 05.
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

    // Parses a hex string into byte values, two characters per entry.
    private int[] toByteArray(String str) {
        // An odd-length string loses its first character: ABC gives one entry, 0xBC.
        int rsize = str.length() / 2;
        int[] r = new int[rsize];
        // Fills from the end by taking the last two characters each round: 0A1B2C3D gives 10, 27,
        // 44, 61.
        for (int i = rsize - 1; i >= 0; i--) {
            r[i] = Integer.parseInt(str.substring(str.length() - 2), 16);
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 2);
            }
        }
        return r;
    }

    /**
     * XOR of buf from index begin up to but not including len, so len is an end index, not a
     * count.
     */
    public byte xorArray(byte[] buf, int begin, int len) {
        byte r = 0;
        for (int j = begin; j < len; j++) {
            r = (byte) (r ^ buf[j]);
        }
        return r;
    }

    /**
     * XOR of the first len bytes. Every command uses it for its final byte, with len one less than
     * the frame length.
     */
    public byte xorArray(byte[] buf, int len) {
        byte r = 0;
        for (int j = 0; j < len; j++) {
            r = (byte) (r ^ buf[j]);
        }
        return r;
    }

    /**
     * Same XOR over int values; isCheckSum applies it to the bytes parsed by toByteArray.
     */
    public int xorArray(int[] buf, int len) {
        int r = 0;
        for (int j = 0; j < len; j++) {
            r = r ^ buf[j];
        }
        return r;
    }

    /**
     * Sends 0x89 to fetch the status of the preceding command, then waits for expected bytes or
     * about 210 ms. Success depends only on the first byte being 0x00, so a short reply that
     * starts with 0x00 still passes. Callers read any data from readBuffer[2] onward.
     */
    private boolean getResultData(int expected) {

        try {
            int cc = lc;
            numBytes = 0;
            outputStream.write(0x89);
            while (numBytes < expected) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x00) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Waits like the command loops, but returns true only when at least one sleep happened and the
     * count was reached before the budget ran out. An interrupt is printed and the wait goes on.
     */
    private boolean waitReadBuffer(int expect) {
        boolean r = false;
        int cc = lc;
        while (numBytes < expect) {
            try {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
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
     * Expects at least 32 hex characters: the 16th byte (characters 30 and 31) must equal the XOR
     * of the first 15. Anything after character 32 is ignored, and shorter input gives false.
     */
    public boolean isCheckSum(String data) {
        if (data.length() >= 32) {
            int sum1 = Integer.parseInt(data.substring(30, 32), 16);
            int[] bb = toByteArray(data.substring(0, 30));
            int sum2 = xorArray(bb, bb.length);
            return sum1 == sum2;
        }
        return false;
    }

    /**
     * Debug dump of the time, the byte count and each received byte as two hex digits.
     */
    private void printReadBuffer() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.print(sdf.format(Calendar.getInstance().getTime()) + " - " + numBytes + " -");
        for (int i = 0; i < numBytes; i++) {
            System.out.print(" " + toHexString(readBuffer[i]));
        }
        System.out.println("");
    }

    /**
     * Used by ledOn to turn a colour code into the red and green flags.
     */
    public boolean isCompareColor(int color, int color2) {
        return color == color2;
    }

    /**
     * Sets the reader's outputs in one frame. The flag byte adds 1 for green, 2 for red and 4 for
     * buzzer. Returns true when the first reply byte is 0x67; callers then fetch the status with
     * getResultData.
     */
    private boolean sendIOControl(boolean red, boolean green, boolean buzzer) {
        try {
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x7A; //IO Control
            msg[1] = (byte) 0x01; //DataLength=1
            msg[2] = (byte) 0x00; //Data=output flags
            if (green) {
                msg[2] |= 1;
            }
            if (red) {
                msg[2] |= 2;
            }
            if (buzzer) {
                msg[2] |= 4;
            }
            // Checksum is the XOR of the three bytes before it, so green only gives the frame 7A
            // 01 01 7A.
            msg[3] = xorArray(msg, msg.length - 1);
            // The wait ends as soon as one byte arrives, or after about 210 ms.
            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x67) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Colour 1 lights red, 2 lights green and any other value turns both off; the buzzer stays
     * off.
     */
    public void ledOn(int color) {
        if (sendHello() && sendIOControl(isCompareColor(color, 1), isCompareColor(color, 2), false) && getResultData(3)) {
            numBytes = 0;
        }
    }

    /**
     * Synchronized so two beep calls cannot interleave their frames. It turns the buzzer on with
     * the chosen LEDs, sleeps mili times beepDelay milliseconds, then sends the same LEDs with the
     * buzzer off. Nothing is sent once outputStream is null.
     */
    public synchronized void beep(int mili, boolean red, boolean green) {
        try {
            if (outputStream != null) {
                if (sendHello() && sendIOControl(red, green, true)) {
                    if (getResultData(3)) {
                        numBytes = 0;
                    }
                }
                Thread.sleep(mili * beepDelay);
                if (sendHello() && sendIOControl(red, green, false)) {
                    if (getResultData(3)) {
                        numBytes = 0;
                    }
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads keyA for the given sector and confirms the 0x00 status; any failed step gives false.
     */
    public boolean isSendKey(int sector) throws Exception {
        if (sendHello() && sendKey(sector, keyA) && getResultData(3)) {
            return true;
        }
        return false;
    }

    /**
     * Every command sequence starts with this. It writes 0x23 and succeeds only if the first reply
     * byte is 0x45; interrupts and I/O errors are logged and give false.
     */
    private boolean sendHello() {
        try {
            numBytes = 0;
            int cc = lc;
            outputStream.write(0x23);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x45) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(SmartCardTransfer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SmartCardTransfer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Sends the frame AB 00 AB, since the XOR of AB and 00 is AB. The serial itself comes back
     * with the following getResultData(7), in readBuffer[2] to [5].
     */
    private boolean sendGetSerial() {
        try {
            byte[] msg = new byte[3];
            msg[0] = (byte) 0xAB;
            msg[1] = (byte) 0x0;
            msg[2] = xorArray(msg, msg.length - 1);
            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x67) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Sends a 10-byte frame: A4, length 7 (sector byte plus six key bytes), sector, key and the
     * XOR checksum. key must hold 12 hex characters; fewer leaves k too short, and the index
     * exception is not caught here.
     */
    private boolean sendKey(int sector, String key) {

        try {
            int[] k = toByteArray(key);
            byte[] msg = new byte[10];
            msg[0] = (byte) 0xA4;
            msg[1] = (byte) 0x07;
            msg[2] = (byte) sector;
            for (int i = 0; i < 6; i++) {
                msg[i + 3] = (byte) k[i];
            }
            msg[9] = xorArray(msg, msg.length - 1);
            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x67) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Sends a 9-byte frame: AC, length 6 (block, four serial bytes, key byte), then the checksum.
     * block is the absolute block number, and sn must be 8 hex characters, sent in string order.
     */
    private boolean sendReadBlock(int block, String sn, int key) {
        try {
            int[] k = toByteArray(sn);
            byte[] msg = new byte[9];
            msg[0] = (byte) 0xAC;
            msg[1] = (byte) 0x06;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[i + 3] = (byte) k[i];
            }
            msg[7] = (byte) key;
            msg[8] = xorArray(msg, msg.length - 1);
            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x67) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Sends a 25-byte frame: AD, length 0x16 = 22 (block, four serial bytes, sixteen data bytes,
     * key byte), then the checksum. data must be 32 hex characters.
     */
    private boolean sendWriteBlock(int block, String sn, String data, int key) {
        try {
            int[] k = toByteArray(sn);
            int[] k2 = toByteArray(data);
            byte[] msg = new byte[25];
            msg[0] = (byte) 0xAD;
            msg[1] = (byte) 0x16;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[i + 3] = (byte) k[i];
            }
            for (int i = 0; i < 16; i++) {
                msg[i + 3 + 4] = (byte) k2[i];
            }
            msg[23] = (byte) key;
            msg[24] = xorArray(msg, msg.length - 1);
            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x67) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Runs a full LED exchange with the buzzer off: hello, IO control and status fetch. Failures
     * are ignored because this only drives the lights.
     */
    private void sendIOControl(boolean red, boolean green) {
        if (sendHello() && sendIOControl(red, green, false) && getResultData(3)) {
            numBytes = 0;
        }
    }

    /**
     * Returns the block as 32 upper-case hex characters, or an empty string when any step fails or
     * throws. Green is lit while reading, red shows success, and both go off on failure.
     */
    public String readBlock(int sector, int block) {
        try {
            int key = 0;

            sendIOControl(false, true);
            // getResultData(7) leaves the card serial in readBuffer[2] to [5].
            if (sendHello() && sendGetSerial() && getResultData(7)) {
                String sn = "";
                // The loop walks from index 5 down to 2, so sn holds the serial bytes in reverse
                // of their arrival order.
                for (int i = 3; i >= 0; i--) {
                    sn += toHexString(readBuffer[i + 2]);
                }
                if (sendHello() && sendKey(sector, keyA) && getResultData(3)) {
                    // The absolute block number is sector * 4 + block, so sector 1, block 0 is
                    // block 4. Nineteen bytes are awaited, and the 16 data bytes sit at
                    // readBuffer[2] to [17].
                    if (sendHello() && sendReadBlock(sector * 4 + block, sn, key) && getResultData(19)) {
                        String data = "";
                        for (int i = 0; i < 16; i++) {
                            data += toHexString(readBuffer[i + 2]);
                        }
                        sendIOControl(true, false);
                        return data;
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
     * Reads sector 0 block 1 and goes on only if its fourth byte (hex characters 6 and 7) is zero.
     * The staff id is then the first five bytes of sector 1 block 0 as one number, so 000000012C
     * gives 300. The local usageCode shadows the field, which is left unchanged.
     */
    public String readStaffID() {
        String data1 = readBlock(0, 1);
        if (!data1.equals("")) {
            int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
            if (usageCode == 0) {
                String data2 = readBlock(1, 0);
                if (!data2.equals("")) {
                    data2 = data2.substring(0, 10);
                    return String.valueOf(Long.parseLong(data2, 16));
                }
            }
        }
        return "";
    }

    /**
     * Applies the same zero check to sector 0 block 1. The id is bytes 4 to 7 of that block as one
     * unsigned number, so 000003E8 gives 1000.
     */
    public String readSmartCardID() {
        String data1 = readBlock(0, 1);
        if (!data1.equals("")) {
            int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
            if (usageCode == 0) {
                data1 = data1.substring(8, 16);
                return String.valueOf(Long.parseLong(data1, 16));
            }
        }
        return "";
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btConnect;
    private javax.swing.JButton btDisconnect;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * Status line written by Start, Finish and the poll thread's error path.
     */
    private javax.swing.JLabel lbMessage;
    // End of variables declaration
}
