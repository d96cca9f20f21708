/*
 * Swing applet that drives a card reader over a serial port: it repeatedly reads a card's first
 * data block, turns its first four bytes into a ten-digit number, and sends that number with the
 * staff id to a remote Hessian service. Start tries each serial port until one passes a handshake,
 * then a background Timer thread loops readBlock, beep and the remote call until Finish or destroy
 * stops it. Every reader command follows one pattern: reset numBytes, write a frame, then poll
 * until serialEvent has copied enough reply bytes into the shared readBuffer. serialEvent runs on
 * the port's event thread. Multi-byte frames end with an XOR checksum of the bytes before it, and
 * each command sequence starts with sendHello and ends with getResultData. The page's JavaScript
 * is reached through a JSObject window handle.
 */
package co.th.solar.pos.driver.reader;

import co.th.solar.pos.ws.TsbApi;

import com.caucho.hessian.client.HessianProxyFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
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
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import netscape.javascript.JSObject;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartCardConfirm extends JApplet implements SerialPortEventListener {
    /**
     * Pause in milliseconds between two passes of the read loop in runWork.
     */
    private final int SLEEP = 500;
    private final int NO_CARD_DETECTED = 0x14;

    /**
     * Names of the serial ports found by initPortList; the Start button tries them in this order.
     */
    private Vector portList;

    /**
     * Open port and its streams, set by btConnectActionPerformed and set back to null by doFinish.
     */
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Browser window handle set in init; while it is null, the JavaScript calls only print a note.
     */
    private JSObject win;
    private JSONObject jsonResult;

    /**
     * Reply bytes appended by serialEvent on the port's event thread; each command reads its reply
     * from index 0 after resetting numBytes.
     */
    private byte[] readBuffer = new byte[1000];
    /**
     * Write index into readBuffer, shared by serialEvent and the command methods; each command
     * sets it to 0 just before writing so that the reply starts at readBuffer[0].
     */
    private int numBytes = 0;
    /**
     * Poll budget for a reply: each poll sleeps sleepTime ms, so 20 polls of 10 ms give roughly
     * 200 ms before a command gives up.
     */
    private int lc = 20;
    private int sleepTime = 10;

    private int usageCode = -1;
    /**
     * Multiplier for beep: the buzzer stays on for mili * 30 ms, so beep(1, ...) in runWork holds
     * it about 30 ms.
     */
    private int beepDelay = 30;

    /**
     * Set from the page's answer in getResult; it stays false whenever that answer can't be
     * parsed.
     */
    private boolean checkCanInsert;

    /**
     * Key as twelve hex characters, loaded into the reader through sendKey by isSendKey and
     * readBlock before a block read.
     */
    private String keyA = "000000000000";
    private String keyB = "000000000000";

    private String serialNumber = "";

    /**
     * Loop flag for runWork; it is volatile because the Timer thread reads it while the Swing
     * thread clears it in stopThread.
     */
    private volatile boolean noStopRequested;
    private Thread timerThread;
    /**
     * When true, serialEvent prints the whole buffer after each batch of received bytes.
     */
    private boolean debug = false;
    /**
     * Parsed from the applet parameter and sent with every confirmation.
     */
    private long staffId;
    /**
     * Hessian service address from the URL parameter, used for each remote call.
     */
    private String url;

    @Override
    public void init() {
        // The form and port list are built on the event-dispatch thread and init waits for that,
        // so the buttons and portList exist before the parameters are read.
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
            // staffId is parsed first in the same try block, so a missing or non-numeric parameter
            // leaves staffId at 0 and also skips reading url and the window handle.
            String staff = getParameter("staffId");
            staffId = Long.parseLong(staff);
            url = getParameter("URL");
            System.out.println("url ="+url);
            win = JSObject.getWindow(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls the page's JavaScript function startInit with the single argument "true".
     */
    public void startInit() {
        Object[] args = {"true"};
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
     * Reads the "result" member of a JSON text as a boolean string. The flag is cleared first, so
     * a parse error or a missing member leaves it false. Example: {"result":" true "} sets it to
     * true after trimming.
     */
    public void getResult(String obj) {
        checkCanInsert = false;
        try {
            jsonResult = new JSONObject(obj);
            checkCanInsert = Boolean.parseBoolean(jsonResult.get("result").toString().trim());
            System.out.println("checkCanInsert = " + checkCanInsert);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Passes the ids to the page's canInsert function; the argument array puts cardId before
     * machineId, unlike this method's own parameter order.
     */
    public void checkCanInsert(String machineId, String cartridgeId, String cardId, String mfgNoHexa, String mfgNoDecimal, String isoCardNo) {
        Object[] args = { cardId, machineId, cartridgeId, mfgNoHexa, mfgNoDecimal, isoCardNo};
        if (win != null) {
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
     * Runs on the serial port's event thread; only DATA_AVAILABLE does any work, and line-status
     * events are ignored.
     */
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
        case SerialPortEvent.BI:
        case SerialPortEvent.OE:
        case SerialPortEvent.FE:
        case SerialPortEvent.PE:
        case SerialPortEvent.CD:
        case SerialPortEvent.RI:
            break;
        case SerialPortEvent.DATA_AVAILABLE:

            try {
                if (inputStream != null) {
                    // Drains every byte available now and appends it at numBytes, so a reply that
                    // arrives in several events builds up in order until a command resets
                    // numBytes.
                    while ( inputStream.available() > 0) {
                        byte bb = (byte)inputStream.read();
                        readBuffer[numBytes] = bb;
                        numBytes++;
                    }
                    if (debug) {
                        printReadBuffer();
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the loop flag before the thread starts so that runWork's first check sees true; each
     * call creates a new thread named Timer.
     */
    private void startThread() {
        noStopRequested = true;
        Runnable r = new Runnable() {
            public void run() {
                runWork();
            }
        };
        timerThread = new Thread(r, "Timer");
        timerThread.start();
        System.out.println("startThread is ");
    }

    /**
     * Clearing the flag ends the loop at its next check, and the interrupt wakes a pending sleep
     * so runWork leaves at once through its InterruptedException handler.
     */
    private void stopThread() {
        noStopRequested = false;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        System.out.println("stopThread is ");
    }

    /**
     * Each pass reads sector 0 block 0. On a non-empty read it builds the serial number, beeps,
     * raises the confirm counter and sends the number to the service; then it sleeps SLEEP ms. A
     * card left on the reader is read and sent again on each pass. Both counters are local, so
     * they restart at zero on every Start.
     */
    private void runWork() {
        System.out.println("run Work is ");
        int confirmCount = 0;
        int successCount = 0;
        try {
            while (noStopRequested) {
                String data = readBlock(0,0);
                // readBlock returns "" on any failure, so a pass with no readable card goes
                // straight to the sleep.
                if (!data.equals("")) {
                    // Keeps the first eight hex characters, that is, the block's first four bytes.
                    data = data.substring(0, 8);

                    //print as decimal
                    int[] bb = toByteArray(data);



                    // Prepends each byte's hex, which reverses the byte order. Example: "1A2B3C4D"
                    // gives bytes 1A, 2B, 3C, 4D and ss "4D3C2B1A".
                    String ss = "";
                    for (int i=0; i<bb.length; i++) {
                        ss = toHexString((byte)bb[i]) + ss;
                    }
                    // Example continued: Long.decode("0x4D3C2B1A") is 1295788826. Formatted with
                    // at least eight digits, left-padded with ten zeros and cut to the last ten
                    // characters, it stays "1295788826"; a value of 1 becomes "0000000001".
                    String serialNumber2 = "0x"+ss;
                    DecimalFormat df = new DecimalFormat( "00000000" );
                    long sn2 = Long.decode(serialNumber2);
                    String serialNo = "0000000000"+df.format(sn2);
                    serialNo = serialNo.substring(serialNo.length()-10);
                    if (serialNo.length() == 10) {
                        // Short buzz with the green LED once a card has been read.
                        beep(1,false,true);
                        System.out.println("serialNo ="+serialNo);
                        confirmCount++;
                        txConfirmCount.setText(""+confirmCount);
                        // A new proxy is made for every card, with a 10-second read timeout. Any
                        // failure of the remote call is only logged, so the loop keeps running and
                        // the success counter is not raised.
                        HessianProxyFactory factory = new HessianProxyFactory();
                        factory.setReadTimeout(10000);
                        try {
                            TsbApi tsbApi = (TsbApi) factory.create(TsbApi.class, url, TsbApi.class.getClassLoader());
                            String state = tsbApi.confirmSmartCard(serialNo, staffId);
                            System.out.println("HQ reply=#" + state);
                            appendText(state+"\n");
                            // A reply counts as a success when it contains the text "Success"
                            // anywhere.
                            if (state.contains("Success")) {
                                successCount++;
                                txSuccessCount.setText(""+successCount);
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(SmartCardConfirm.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

                // The interrupt from stopThread usually arrives here, while the thread sleeps.
                Thread.sleep(SLEEP);
            }
        } catch (InterruptedException x) {
            // Restores the interrupt status before the thread ends.
            Thread.currentThread().interrupt();
            System.out.println("interrupt and return from run");
        }
    }


    /**
     * This method is called from within the init() method to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        btConnect = new JButton();
        btDisconnect = new JButton();
        lbMessage = new JLabel();
        jScrollPane1 = new JScrollPane();
        taOutput = new JTextArea();
        jLabel1 = new JLabel();
        txConfirmCount = new JTextField();
        btConfirmAll = new JButton();
        jLabel2 = new JLabel();
        txSuccessCount = new JTextField();

        btConnect.setText("Start");
        btConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btConnectActionPerformed(evt);
            }
        });

        btDisconnect.setText("Finish");
        // Finish stays disabled until a port has passed the handshake in btConnectActionPerformed.
        btDisconnect.setEnabled(false);
        btDisconnect.setMaximumSize(new Dimension(97, 23));
        btDisconnect.setMinimumSize(new Dimension(97, 23));
        btDisconnect.setPreferredSize(new Dimension(97, 23));
        btDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btDisconnectActionPerformed(evt);
            }
        });

        lbMessage.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        lbMessage.setForeground(new Color(255, 51, 51));
        lbMessage.setHorizontalAlignment(SwingConstants.LEFT);
        lbMessage.setText("Please press \"Start\" when  ready.");
        lbMessage.setMaximumSize(new Dimension(121, 35));
        lbMessage.setPreferredSize(new Dimension(121, 35));

        taOutput.setColumns(20);
        taOutput.setEditable(false);
        taOutput.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        taOutput.setRows(5);
        taOutput.setDisabledTextColor(new Color(0, 0, 0));
        // The output area is disabled as well as read-only, and the black disabled-text colour
        // keeps its text readable.
        taOutput.setEnabled(false);
        jScrollPane1.setViewportView(taOutput);

        jLabel1.setFont(new Font("Tahoma", 1, 12));
        jLabel1.setText("ยืนยัน :");

        txConfirmCount.setEditable(false);
        txConfirmCount.setHorizontalAlignment(JTextField.RIGHT);
        txConfirmCount.setText("0");

        btConfirmAll.setText("ยืนยันทั้งหมด");
        btConfirmAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btConfirmAllActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 1, 12));
        jLabel2.setText("สำเร็จ :");

        txSuccessCount.setEditable(false);
        txSuccessCount.setHorizontalAlignment(JTextField.RIGHT);
        txSuccessCount.setText("0");

        // jPanel2 holds every control; jPanel1 wraps jPanel2, and the content pane holds jPanel1,
        // each stretching vertically.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                        .add(txConfirmCount, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(jLabel2)
                        .add(133, 133, 133))
                    .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, lbMessage, GroupLayout.DEFAULT_SIZE, 756, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jPanel2Layout.createSequentialGroup()
                                .add(63, 63, 63)
                                .add(btConnect, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btDisconnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .add(btConfirmAll, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                            .add(GroupLayout.LEADING, jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                                .add(jPanel2Layout.createSequentialGroup()
                                    .add(jLabel1, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                                    .add(183, 183, 183)
                                    .add(txSuccessCount, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
                                .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.PREFERRED_SIZE, 752, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btDisconnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(btConnect, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbMessage, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .add(26, 26, 26)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 256, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(txConfirmCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(txSuccessCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .add(16, 16, 16)
                .add(btConfirmAll)
                .add(20, 20, 20))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>

    /**
     * Tries each listed port in turn: open it, attach this listener, enable data events, set 9600
     * baud 8N1, then run the handshake. The first port that passes starts the read thread, and the
     * method returns. A port that answers wrongly is closed and the next one is tried. If no port
     * passes, the buttons stay as they were, and the message changes only when an exception
     * occurred.
     */
    private void btConnectActionPerformed(ActionEvent evt) {
        for (int i=0; i<portList.size(); i++) {
            try {
                String portName = portList.elementAt(i).toString();
                System.out.println("Trying port : "+portName);
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
                // Waits up to 2000 ms for the port if another owner holds it.
                serialPort = (SerialPort) portId.open("READER", 2000);
                try {
                    // Registration throws TooManyListenersException if the port already has a
                    // listener; that error is only printed and setup goes on.
                    serialPort.addEventListener(this);
                } catch (TooManyListenersException e) {
                    e.printStackTrace();
                }
                // Tell the OS to notify our event listener when data becomes available
                serialPort.notifyOnDataAvailable(true);

                // Configure the serial port (adjust as necessary)
                serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();

                // Handshake: hello, then green LED on with the buzzer off, then a three-byte
                // result whose first byte must be 0x00. Each step runs only if the one before
                // returned true.
                if ( sendHello() && sendIOControl(false, true, false) && getResultData(3)) {
                    startThread();
                    taOutput.setText("");
                    lbMessage.setText("Port connected on port : "+portName);
                    btConnect.setEnabled(false);
                    btDisconnect.setEnabled(true);
                    return;
                }
                serialPort.close();
            } catch (Exception ex) {
                lbMessage.setText("Make connection error : "+ex.getMessage());
                if (serialPort != null) {
                    serialPort.close();
                }
            }
        }
    }

    private void btDisconnectActionPerformed(ActionEvent evt) {
        doFinish();
    }

    /**
     * Asks the service to confirm all cards for this staff id in one call, with a 10-second read
     * timeout. The call runs on the Swing thread, so the form waits for the reply; only a
     * malformed URL is caught here.
     */
    private void btConfirmAllActionPerformed(ActionEvent evt) {
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setReadTimeout(10000);
        try {
            TsbApi tsbApi = (TsbApi) factory.create(TsbApi.class, url, TsbApi.class.getClassLoader());
            String state = tsbApi.confirmSmartcardAll(staffId);
            System.out.println("HQ reply=#" + state);
            appendText(state+"\n");
        } catch (MalformedURLException ex) {
            Logger.getLogger(SmartCardConfirm.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Moves the caret to the end after appending, so the scroll pane shows the newest line.
     */
    private void appendText(String text) {
      taOutput.append(text);
      taOutput.setCaretPosition(taOutput.getText().length());
    }
 
    /**
     * Tells the read loop to stop before closing the streams and port. It then nulls the fields so
     * that a later Start opens everything anew. An IOException while closing skips the remaining
     * steps, leaving the buttons and message unchanged.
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
            taOutput.setText("");
            lbMessage.setText("Port disconnected.");
            usageCode = 0;
            serialNumber = "";
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }

    }
    @Override
    public void destroy() {
        // Releases the port when the browser unloads the applet, then lets JApplet finish.
        doFinish();
        super.destroy();
    }

   /**
    * Keeps only serial-type ports, by name; an error during enumeration is printed and leaves the
    * list as far as it got.
    */
   public void initPortList() {
        try {
            portList = new Vector<String>();
            Enumeration pl = CommPortIdentifier.getPortIdentifiers();
            while(pl.hasMoreElements()) {
                CommPortIdentifier portId = (CommPortIdentifier)pl.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    portList.add(portId.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads the upper-case hex of a value with zeros and keeps the last len characters.
     * Example: 0xABC with len 6 gives "000ABC"; a value wider than len loses its high digits.
     */
    private String toHexString(long hex, int len) {
        String hs = Long.toHexString(hex).toUpperCase();
        hs = "000000000000000"+hs;
        hs = hs.substring(hs.length()-len);
        return hs.toUpperCase();
    }

    /**
     * Two-digit upper-case hex of a byte. Integer.toHexString sign-extends negative bytes, so -100
     * gives "FFFFFF9C" and only "9C" is kept; 5 gives "5", padded to "05".
     */
    private String toHexString(byte hex) {
        String hs = Integer.toHexString(hex).toUpperCase();
        if (hs.length() > 2) {
            hs = hs.substring(hs.length()-2);
        } else if (hs.length() < 2) {
            hs = "0"+hs;
        }
        return hs;
    }

    /**
     * Parses a hex string into byte values from its right end, two characters per entry. Example:
     * "1A2B" gives {26, 43}; with an odd length the leftmost character is dropped, so "ABC" gives
     * {0xBC}.
     */
    private int[] toByteArray(String str) {
        int rsize = str.length()/2;
        int[] result = new int[rsize];
        for(int i=rsize-1;i>=0;i--) {
            result[i] = Integer.parseInt(str.substring(str.length()-2),16);
            if (str.length()>0) {
                str = str.substring(0,str.length()-2);
            }
        }
        return result;
    }


    /**
     * XORs data[begin] through data[len-1]; len is an end index here, not a count, so begin 2 with
     * len 5 covers three bytes.
     */
    public byte xorArray(byte[] data, int begin, int len) {
        byte result = (byte)0x00;
        for (int j=begin; j<len; j++) {
            result ^= data[j];
        }
        return result;
    }

    /**
     * XOR of the first len bytes, used as the checksum byte of each reader frame. Example: for
     * {0xAB, 0x00} it is 0xAB.
     */
    public byte xorArray(byte[] data, int len) {
        byte result = (byte)0x00;
        for (int j=0; j<len; j++) {
            result ^= data[j];
        }
        return result;
    }

    /**
     * Same checksum over int values, used by isCheckSum on bytes parsed from hex.
     */
    public int xorArray(int[] data, int len) {
        int result = 0x00;
        for (int j=0; j<len; j++) {
            result ^= data[j];
        }
        return result;
    }

    /**
     * Maps message keys to fixed English text by exact match; any other key is returned as given.
     */
    private String getMessageByKey(String key) {
        String ss = key;
        if (key.compareTo("scms.cardregister.pleasewait")==0) {
            ss = "Please wait";
        } else if (key.compareTo("scms.cardregister.insertcartridge")==0) {
            ss = "Please insert registered or not full cartridge";
        } else if (key.compareTo("scms.cardregister.insertnewcard")==0) {
            ss = "Please insert new Staff card";
        } else if (key.compareTo("scms.cardregister.removecartridge")==0) {
            ss = "Please remove cartridge";
        } else if (key.compareTo("scms.cardregister.receiveronly")==0) {
            ss = "Program support only Card Receiver Machine";
        } else if (key.compareTo("scms.cardregister.unknowstate")==0) {
            ss = "Unknow state";
        }
        return ss;
    }

    /**
     * Writes the single byte 0x89 and waits until expected bytes arrive or the poll budget runs
     * out. The result depends only on readBuffer[0] being 0x00, so a shorter reply still passes if
     * that first byte matches. No reply, or an I/O or interrupt error, returns false. readBlock
     * then takes its payload from readBuffer[2] onward.
     */
    private boolean getResultData(int expected) {
        try {
            int cc = lc;
            numBytes = 0;
            outputStream.write(0x89);

            while (numBytes < expected) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte) 0x00) {
                    return true;
                } else {
                    return false;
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
        int cc = lc;
        while (numBytes < expect) {
            try {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc >= 0) {
                   r = true;
                } else {
                    r = false;
                    break;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Needs at least 32 hex characters: the byte at characters 30 and 31 must equal the XOR of the
     * fifteen bytes before it. Example: if those fifteen bytes XOR to 0x5A, the string must have
     * "5A" there; shorter input returns false.
     */
    public boolean isCheckSum(String data) {
        if (data.length() >= 32) {
            int sum1 = Integer.parseInt(data.substring(30, 32), 16 );
            int bb[] = toByteArray(data.substring(0, 30));
            int sum2 = xorArray(bb, bb.length);
            return (sum1 == sum2);
        }
        return false;
    }

    /**
     * Prints a time stamp, the byte count and each received byte as two hex digits on one line.
     */
    private void printReadBuffer() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.print(sdf.format(Calendar.getInstance().getTime())+" - "+numBytes+" -");
        for (int i = 0; i<numBytes; i++) {
            System.out.print(" "+toHexString(readBuffer[i]));
        }
        System.out.println("");
    }

    public boolean isCompareColor(int color, int color2) {
        return (color == color2);
    }

    /**
     * Builds the four-byte LED and buzzer frame and accepts only a first reply byte of 0x67.
     * Example: red with the buzzer sets msg[2] to 2|4 = 6, and the checksum is 0x7A ^ 0x01 ^ 0x06
     * = 0x7D.
     */
    private boolean sendIOControl(boolean red, boolean green, boolean buzzer) {
        try {
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x7A;
            msg[1] = (byte) 0x01;
            msg[2] = (byte) 0x00;

            if (green) {
                msg[2] |= 1;
            } // 1 = GREEN
            if (red) {
                msg[2] |= 2;
            } // 2 = RED
            if (buzzer) {
                msg[2] |= 4;
            } // 4 = Buzzer
            msg[3] = xorArray(msg, 3);

            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);

            while (numBytes < 1) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if (readBuffer[0] == (byte)0x67) {
                    return true;
                } else {
                    return false;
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
     * Colour 1 lights red and colour 2 lights green; any other value turns both off.
     */
    public void ledOn(int color) {
        if ( sendHello() && sendIOControl(isCompareColor(color,1), isCompareColor(color,2), false) && getResultData(3)) {
            numBytes = 0;
        }
    }

    /**
     * Synchronized, so two beep calls on this applet run one after the other. The sequence is
     * buzzer on, wait mili * beepDelay ms, buzzer off, with the given LEDs kept both times.
     * Nothing happens before a port is open.
     */
    public synchronized void beep(int mili, boolean red, boolean green) {
        // ring the beeping buzzer

        try {
            if (outputStream != null) {
                if ( sendHello() && sendIOControl(red, green, true) && getResultData(3)) {
                    numBytes = 0;
                }
                Thread.sleep(mili * beepDelay);
                if ( sendHello() && sendIOControl(red, green, false) && getResultData(3)) {
                    numBytes = 0;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when hello, the key load for the sector and the three-byte result all succeed.
     */
    public boolean isSendKey(int sector) throws Exception {
        if ( sendHello() && sendKey(sector, keyA) && getResultData(3)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Writes the single byte 0x23 and waits for one reply byte; returns true only when that byte
     * is 0x45. Each command sequence in this class starts with this call.
     */
    private boolean sendHello() {
        try {
            numBytes = 0;
            int cc = lc;
            outputStream.write(0x23); // send command
            
            while (numBytes < 1) {
                Thread.yield();
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte)0x45) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(SmartCardConfirm.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(SmartCardConfirm.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
            return false;
    }

    /**
     * Three-byte frame with no payload; the serial itself comes back in the later getResultData(7)
     * reply.
     */
    private boolean sendGetSerial() {
        // step 2 : send 0xAB to reader.
        // return true when the reader acknowledges the command, false otherwise.

        try {
            byte[] msg = new byte[3];
            msg[0] = (byte) 0xAB; // command
            msg[1] = 0; // data length
            msg[2] = xorArray(msg, 2); // xor checksum

            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    // time out
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte) 0x67) {
                    return true;
                } else {
                    return false;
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
     * Ten-byte frame: command, length 7, sector, the six key bytes parsed from a twelve-character
     * hex key, then a checksum over the first nine bytes. A shorter key fails on the array index.
     */
    private boolean sendKey(int sector, String key) {

        try {
            int[] k = toByteArray(key);
            // Load authenticate keys into reader
            byte[] msg = new byte[10];
            msg[0] = (byte) 0xA4; // command
            msg[1] = 7; // data length
            msg[2] = (byte) sector; // Sector number
            for (int i=0; i<6; i++) {
                msg[i+3] = (byte) k[i];
            }
            msg[9] = xorArray(msg, 9); // xor checksum

            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);
            while (numBytes < 1) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    // time out
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte) 0x67) {
                    return true;
                } else {
                    return false;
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
     * Nine-byte frame: command, length 6, absolute block number, the four serial bytes from the
     * eight-character sn, the key selector, then a checksum. The sixteen data bytes come in the
     * following getResultData(19) reply.
     */
    private boolean sendReadBlock(int block, String sn, int key) {
        try {
            int[] k = toByteArray(sn);
            // Read block command
            byte[] msg = new byte[9];
            msg[0] = (byte) 0xAC; // command
            msg[1] = 6; // data length
            msg[2] = (byte) block; // Block number
            for (int i=0; i<4; i++) {
                msg[i+3] = (byte) k[i];
            }
            msg[7] = (byte) key;
            msg[8] = xorArray(msg, 8); // xor checksum

            int cc =lc;
            numBytes = 0;
            outputStream.write(msg);

            while (numBytes < 1) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    // time out
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte) 0x67) {
                    return true;
                } else {
                    return false;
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
     * Twenty-five-byte frame: command, length 22, block, four serial bytes, sixteen data bytes,
     * key selector, then a checksum over the first 24 bytes. data must hold at least 32 hex
     * characters.
     */
    private boolean sendWriteBlock(int block, String sn, String data, int key) {
        try {
            int[] k = toByteArray(sn);
            int[] k2 = toByteArray(data);

            // Write block command
            byte[] msg = new byte[25];
            msg[0] = (byte) 0xAD; // command
            msg[1] = 22; // data length
            msg[2] = (byte) block; // Block number
            for (int i=0; i<4; i++) {
                msg[i+3] = (byte) k[i];
            }
            for (int i=0; i<16; i++) {
                msg[i+3+4] = (byte) k2[i];
            }
            msg[23] = (byte) key;
            msg[24] = xorArray(msg, 24); // xor checksum

            int cc = lc;
            numBytes = 0;
            outputStream.write(msg);

            while (numBytes < 1) {
                Thread.yield(); // waiting for thread switch, receive data
                Thread.sleep(sleepTime);
                if (--cc < 0) {
                    // time out
                    break;
                }
            }
            if (numBytes > 0) {
                if ( readBuffer[0] == (byte) 0x67) {
                    return true;
                } else {
                    return false;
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
     * Sets the two LEDs with the buzzer off, wrapped in hello and result; the outcome is
     * discarded.
     */
    private void sendIOControl(boolean red, boolean green) {
        if ( sendHello() && sendIOControl(red, green, false) && getResultData(3) ) {
            numBytes = 0;
        }
    }

    /**
     * Reads one 16-byte block and returns it as 32 hex characters, or "" on any failure. Steps:
     * green LED, hello, get serial with a seven-byte result, load keyA for the sector, then read
     * absolute block sector*4+block with a nineteen-byte result. Example: sector 1 block 0 reads
     * block 4. A successful read lights red; a failed one turns both LEDs off.
     */
    public String readBlock(int sector, int block) {
        int key = 0;
        
        try {
                sendIOControl(false, true);
                //stp 1
                if (sendHello() && sendGetSerial() && getResultData(7)) {
                    String sn = "";
                    // The serial sits at readBuffer[2..5] and is taken last byte first, so bytes
                    // 11 22 33 44 there give sn "44332211".
                    for (int i=3; i>=0; i--) {
                        // read serial number (4 bytes)
                        sn += toHexString(readBuffer[i+2]);
                    }
                    // step 3. send authenticate keys
                    if ( sendHello() && sendKey(sector, keyA) && getResultData(3) ) {

                        // step 4. read data from smartcard
                        if (sendHello() && sendReadBlock(sector*4+block,sn,key) && getResultData(19)) {
                            String data = "";
                            // The block's sixteen bytes follow two leading reply bytes, at
                            // readBuffer[2..17].
                            for (int i=0; i<16; i++) {
                                // read data [16 bytes]
                                data += toHexString(readBuffer[i+2]);
                            }
                            sendIOControl(true, false);
                            return data;
                        }
                    }
                }
                sendIOControl(false, false);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads sector 0 block 1 and takes its fourth byte (hex characters 6 and 7) as a usage code.
     * Only code 0 goes on to read sector 1 block 0, whose first five bytes are returned in
     * decimal. Example: "00000003E8" gives "1000"; a failed read or any other code returns "". The
     * local usageCode hides the field of the same name.
     */
    public String readStaffID() {
        String data1 = readBlock(0,1);
        if (!data1.equals("")) {
            int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
            if (usageCode == 0) {
                // read staff id
                String data2 = readBlock(1,0);
                if (!data2.equals("")) {
                        data2 = data2.substring(0,10);
                        return String.valueOf(Long.parseLong(data2,16));
                }
            }
        }
        return "";
    }

    /** smart card id read from block 1 of sector 0
     * @return
     */
    public String readSmartCardID() {
        // Uses the same usage check as readStaffID; bytes 4 to 7 (hex characters 8 to 15) become
        // the id, so "0000FFFF" returns "65535".
        String data1 = readBlock(0,1);
        if (!data1.equals("")) {
            int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
            if (usageCode == 0) {
                data1 = data1.substring(8,16);
                return String.valueOf(Long.parseLong(data1,16)); // return hex to decimal format
            }
        }
        return "";
    }


    // Variables declaration - do not modify
private JButton btConfirmAll;
private JButton btConnect;
private JButton btDisconnect;
private JLabel jLabel1;
private JLabel jLabel2;
private JPanel jPanel1;
private JPanel jPanel2;
private JScrollPane jScrollPane1;
private JLabel lbMessage;
private JTextArea taOutput;
/**
 * Shows how many cards were read and sent in the current run; txSuccessCount counts the replies
 * that contain "Success".
 */
private JTextField txConfirmCount;
private JTextField txSuccessCount;
// End of variables declaration

}
