/*
 * Registers a staff member's contactless card from a browser page. The applet finds a serial card
 * reader. When the page passes a staff id, it asks a Hessian service whether that staff member
 * already has a card, then waits for a card on the reader and asks the service about the card's
 * number. It then rewrites the trailers of sectors 0 and 1, writes the staff id into sector 1
 * block 0 and records the card on the service. All reader commands share one reply buffer:
 * serialEvent appends incoming bytes to readBuffer at numBytes, and each send method clears
 * numBytes, writes a frame and polls until a reply arrives or loopCount sleeps pass. Each command
 * runs as hello, command, then a 0x89 result fetch, and outcomes go back to the page through
 * JavaScript calls such as canWriteCard.
 */
package co.th.solar.pos.driver.reader;

import com.caucho.hessian.client.HessianProxyFactory;
import com.valtavik.becl.receiver.ws.TsbApi;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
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
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance is both the applet UI and the serial event listener, so reader replies land in
 * fields that the command methods read directly.
 */
public class SmartCardRegister extends javax.swing.JApplet implements SerialPortEventListener {

    private final int SLEEP = 500;
    private final int NO_CARD_DETECTED = 20;
    private Vector portList;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private JSObject win;
    private JSONObject jsonObject;
    /**
     * Receives every byte the reader sends. Each reply is read from index 0 because the sender
     * resets numBytes before writing; 1000 bytes is far more than the 19-byte block reply.
     */
    private byte[] readBuffer = new byte[1000];
    /**
     * Write position in readBuffer. It is advanced by serialEvent on the port's event thread and
     * reset to 0 by each send method, and the polling loops wait on its value.
     */
    private int numBytes = 0;
    /**
     * Poll limit for every reply wait. With 20 tries and a 10 ms sleep, a command gives up after
     * about 210 ms, since the loop breaks only once the count drops below zero (21 sleeps).
     */
    private int loopCount = 20;
    private int sleepTime = 10;
    private int usageCode = -1;
    /**
     * Milliseconds of buzzer time per unit passed to beep: beep(5, ...) holds the buzzer for 150
     * ms.
     */
    private int beepDelay = 30;
    /**
     * Key used to authenticate once a card has been set up, and the first part of the sector
     * trailer written by the polling thread; keyB supplies the trailer's last part.
     */
    private String keyA = "000000000000";
    private String keyB = "000000000000";
    private String serialNumber = "";
    private volatile boolean noStopRequested;
    private Thread timerThread;
    private boolean debug = false;
    /**
     * Loop flag of the card-polling thread. It is cleared by the thread itself, by readBlockByKey
     * when a present card refuses a key, and when the wait dialog reports done.
     */
    private boolean running;
    private String checkSmartCard;
    /**
     * Set before each poll and cleared by readBlockByKey on a failed key load or read; false after
     * the loop selects the write-failed message.
     */
    private boolean checkRead;
    private PleaseWaitWriteStaffCardDialog waitDialog;
    /**
     * Parent component for dialogs opened from anonymous classes and from the polling thread.
     */
    private SmartCardRegister applet;
    /**
     * Card serial as the first 8 hex characters of sector 0 block 0, upper case; mfgnoDecimal and
     * cardNo hold the same number as 10 decimal digits and as a long.
     */
    private String mfgnoHexa;
    private String mfgnoDecimal;
    private long cardNo;
    /**
     * Staff id from the staffId applet parameter, sent as the first argument of each insertCard
     * call; the staff id being registered comes from the page instead.
     */
    private long userId;
    private String url;
    /**
     * Last message shown to the user. The polling thread resets it to empty and sends it to the
     * page through canWriteCard only when it is non-empty.
     */
    private String msg;

    public SmartCardRegister() {
    }

    @Override
    public void init() {
        // Components and the port list are built on the Swing event thread, and invokeAndWait
        // blocks until that is done, so portList exists before any Start click.
        try {
            java.awt.EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                    initPortList();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        applet = this;
        String user = getParameter("staffId");
        // Long.parseLong throws if the staffId parameter is missing or not a number, which ends
        // init before url and win are set.
        userId = Long.parseLong(user);
        url = getParameter("URL");
        System.out.println("url =" + url);
        try {

            // If the page window cannot be obtained, win stays null and the callback methods only
            // log.
            win = JSObject.getWindow(this);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the page function of the same name with sn as its one argument; errors from the page
     * are printed, not thrown.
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

    /**
     * Same pattern as startInit, for the page function canInsert.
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
     * Passes the final message of a registration attempt to the page function canWriteCard.
     */
    public void canWriteCard(String msg) {
        System.out.println("msg =" + msg);
        Object[] args = {msg};
        if (win != null) {
            System.out.println("send Data msg to web.........");
            try {
                win.call("canWriteCard", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("win variable is null, may be run from Single applet.");
        }
    }

    /**
     * Entry point the page calls with JSON text holding staffId. Nothing happens unless Start has
     * connected a reader, which is shown by btConnect being disabled.
     */
    public void getResult(final String result1) {
        // The page's call runs with the page's rights; the port and the host are reached with
        // the applet's own.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                try {

                    // get throws JSONException when staffId is absent; that is caught and printed
                    // below.
                    String staffId = (new JSONObject(result1)).get("staffId").toString();
                    staffId = staffId.trim();
                    if (!btConnect.isEnabled()) {

                        HessianProxyFactory factory = new HessianProxyFactory();
                        factory.setReadTimeout(5000);
                        TsbApi tsbApi = (TsbApi) factory.create(TsbApi.class, url, TsbApi.class.getClassLoader());
                        String checkRegister = tsbApi.checkStaffRegisterCard(Long.parseLong(staffId));

                        // An empty answer means the staff member has no card yet, and the card
                        // wait starts. An answer of two colon-separated parts has val[1] and
                        // val[0] placed in the error text; any other shape shows nothing.
                        if (!checkRegister.equals("")) {
                            String[] val = checkRegister.split(":");
                            if (val.length == 2) {
                                beep(5, false, true);
                                JOptionPane.showMessageDialog(applet, msg = "พนักงานรหัส " + val[1] + " เคยทำบัตรแล้ว โดยมีบัตรหมายเลข " + val[0], "Smart Card Error", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            waitWriteSmartCard(Long.parseLong(staffId));
                        }
                    }
                } catch (MalformedURLException ex) {
                    Logger.getLogger(SmartCardRegister.class.getName()).log(Level.SEVERE, null, ex);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        // Only data-available events are handled; the case falls through to default, which just
        // breaks.
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    if (inputStream != null) {
                        // Drains every byte now buffered, appending at numBytes. The send methods
                        // rely on this running on the port's event thread while they sleep.
                        while (inputStream.available() > 0) {
                            byte bb = (byte) inputStream.read();
                            readBuffer[numBytes++] = bb;
                        }
                        if (debug) {
                            printReadBuffer();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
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
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    private void btConnectActionPerformed(ActionEvent evt) {
        // Tries each serial port found by initPortList in order and stops at the first one that
        // answers the handshake.
        for (int i = 0; i < portList.size(); i++) {
            try {
                String portName = portList.elementAt(i).toString();
                System.out.println("Trying port : " + portName);

                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
                // Waits up to 2000 ms for the port to be free. The listener must be attached
                // before any command goes out, or replies would never reach readBuffer.
                serialPort = (SerialPort) portId.open("READER", 2000);
                try {
                    serialPort.addEventListener(this);
                } catch (TooManyListenersException e) {
                    e.printStackTrace();
                }
                serialPort.notifyOnDataAvailable(true);
                // Reader line settings: 9600 baud, 8 data bits, 1 stop bit, no parity.
                serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();

                // Handshake: hello, switch the green light on, then fetch a 3-byte result with
                // status 0. Only a full pass marks the port connected.
                if (sendHello() && sendIOControl(false, true, false) && getResultData(3)) {
                    lbMessage.setText("Port connected on port : " + portName);
                    btConnect.setEnabled(false);
                    btDisconnect.setEnabled(true);
                    return;
                }
                // A port that does not answer is closed and the loop moves to the next name; if no
                // port answers, Start stays enabled.
                serialPort.close();
            } catch (Exception ex) {
                lbMessage.setText("Make connection error : " + ex.getMessage());
                if (serialPort != null) {
                    serialPort.close();
                }
            }
        }
    }

    private void btDisconnectActionPerformed(ActionEvent evt) {
        doFinish();
    }
    private javax.swing.JButton btConnect;
    private javax.swing.JButton btDisconnect;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JLabel lbMessage;

    /**
     * Closes the streams and the port and resets the buttons so Start can connect again. An
     * IOException from a close skips the remaining steps, leaving the fields and buttons as they
     * were.
     */
    private void doFinish() {
        try {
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

    @Override
    public void destroy() {
        doFinish();
        super.destroy();
    }

    /**
     * Clears the per-attempt fields, starts the polling thread, then opens the wait dialog with
     * the same Runnable. The thread and the dialog end each other through isDone and setDone.
     */
    private void waitWriteSmartCard(final long staffId) {
        running = true;
        waitDialog = null;
        msg = "";
        cardNo = 0;
        mfgnoHexa = "";
        mfgnoDecimal = "";
        checkSmartCard = "";
        Runnable r = new Runnable() {

            @Override
            public void run() {
                boolean checkNewKey = false;
                System.out.println("running start.");
                while (running) {
                    try {
                        // A dialog that reports done stops polling.
                        if (waitDialog != null && waitDialog.isDone()) {
                            running = false;
                        } else {
                            checkRead = true;
                            // Tries the fixed key string first, then keyA. A keyA success sets
                            // checkNewKey, meaning the card already accepts keyA, and the trailer
                            // writes are skipped later.
                            String data = readBlockByKey(0, 0, "A0A1A2A3A4A5");
                            // When the first key fails on a present card, readBlockByKey has
                            // already cleared running and checkRead. A keyA success restores
                            // checkRead, while a no-card result leaves both flags set so polling
                            // goes on.
                            if (data.equals("")) {
                                data = readBlockByKey(0, 0, keyA);
                                if (!data.equals("")) {
                                    checkNewKey = true;
                                    checkRead = true;
                                }
                            }
                            if (!data.equals("")) {
                                // Only the first 4 bytes (8 hex characters) of block 0 are used as
                                // the card serial.
                                data = data.substring(0, 8);
                                mfgnoHexa = data.toUpperCase();
                                // the manufacturer number is stored little-endian; reverse it to get the card number
                                int[] bb = toByteArray(data);
                                // Prepending each byte reverses the order: 78563412 becomes
                                // 12345678, which Long.decode reads as 0x12345678 = 305419896.
                                String ss = "";
                                for (int i = 0; i < bb.length; i++) {
                                    ss = toHexString((byte) bb[i]) + ss;
                                }
                                String serialNumber2 = "0x" + ss;
                                DecimalFormat df = new DecimalFormat("00000000");
                                long sn2 = Long.decode(serialNumber2);
                                // Padding with zeros and keeping the last 10 characters turns
                                // 305419896 into 0305419896. Four bytes reach at most 4294967295,
                                // which still fits in 10 digits.
                                String serialNo = "0000000000" + df.format(sn2);
                                serialNo = serialNo.substring(serialNo.length() - 10);
                                if (serialNo.length() == 10) {
                                    System.out.println("serialNo = " + serialNo);
                                    mfgnoDecimal = serialNo;
                                    cardNo = Long.parseLong(serialNo);
                                    HessianProxyFactory factory = new HessianProxyFactory();
                                    factory.setReadTimeout(5000);
                                    TsbApi tsbApi = (TsbApi) factory.create(TsbApi.class, url, TsbApi.class.getClassLoader());
                                    // An empty answer lets the card be written; any other answer
                                    // goes into the error message later. The loop ends either way
                                    // once the serial is known.
                                    checkSmartCard = tsbApi.canWriteSmartCardBySttaff(mfgnoDecimal);
                                    running = false;
                                }
                            }
                            try {
                                // One poll per second while no card has been read.
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // If the dialog already reports done, the thread returns without any message or
                // page callback; otherwise it marks the dialog done.
                if (waitDialog != null) {
                    if (waitDialog.isDone()) {
                        System.out.println("running stop.");
                        return;
                    } else {
                        waitDialog.setDone(true);
                    }
                }
                // checkRead false means a card was present but refused both keys or the block
                // read.
                if (!checkRead) {
                    beep(5, false, true);
                    JOptionPane.showMessageDialog(applet, msg = "เขียนบัตรไม่ได้ กรุณาลองอีกครั้งหรือเปลื่ยนบัตรใหม่ ", "Smart Card Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    System.out.println("checkSmartCard :" + checkSmartCard);
                    if (checkSmartCard.equals("")) {
                        try {
                            // keyMode is sent in the write frame: 0 with the fixed key first, then
                            // 1 with the second key string if no trailer write succeeded.
                            int keyMode = 0;
                            int countWrite = 0;
                            if (!checkNewKey) {
                                System.out.println("write new key");
                                // Writes block 3 of sectors 0 and 1, which are the trailer blocks
                                // at addresses 3 and 7. The data is keyA, the fixed middle part
                                // and keyB: 32 hex characters, or 16 bytes.
                                for (int sector = 0; sector < 2; sector++) {
                                    Thread.yield();
                                    String data = keyA + "7F0788C9" + keyB;
                                    if (writeBlock(sector, 3, data, "A0A1A2A3A4A5", keyMode)) {
                                        System.out.println("countWrite :" + countWrite);
                                        countWrite++;
                                    }
                                }
                                // The second key is tried only when neither sector accepted the
                                // first. One success out of two leaves countWrite at 1, and the
                                // attempt fails below.
                                if (countWrite == 0) {
                                    keyMode = 1;
                                    countWrite = 0;
                                    for (int sector = 0; sector < 2; sector++) {
                                        Thread.yield();
                                        String data = keyA + "7F0788C9" + keyB;
                                        if (writeBlock(sector, 3, data, "B0B1B2B3B4B5", keyMode)) {
                                            System.out.println("countWrite :" + countWrite);
                                            countWrite++;
                                        }
                                    }
                                }
                            } else if (checkNewKey) {
                                // A card already opened by keyA counts as both trailers written.
                                countWrite = 2;
                                System.out.println("not write new key");
                            }
                            // Proceeds only when both sector trailers were written or were already
                            // in place.
                            if (countWrite == 2) {
                                HessianProxyFactory factory = new HessianProxyFactory();
                                factory.setReadTimeout(5000);
                                TsbApi tsbApi = (TsbApi) factory.create(TsbApi.class, url, TsbApi.class.getClassLoader());
                                // The staff id becomes 10 hex digits, padded with zeros to 30 (15
                                // bytes), plus an XOR check byte. For example, 12345 gives
                                // 0000003039 followed by 20 zeros; the bytes XOR to 0x30 ^ 0x39 =
                                // 0x09, so the block ends in 09.
                                String block = toHexString(staffId, 10);
                                block = block + "000000000000000000000000000000";
                                String ss = block.substring(0, 30);
                                int[] bb = toByteArray(ss);
                                int xor = xorArray(bb, bb.length);
                                String data = ss + toHexString((byte) xor);
                                // Sector 1 block 0 (address 4) is written with keyA, and the
                                // service record is added only after the write succeeds.
                                if (writeBlock(1, 0, data)) {
                                    tsbApi.insertCard(userId, staffId, cardNo, mfgnoHexa, mfgnoDecimal);
                                    countWrite++;
                                    System.out.println("countWrite :" + countWrite + " completed.");
                                    beep(1, false, true);
                                    JOptionPane.showMessageDialog(applet, msg = "ทำบัตรพนักงานรหัส " + staffId + " เรียบแล้ว", "Smart Card Message", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    beep(5, false, true);
                                    JOptionPane.showMessageDialog(applet, msg = "เขียนบัตรไม่ได้ กรุณาลองอีกครั้งหรือเปลื่ยนบัตรใหม่ " + cardNo, "Smart Card Error", JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                beep(5, false, true);
                                JOptionPane.showMessageDialog(applet, msg = "เขียนบัตรไม่ได้ กรุณาลองอีกครั้งหรือเปลื่ยนบัตรใหม่ " + cardNo, "Smart Card Error", JOptionPane.ERROR_MESSAGE);
                            }
                        } catch (MalformedURLException ex) {
                            Logger.getLogger(SmartCardRegister.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        beep(5, false, true);
                        JOptionPane.showMessageDialog(applet, msg = "บัตรหมายเลข " + cardNo + " ถูกใช้แล้วโดยพนักงานรหัส " + checkSmartCard, "Smart Card Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Outcomes that showed a dialog set msg, which goes back to the page; the early
                // return above skips this step.
                if (!msg.equals("")) {
                    canWriteCard(msg);
                }
                System.out.println("running stop.");
            }
        };
        (new Thread(r)).start();
        waitDialog = new PleaseWaitWriteStaffCardDialog(applet, true, r, "กรุณาวางบัตรพนักงานบนเครื่องอ่าน");

    }

    /**
     * Write sequence with a caller-given key and key mode: green light, hello, read the serial
     * (7-byte result), hello, load the sector key, hello, write the block, then fetch a 19-byte
     * result. On success the light flashes red then goes off; on failure the lights just go off.
     */
    public boolean writeBlock(int sector, int block, String data, String key, int keyMode) {
        try {
            sendIOControl(false, true);
            if (sendHello() && sendGetSerial() && getResultData(7)) {
                String sn = "";
                // The serial reply bytes sit at readBuffer[2..5] and are taken in reverse order:
                // bytes 01 02 03 04 there give sn 04030201.
                for (int i = 3; i >= 0; i--) {
                    sn = sn + toHexString(readBuffer[i + 2]);
                }
                // The block address is sector * 4 + block; sector 1 block 3 gives 7. The key is
                // loaded by sector, and the write is addressed by block.
                if (sendHello() && sendKey(sector, key) && getResultData(3) && sendHello() && sendWriteBlock((sector * 4) + block, sn, data, keyMode) && getResultData(19)) {
                    sendIOControl(true, false);

                    sendIOControl(false, false);

                    return true;

                }
            }
            sendIOControl(false, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same sequence as writeBlock, but with the read command and key mode 0. Returns the 16 block
     * bytes from readBuffer[2..17] as 32 hex characters, or an empty string on any failure.
     */
    public String readBlock(int sector, int block, String key) {
        try {
            int keyMode = 0;
            sendIOControl(false, true);
            if (sendHello() && sendGetSerial() && getResultData(7)) {
                String sn = "";
                for (int i = 3; i >= 0; i--) {
                    sn = sn + toHexString(readBuffer[i + 2]);
                }
                if (sendHello() && sendKey(sector, key) && getResultData(3) && sendHello() && sendReadBlock((sector * 4) + block, sn, keyMode) && getResultData(19)) {
                    String data = "";
                    for (int i = 0; i < 16; i++) {
                        data = data + toHexString(readBuffer[i + 2]);
                    }
                    sendIOControl(true, false);
                    sendIOControl(false, false);
                    return data;
                }
            }
            sendIOControl(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Collects the names of every port the comm library reports as serial. An exception leaves the
     * list holding whatever was collected before it.
     */
    public void initPortList() {
        try {
            CommPortIdentifier portId;
            portList = new Vector<String>();
            Enumeration pl = CommPortIdentifier.getPortIdentifiers();
            while (pl.hasMoreElements()) {
                portId = (CommPortIdentifier) pl.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    portList.add(portId.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-case hex of the value, left-padded with zeros and cut to its last len characters: 255
     * with len 10 gives 00000000FF. The pad has 15 zeros, so len must not exceed 15 plus the digit
     * count.
     */
    private String toHexString(long hex, int len) {
        String hs = Long.toHexString(hex).toUpperCase();
        hs = "000000000000000" + hs;
        hs = hs.substring(hs.length() - len);
        return hs.toUpperCase();
    }

    /**
     * Returns two upper-case hex digits for a byte. Integer.toHexString sign-extends negatives, so
     * (byte) 0xAB gives FFFFFFAB and only the last two characters are kept; 5 gives 5, which is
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

    /**
     * Parses hex text two characters at a time from the right: 1A2B3C4D gives 0x1A, 0x2B, 0x3C,
     * 0x4D. With an odd length, size rounds down and the leftmost character is dropped: ABC gives
     * the single value 0xBC.
     */
    private int[] toByteArray(String str) {
        int size = str.length() / 2;
        int[] result = new int[size];
        for (int i = size - 1; i >= 0; i--) {
            result[i] = Integer.parseInt(str.substring(str.length() - 2), 16);
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 2);
            }
        }
        return result;
    }

    /**
     * len is the exclusive end index, not a count: begin 2 and len 5 fold indexes 2, 3 and 4.
     */
    public byte xorArray(byte[] values, int begin, int len) {
        byte result = 0;
        for (int j = begin; j < len; j++) {
            result ^= values[j];
        }
        return result;
    }

    /**
     * XOR of the first len bytes, which the reader frames use as their last byte; the serial
     * request AB 00, for example, gets check byte AB.
     */
    public byte xorArray(byte[] values, int len) {
        byte result = 0;
        for (int j = 0; j < len; j++) {
            result ^= values[j];
        }
        return result;
    }

    /**
     * int version used for card block checksums, where each value is one parsed hex byte.
     */
    public int xorArray(int[] values, int len) {
        int result = 0;
        for (int j = 0; j < len; j++) {
            result ^= values[j];
        }
        return result;
    }

    /**
     * Sends the 0x89 fetch, then waits until expected bytes arrive or the poll limit runs out.
     * Success needs at least one byte and a first byte of 0, so a short reply with status 0 still
     * passes; interrupts and I/O errors return false.
     */
    private boolean getResultData(int expected) {
        try {
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(0x89);
            while (numBytes < expected) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Polls until expect bytes have arrived or loopCount sleeps pass, returning false on timeout.
     */
    private boolean waitReadBuffer(int expect) {
        boolean ok = false;
        int remaining = loopCount;
        while (numBytes < expect) {
            try {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining >= 0) {
                    ok = true;
                } else {
                    ok = false;
                    break;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Checks a 32-character hex block in the layout written for staff cards: characters 30 and 31
     * must equal the XOR of the first 15 bytes. The staff block 0000003039, 20 zeros, 09 passes;
     * text shorter than 32 characters fails.
     */
    public boolean isCheckSum(String data) {
        if (data.length() >= 32) {
            int sum1 = Integer.parseInt(data.substring(30, 32), 16);
            int[] bb = toByteArray(data.substring(0, 30));
            int sum2 = xorArray(bb, bb.length);
            return sum1 == sum2;
        } else {
            return false;
        }
    }

    /**
     * Debug dump of the reply bytes received so far, prefixed with the time and the byte count.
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
        return color == color2;
    }

    /**
     * Light and buzzer frame: 7A 01, a flags byte, then the check byte. Green sets bit 0, red bit
     * 1, buzzer bit 2, so green alone gives 7A 01 01 7A. The reader acknowledges with 0x67, and
     * the result itself is fetched separately by getResultData.
     */
    private boolean sendIOControl(boolean red, boolean green, boolean buzzer) {
        try {
            byte[] msg = new byte[4];
            msg[0] = 0x7A;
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
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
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
     * Color 1 lights red, 2 lights green, and any other value turns both lights off.
     */
    public void ledOn(int color) {
        if (sendHello() && sendIOControl(isCompareColor(color, 1), isCompareColor(color, 2), false) && getResultData(3)) {
            numBytes = 0;
        }
    }

    /**
     * Turns the buzzer on, waits mili * beepDelay ms, then turns it off, keeping the given lights.
     * It does nothing before a reader is connected, and synchronized keeps two beeps from running
     * at once.
     */
    public synchronized void beep(int mili, boolean red, boolean green) {
        try {
            if (outputStream != null) {
                if (sendHello() && sendIOControl(red, green, true) && getResultData(3)) {
                    numBytes = 0;
                }
                Thread.sleep(mili * beepDelay);
                if (sendHello() && sendIOControl(red, green, false) && getResultData(3)) {
                    numBytes = 0;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads keyA for the sector and reports whether the reader's result status was 0.
     */
    public boolean isSendKey(int sector) throws Exception {
        if (sendHello() && sendKey(sector, keyA) && getResultData(3)) {
            return true;
        }
        return false;
    }

    /**
     * Sends the single byte 0x23; a reader that answers 0x45 is ready, and each command frame here
     * is sent right after it.
     */
    private boolean sendHello() {
        try {
            numBytes = 0;
            int remaining = loopCount;
            outputStream.write(0x23);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == 0x45) {
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(SmartCardRegister.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SmartCardRegister.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Requests the card serial with frame AB 00 AB; the callers then read the serial from the
     * 7-byte result fetched next.
     */
    private boolean sendGetSerial() {
        try {
            byte[] msg = new byte[3];
            msg[0] = (byte) 0xAB;
            msg[1] = (byte) 0x00;
            msg[2] = xorArray(msg, 2);
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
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
     * Frame of 10 bytes: A4 07, sector, 6 key bytes, check byte, where 07 counts the 7 payload
     * bytes. The key string must yield at least 6 bytes (12 hex characters), or the copy loop
     * throws, which fails the caller's sequence.
     */
    private boolean sendKey(int sector, String key) {
        try {
            int[] keyBytes = toByteArray(key);
            byte[] msg = new byte[10];
            msg[0] = (byte) 0xA4;
            msg[1] = (byte) 0x07;
            msg[2] = (byte) sector;
            for (int i = 0; i < 6; i++) {
                msg[3 + i] = (byte) keyBytes[i];
            }
            msg[9] = xorArray(msg, 9);
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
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
     * Frame AC 06, block address, 4 serial bytes in sn order, key mode, check byte; the 06 matches
     * the payload count, as in the other frames.
     */
    private boolean sendReadBlock(int block, String sn, int key) {
        try {
            int[] snBytes = toByteArray(sn);
            byte[] msg = new byte[9];
            msg[0] = (byte) 0xAC;
            msg[1] = (byte) 0x06;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[3 + i] = (byte) snBytes[i];
            }
            msg[7] = (byte) key;
            msg[8] = xorArray(msg, 8);
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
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
     * Frame AD 16, address, 4 serial bytes, 16 data bytes, key mode, check byte; 0x16 is 22, the
     * payload count, so data must be 32 hex characters.
     */
    private boolean sendWriteBlock(int block, String sn, String data, int key) {
        try {
            int[] snBytes = toByteArray(sn);
            int[] dataBytes = toByteArray(data);
            byte[] msg = new byte[25];
            msg[0] = (byte) 0xAD;
            msg[1] = (byte) 0x16;
            msg[2] = (byte) block;
            for (int i = 0; i < 4; i++) {
                msg[3 + i] = (byte) snBytes[i];
            }
            for (int i = 0; i < 16; i++) {
                msg[3 + 4 + i] = (byte) dataBytes[i];
            }
            msg[23] = (byte) key;
            msg[24] = xorArray(msg, 24);
            int remaining = loopCount;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--remaining < 0) {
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
     * Full hello, light command and result fetch with the buzzer off. The result is ignored, so a
     * light change never fails a read or write.
     */
    private void sendIOControl(boolean red, boolean green) {
        if (sendHello() && sendIOControl(red, green, false) && getResultData(3)) {
            numBytes = 0;
        }
    }

    /**
     * Same as the five-argument writeBlock, but always authenticates with keyA in key mode 0; it
     * is used for the staff block once the trailers hold keyA.
     */
    public boolean writeBlock(int sector, int block, String data) {
        try {
            int selectKey = 0;
            sendIOControl(false, true);
            if (sendHello() && sendGetSerial() && getResultData(7)) {
                String sn = "";
                for (int i = 3; i >= 0; i--) {
                    sn = sn + toHexString(readBuffer[i + 2]);
                }

                if (sendHello() && sendKey(sector, keyA) && getResultData(3) && sendHello() && sendWriteBlock((sector * 4) + block, sn, data, selectKey) && getResultData(19)) {
                    sendIOControl(true, false);
                    sendIOControl(false, false);
                    return true;
                }
            }
            sendIOControl(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * readBlock with side effects for the polling thread. If the serial was read and hello
     * answered but the key load or read fails, it clears running and checkRead, which ends the
     * poll loop unless a later keyA read succeeds; with no card the flags are left alone.
     */
    public String readBlockByKey(int sector, int block, String key) {
        try {
            int keyMode = 0;
            sendIOControl(false, true);
            if (sendHello() && sendGetSerial() && getResultData(7)) {
                String sn = "";
                for (int i = 3; i >= 0; i--) {
                    sn = sn + toHexString(readBuffer[i + 2]);
                }
                if (sendHello()) {
                    if (sendKey(sector, key) && getResultData(3) && sendHello() && sendReadBlock((sector * 4) + block, sn, keyMode) && getResultData(19)) {
                        String data = "";
                        for (int i = 0; i < 16; i++) {
                            data = data + toHexString(readBuffer[i + 2]);
                        }
                        sendIOControl(true, false);
                        sendIOControl(false, false);
                        return data;
                    }
                    running = false;
                    checkRead = false;
                }
            }
            sendIOControl(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
