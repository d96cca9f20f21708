/*
 * Drives a contactless card reader on one serial port through the RXTX API and supports two reader
 * protocols behind a single CardReaderDriver facade. connect opens the port, registers the outer
 * object as the event listener, and probes for the first protocol at 9600 baud, then the second at
 * 19200. It records the winner in rederMode, and every public driver method forwards to the
 * matching inner helper. Both helpers share the outer receive state: a command clears numBytes,
 * writes a frame, and polls until serialEvent has appended enough reply bytes to readBuffer. The
 * shared status field is the busy guard that keeps card operations from overlapping.
 */
package co.th.solar.pos.driver.reader;

import co.th.solar.pos.hw.CardReaderDriver;
import co.th.solar.pos.hw.CardReaderException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TooManyListenersException;

import javax.swing.JProgressBar;

/**
 * Implements the driver interface and is also the serial listener for its own port. This way,
 * inbound bytes from either protocol land in one buffer that the inner helpers read directly.
 */
public class MainCardReader implements SerialPortEventListener, CardReaderDriver {

    /**
     * Set by connect and cleared by the helpers' close methods. The streams are fetched from the
     * port again after the baud change in connect.
     */
    public SerialPort serialPort;
    public InputStream inputStream;
    public OutputStream outputStream;
     
    /**
     * Receive area written by serialEvent at index numBytes. Each command resets numBytes to zero
     * before writing, so a reply always starts at index 0. The array has 1000 slots, and a write
     * past them raises an exception that the outer catch in serialEvent absorbs.
     */
    public byte[] readBuffer = new byte[1000];
    /**
     * Count of reply bytes received since the last reset. It is written on the port's event thread
     * and polled by the sending thread, so waits see it only as it grows.
     */
    public int numBytes = 0;
    /**
     * lc is the poll budget and sleepTime the milliseconds per poll. A wait loop that starts its
     * counter at 20 breaks after the 21st sleep, about 210 ms. beepDelay scales beep and self-test
     * pauses.
     */
    public int lc = 20;         public int sleepTime = 10;     public int beepDelay =30;
    
    /**
     * Sector keys are held as 12 hex digits, which is the six-byte form that both helpers' sendKey
     * methods parse into a frame.
     */
    public final String keyA = "514856535654";
    public final String keyB = "808365847572";
    /**
     * CardReder1.readBlock compares the key argument against this constant. Only for this key does
     * a read also need to pass isCheckSum.
     */
    public final String keyBB = "EE0D25A65B40";
    /**
     * Key used for the second write in the seven-argument writePan, which targets sector 1 block
     * 0.
     */
    public final String sector1KeyB = "738484434343";          //keyB of sector 1
    
    /**
     * Shared busy, ready and fail state. Helper operations return early while it holds
     * STATUS_BUSY, and they set it back to ready or fail when they finish.
     */
    public int status;
    /**
     * Chosen in connect. Each forwarding method checks it, and while it matches neither reader
     * mode those methods do nothing and return an empty or default value.
     */
    public int rederMode;  //1=Reader1  2=Reader2;
    
    /**
     * Only the first-protocol branch of connect creates this.
     */
    public JProgressBar progressBar;
    /**
     * When true, each data event prints the whole receive buffer with a timestamp. The
     * second-protocol helper also prints command names.
     */
    public boolean debug = false;
       
    /**
     * Both helpers are recreated on every connect. Because they are inner classes, they use this
     * object's port, streams, buffer and status directly.
     */
    public CardReder1 cardReder1;
    public CardReder2 cardReder2;
    /**
     * Set after a stored 0xAA; kept across serial events, so an escape 0x00 that comes in the next
     * event is dropped too.
     */
    private boolean foundAA = false;
    
    /**
     * Runs on the RXTX event thread. It drains every byte currently available into readBuffer, and
     * for the second protocol it removes the escape byte that the reader adds after 0xAA.
     */
    @Override
    public void serialEvent(SerialPortEvent event) {        
        // Any runtime exception in the handler, including a buffer index past 1000, is swallowed
        // here so the event thread keeps running.
        try{
            // Events other than DATA_AVAILABLE are ignored; connect enables only data-available
            // notification.
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE: {
                    try {
                         // Events that arrive before connect has fetched the stream are dropped.
                         if (inputStream!=null){  
                             if (rederMode==REDER_MODE_2) {
                                 byte b;
                                 // reader 2 escapes 0xAA with a following 0x00, which is dropped here
                                 while (inputStream.available() > 0) {                              
                                      // read() returns 0..255 while data is available. The cast
                                      // keeps the low eight bits, so 0xAA becomes the signed byte
                                      // -86.
                                      b = (byte)inputStream.read();   
                                      // Trace of AA 00 BB: AA is stored and the flag set; 00 is
                                      // dropped and the flag cleared; BB is stored. The buffer
                                      // ends as AA BB.
                                      if (foundAA) {                                        
                                          if (b != 0){
                                            readBuffer[numBytes] = b;
                                            numBytes++;
                                          }                                                 
                                          foundAA = false;                                 
                                      } else {                                        
                                          readBuffer[numBytes] = b;
                                          numBytes++;
                                      }
                                      // This runs after the flag check, so a second AA directly
                                      // after an AA is stored and re-arms the flag. For example,
                                      // AA AA 00 stores AA AA and drops the 00.
                                      if (b == (byte)0xAA) foundAA = true;                                      
                                 }   
                                 if (debug) printReadBuffer();                                 
                             }else {
                                 byte b;
                                 // The first protocol has no escaping, so every byte is appended
                                 // as received.
                                 while (inputStream.available() > 0) {                              
                                      b = (byte)inputStream.read();
                                      readBuffer[numBytes] = b;
                                      numBytes++;
                                 }   
                                 if (debug) printReadBuffer();                                                                
                             }
                         }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }      
        }catch (Exception e){}
    }
    
    /**
     * Formats the low byte of a value as two upper-case hex digits. A sign-extended byte such as
     * -1 gives FFFFFFFFFFFFFFFF, trimmed to FF, and 5 is padded to 05.
     */
    private String toHexString(long hex) {
       String hs = Long.toHexString(hex).toUpperCase();             
       if (hs.length()>2) hs = hs.substring(hs.length() - 2);         
       else if (hs.length()<2) hs = "0"+ hs;             
       return hs;
    }
    /**
     * Debug dump of the receive buffer, printed as time, count and hex bytes.
     */
    private void printReadBuffer(){              
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");        
        System.out.print(sdf.format(Calendar.getInstance().getTime()) + " - " + this.numBytes + " -");
        for(int i=0;i<numBytes;i++){
            System.out.print(" " + toHexString(readBuffer[i]));            
        }
        System.out.println("");
    }
    
    /**
     * Loads the configuration, then connects to the port named by its portReader entry.
     */
    @Override
    public void connect() throws CardReaderException{
        Configuration.loadConfig();        
        String port = Configuration.getString("portReader");
        connect(port);
    }
    /**
     * Opens the named port and finds which protocol answers. On success it returns with status
     * ready and rederMode set. Any exception while opening or probing sets fail and rethrows as
     * CardReaderException.
     */
    @Override
    public void connect(String port) throws CardReaderException{
        try{
            // New helpers are created before the port opens, so a reconnect starts from fresh
            // helper state, including a cleared second-protocol serial number.
            cardReder1  = new CardReder1();
            cardReder2  = new CardReder2();
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(port);            
            // Owner name READER with a 2000 ms open timeout. An unknown or busy port throws, which
            // leads to the catch below.
            serialPort = (SerialPort) portId.open("READER", 2000);
            try {
                // The listener and notification must be in place before any probe. The probes wait
                // on numBytes, which only serialEvent increases. A TooManyListenersException is
                // printed and setup continues.
                serialPort.addEventListener(this);
            } catch (TooManyListenersException e) {
                e.printStackTrace();
            }
            serialPort.notifyOnDataAvailable(true);                      
            // Speed for the first protocol, eight data bits, one stop bit, no parity.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            
            // Kept unknown while probing so that forwarding methods stay inert until a protocol is
            // confirmed.
            rederMode = REDER_MODE_UNK;
            //Try Reader1
            if (cardReder1.sendHello()) {                    
                 if (cardReder1.sendIOControl(false, true, false)){
                     // getResultData writes its result request itself and passes only when the
                     // first reply byte is 0.
                     if (cardReder1.getResultData(3)){
                        status = STATUS_READY;                    
                        progressBar = new JProgressBar();
                        rederMode = REDER_MODE_1;
                        System.out.println("Connect Port ="+port+" RederMode1 succeed..");
                        return;                                     
                     }else{
                        status = STATUS_FAIL;
                     }
                 }else{
                     status = STATUS_FAIL;
                 }                
            }
            
            
            // Reached when any first-protocol step fails. The same open port is reconfigured
            // rather than reopened.
            serialPort.notifyOnDataAvailable(true);                      
            // The second protocol is probed at double the speed. Any bytes left from the first
            // probe are ignored, because each second-protocol command clears numBytes before
            // writing.
            serialPort.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // Succeeds when the init command's ten-byte reply has status byte 0. It also switches
            // the antenna on and lights green.
            if (cardReder2.request_Sequence()){
                 status = STATUS_READY;              
                 rederMode = REDER_MODE_2;
                 System.out.println("Connect Port ="+port+" RederMode2 succeed..");
                 return;
            }
            // Neither reader answered: status is 2 and rederMode stays 0, with no exception.
            // Callers see it only through getStatus. The port is closed, so a later connect can open
            // it again.
            status = STATUS_FAIL;           
            serialPort.close();

            System.out.println("Connect Port ="+port+" fail..");                  
        }catch(Exception ex){   
            // A failure here can happen after the port was opened. Status is set to fail, and the
            // caller gets a CardReaderException without the cause.
            System.out.println("Connect Port ="+port+" fail..");            
            status = STATUS_FAIL;
            throw new CardReaderException(); 
        }        
    }
    
    /**
     * Closes through the helper for the detected protocol. With no detected mode the port is left
     * as it is.
     */
    @Override
    public void close() throws CardReaderException{               
        if (rederMode==REDER_MODE_1) cardReder1.close();   
        else if (rederMode==REDER_MODE_2) cardReder2.close();                 
    }
    
    /**
     * Reads the shared flag only. It does not call the helpers' isBusy methods.
     */
    @Override
    public boolean isBusy(){        
         return status == STATUS_BUSY;
    }   

    /**
     * Both protocols get the same color code; each helper maps it with its own LED constants.
     */
    @Override
    public void ledOn(int color) throws CardReaderException {
        //color=(0:Off 1=Red,2=Green,3=Yellow)
        if (rederMode==REDER_MODE_1) cardReder1.ledOn(color);          
        else if (rederMode==REDER_MODE_2) cardReder2.ledOn(color);
    }    

    /**
     * The second protocol takes a duration byte rather than LED flags. BEEP_SHORT maps to 5 and
     * every other value to 20, and the red and green arguments are not used on that path.
     */
    @Override
    public void beep(int mili,boolean red,boolean green) throws CardReaderException {               
        if (rederMode==REDER_MODE_1) cardReder1.beep(mili,red,green);       
        else if (rederMode==REDER_MODE_2) cardReder2.beep((mili==BEEP_SHORT)?5:20);
    }    
    
    /**
     * Returns an empty string, not null, when no protocol was detected. This matches the helpers'
     * own failure value.
     */
    @Override
    public String readStaffID() throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.readStaffID();       
        else if (rederMode==REDER_MODE_2) return cardReder2.readStaffID();       
        return "";
    }
    
    /**
     * Same forwarding as readStaffID. Empty means no card, a failed read or a nonzero usage code.
     */
    @Override
    public String readSmartCardID() throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.readSmartCardID();       
        else if (rederMode==REDER_MODE_2) return cardReder2.readSmartCardID();       
        return "";
    }
    
    /**
     * Unlike the ID readers, the fallback here is null. The helpers also return null when the
     * block read fails.
     */
    @Override
    public String readFactorySerial() throws CardReaderException {
        if (rederMode==REDER_MODE_1)  return cardReder1.readFactorySerial();       
        else if (rederMode==REDER_MODE_2) return cardReder2.readFactorySerial();
        return null;
    }
    
    /**
     * Null when no mode is set or the block did not come back as 32 hex digits.
     */
    @Override
    public String readPan() throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.readPan();       
        else if (rederMode==REDER_MODE_2) return cardReder2.readPan();       
        return null;
    }
    
    /**
     * False when no mode is set. Otherwise it is the helper's result for writing sector 0 block 1.
     */
    @Override
    public boolean writePan(String pan) throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.writePan(pan);       
        else if (rederMode==REDER_MODE_2) return cardReder2.writePan(pan);       
        return false;
    } 
    
    /**
     * Not part of the driver interface. It builds the expiry field from a Date and then delegates
     * to the seven-argument form in the helper.
     */
    public boolean writePan(String pan, String accountType, String plazaId, Date expireDate) throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.writePan(pan, accountType, plazaId, expireDate);       
        else if (rederMode==REDER_MODE_2) return cardReder2.writePan(pan, accountType, plazaId, expireDate);       
        return false;
    } 

    /**
     * Writes the account block first and the issuer block only after that succeeds. False covers
     * either failure as well as no detected mode.
     */
    @Override
    public boolean writePan(String pan, String issuerId, String flag, String accountType, String serviceProviderId, String plazaId, String expireDate) throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.writePan(pan, issuerId, flag, accountType, serviceProviderId, plazaId, expireDate);       
        else if (rederMode==REDER_MODE_2) return cardReder2.writePan(pan, issuerId, flag, accountType, serviceProviderId, plazaId, expireDate);       
        return false;
    } 
    
    /**
     * The second-protocol path always authenticates with key type KEY_B, whatever key string is
     * passed.
     */
    @Override
    public String readBlock(int sector, int block, String key) throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.readBlock(sector, block, key);               
        else if (rederMode==REDER_MODE_2) return cardReder2.readBlock(sector, block, key, cardReder2.KEY_B);
        return null;
    }
    
    /**
     * Sector and block are relative: each helper addresses the card block as sector*4+block.
     */
    @Override
    public boolean writeBlock(int sector, int block, String data, String key) throws CardReaderException {
        if (rederMode==REDER_MODE_1) return cardReder1.writeBlock(sector, block, data, key);       
        else if (rederMode==REDER_MODE_2) return cardReder2.writeBlock(sector, block, data, key, cardReder2.KEY_B);
        return false;
    }
    
    /**
     * Has side effects. The first protocol runs a full IO handshake that turns LEDs and buzzer
     * off, and the second sends a request command. The stored status is returned only when no mode
     * is set.
     */
    @Override
    public int getStatus(){
        if (rederMode==REDER_MODE_1) return cardReder1.getStatus();       
        else if (rederMode==REDER_MODE_2) return cardReder2.getStatus();
        return status;
    }    
    
    /**
     * Blocks for several hundred milliseconds of LED and beep steps in the active helper.
     */
    @Override
    public void selfTest() throws CardReaderException {        
        if (rederMode==REDER_MODE_1) cardReder1.selfTest();       
        else if (rederMode==REDER_MODE_2) cardReder2.selfTest();        
    }    
        
    /**
     * Speaks the first protocol. Each command is preceded by a hello byte, sent as a frame whose
     * last byte is the XOR of the others, and acknowledged by a single byte. Its result is then
     * fetched separately with getResultData.
     */
    public class CardReder1 {        
                
        /**
         * Convert decimal values to HexString, for example, convert "255" to
         * "FF".
         *
         * @param hex
         * @return
         */
        private String toHexString(long hex) {
            // Keeps the last two hex digits so that sign-extended negative bytes print as one
            // byte, for example -86 as AA.
            String hs = Long.toHexString(hex).toUpperCase();
            if (hs.length() > 2) {
                hs = hs.substring(hs.length() - 2);
            } else if (hs.length() < 2) {
                hs = "0" + hs;
            }
            return hs;
        }

        /**
         * Left-pads to len hex digits by prepending 15 zeros and cutting from the right. For
         * example, 0x1A with len 4 gives 001A. A len larger than the padded length throws.
         */
        private String toHexString(long hex, int len) {
            String hs = Long.toHexString(hex).toUpperCase();
            hs = ("000000000000000") + hs;
            hs = hs.substring(hs.length() - len);
            return hs.toUpperCase();
        }

        /**
         * Parses hex pairs from the right: "A40701" gives {0xA4, 0x07, 0x01}. With an odd length
         * the leading character is ignored, so "ABC" gives {0xBC}.
         */
        private int[] toByteArray(String str) {
            // A pair that is not hex makes parseInt throw NumberFormatException. The send methods
            // catch only IO and interrupt exceptions, so it reaches the caller.
            int rsize = str.length() / 2;
            int[] r = new int[rsize];
            for (int i = rsize - 1; i >= 0; i--) {
                r[i] = Integer.parseInt(str.substring(str.length() - 2), 16);
                if (str.length() > 0) {
                    str = str.substring(0, str.length() - 2);
                }
            }
            return r;
        }

        /**
         * len is an end index, not a count: bytes begin..len-1 are combined. For example, begin 3
         * and len 9 XOR indexes 3 through 8.
         */
        public byte xorArray(byte[] buf, int begin, int len) {
            byte r = 0;
            for (int j = begin; j < len; j++) {
                r = (byte) (r ^ buf[j]);
            }
            return r;
        }

        /**
         * XOR of the first len bytes, the form used to build every first-protocol frame checksum.
         */
        public byte xorArray(byte[] buf, int len) {
            byte r = 0;
            for (int j = 0; j < len; j++) {
                r = (byte) (r ^ buf[j]);
            }
            return r;
        }

        /**
         * Int version used by isCheckSum on the parsed byte values.
         */
        public int xorArray(int[] buf, int len) {
            int r = 0;
            for (int j = 0; j < len; j++) {
                r = r ^ buf[j];
            }
            return r;
        }

        /**
         * Sends the 0x89 result request after a command has been acknowledged. It polls until
         * expected bytes arrive or about 210 ms pass, and succeeds when the first byte is 0. With
         * fewer bytes than expected, the first byte alone still decides.
         */
        public boolean getResultData(int expected) {
            try {                
                int cc = lc;
                // Cleared before writing so that the acknowledgement byte from the previous step
                // is not read as the result.
                numBytes = 0;
                outputStream.write(0x89);
                done:
                while (numBytes < expected) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Waits up to the poll budget for expect bytes. An interrupt is printed, and the loop goes
         * on without using up its budget for that pass.
         */
        private boolean waitReadBuffer(int expect) {
            boolean r = false;
            int cc = lc;
            while (numBytes < expect) {
                try {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc >= 0) {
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
         * Expects 32 hex digits, that is 16 bytes, where the last byte equals the XOR of the first
         * 15. For example, 010203 followed by zeros ends in 00, because 01^02^03 is 0. Shorter
         * input gives false.
         */
        public boolean isCheckSum(String data) {
            if (data.length() >= 32) {
                int sum1 = Integer.parseInt(data.substring(30, 32), 16);
                int[] bb = this.toByteArray(data.substring(0, 30));
                int sum2 = this.xorArray(bb, bb.length);
                return sum1 == sum2;
            }
            return false;
        }
        
        private void printReadBuffer() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            System.out.print(sdf.format(Calendar.getInstance().getTime()) + " - " + numBytes + " -");
            for (int i = 0; i < numBytes; i++) {
                System.out.print(" " + toHexString(readBuffer[i]));
            }
            System.out.println("");
        }
        
        public boolean isBusy() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        /**
         * Reports busy without touching the port while an operation runs. Otherwise it runs hello,
         * an all-off IO control and a result fetch, and reports ready only when all three succeed.
         */
        public int getStatus() {
            try {
                if (status == STATUS_BUSY) {
                    return STATUS_BUSY;
                }
                if (sendHello()
                        && sendIOControl(false, false, false)
                        && getResultData(3)) {
                    // Clears the result bytes so that they do not stay in the buffer for a later
                    // reader.
                    numBytes = 0;
                } else {
                    return STATUS_FAIL;
                }
                return STATUS_READY;

            } catch (Exception e) {
                return STATUS_FAIL;
            }

        }

        public boolean isCompareColor(int color, int color2) {
            return color == color2;
        }

        /**
         * Frame 7A 01 mask checksum: 0x01 is the payload length, and the mask has green as bit
         * 0x01, red as 0x02 and buzzer as 0x04. Red with buzzer gives mask 06 and checksum
         * 7A^01^06 = 7D.
         */
        public boolean sendIOControl(boolean red, boolean green, boolean buzzer) {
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
                msg[3] = this.xorArray(msg, 3);
                // Waits only for the single acknowledgement byte. The result bytes are fetched
                // later by getResultData.
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {
                    // The first reply byte must be 103. The same acknowledgement value is checked
                    // by every first-protocol command frame.
                    if (readBuffer[0] == 103) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Only the LED_RED and LED_GREEN codes light anything; any other code, LED_OFF included,
         * turns both off. While busy the call returns at once without changing the LEDs.
         */
        public void ledOn(int color) {
            //color   (0:ALL Off 1=Red,2=Green)            
            if (status == STATUS_BUSY) {
                return;
            } else {
                // The busy flag is set before the three-step handshake so that a concurrent card
                // read waits it out. It is reset to ready whether or not the handshake succeeded.
                status = STATUS_BUSY;
            }
            if (sendHello()
                    && sendIOControl(this.isCompareColor(color, LED_RED), this.isCompareColor(color, LED_GREEN), false)
                    && getResultData(3)) {
                numBytes = 0;
            }
            status = STATUS_READY;
        }

        /**
         * Sounds the buzzer with the chosen LEDs, waits, then silences it and keeps the LEDs. The
         * pause is mili*beepDelay ms, so mili 5 gives 150 ms.
         */
        public synchronized void beep(int mili,boolean red,boolean green) throws CardReaderException {
            if (status == STATUS_BUSY) {
                return;
            } else {
                status = STATUS_BUSY;
            }
            try {
                // A null output stream means the port was never opened or has been closed. In that
                // case the call only toggles the status flag.
                if (outputStream != null) {  //is Connect                        
                    if (sendHello()
                            && sendIOControl(red, green, true)
                            && getResultData(3)) {
                        numBytes = 0;
                    }
                    // An interrupt skips the off step and leaves the buzzer state as the first
                    // step set it. Status then ends ready, because the assignment after the catch
                    // always runs.
                    Thread.sleep(mili * beepDelay);
                    if (sendHello()
                            && sendIOControl(red, green, false)
                            && getResultData(3)) {
                        numBytes = 0;
                    }
                }
            } catch (InterruptedException ex) {
                status = STATUS_FAIL;
            }
            status = STATUS_READY;
        }
              
    
        /**
         * Runs hello, then the sector key frame, then a three-byte result. It passes only when the
         * reader acknowledges the key and the result starts with 0.
         */
        public boolean isSendKey(int sector, String key) throws Exception {
            if (this.sendHello()
                    && this.sendKey(sector, key)
                    && this.getResultData(3)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Lights red, then green, sounds the buzzer for beepDelay ms, and ends with all outputs
         * off. The 100 ms pauses let each state be seen.
         */
        public synchronized void selfTest() throws CardReaderException {                    
            if (status == STATUS_BUSY) {
                return;
            } else {
                try {
                    status = STATUS_BUSY;
                    Thread.sleep(100);
                    // The two-argument form performs its own hello and result fetch and ignores
                    // whether they succeeded.
                    sendIOControl(true,false);
                    Thread.sleep(100);
                    sendIOControl(false,true);
                    Thread.sleep(100);          
                    if (sendHello()
                            && sendIOControl(false, false, true)
                            && getResultData(3)) {
                        numBytes = 0;
                    }
                    Thread.sleep(beepDelay);
                    if (sendHello()
                            && sendIOControl(false, false, false)
                            && getResultData(3)) {
                        numBytes = 0;
                    }
                    status = STATUS_READY;                    
                    return;
                } catch (InterruptedException ex) {
                    // On interrupt the status stays fail rather than busy, so later operations are
                    // not locked out.
                    status = STATUS_FAIL;
                }            
            }            
        }

        /**
         * Sends a single '#' and waits for one byte. It succeeds only when that byte is 'E', which
         * every first-protocol exchange in this class requires before a command frame.
         */
        public boolean sendHello() {
            try {                
                numBytes = 0;
                int cc = lc;
                outputStream.write('#');
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 'E') {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Frame AB 00 checksum asks for the card serial. The payload length is 0, so the checksum
         * is AB itself. The serial arrives in the seven-byte result fetched next.
         */
        private boolean sendGetSerial() {
            try {        
                byte[] msg = new byte[3];
                msg[0] = (byte)0xAB;
                msg[1] = 0x00;
                msg[2] = this.xorArray(msg, 2);                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 103) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Frame A4 07 sector key[6] checksum: seven payload bytes, the sector number followed by
         * the six key bytes. The key must give at least six bytes, so 12 hex digits; fewer raises
         * an index exception that escapes to the caller.
         */
        private boolean sendKey(int sector, String key) {
            try {        
                int[] k = this.toByteArray(key);
                byte[] msg = new byte[10];
                msg[0] = (byte)0xA4;
                msg[1] = 0x07;
                // The sector itself is sent here, not a block address, unlike the read and write
                // frames.
                msg[2] = (byte) sector;                
                for (int i = 0; i < 6; i++) {
                    msg[i + 3] = (byte) k[i];
                }
                msg[9] = this.xorArray(msg, 9);
                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 103) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Frame AC 06 block serial[4] keyMode checksum, six payload bytes. block is the absolute
         * card block. sn must be eight hex digits in the order built by the callers.
         */
        private boolean sendReadBlock(int block, String sn, int key) {
            try {                        
                int[] k = this.toByteArray(sn);
                byte[] msg = new byte[9];
                msg[0] = (byte)0xAC;
                msg[1] = 0x06;
                msg[2] = (byte) block;                
                for (int i = 0; i < 4; i++) {
                    msg[i + 3] = (byte) k[i];                    
                }                
                msg[7] = (byte) key;
                msg[8] = this.xorArray(msg, 8);                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 103) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Frame AD 16 block serial[4] data[16] keyMode checksum. 0x16 is 22, the count of bytes
         * from the block byte through the key mode. data must be 32 hex digits.
         */
        private boolean sendWriteBlock(int block, String sn, String data, int key) {
            try {        
               
                int[] k = this.toByteArray(sn);
                int[] k2 = this.toByteArray(data);
                byte[] msg = new byte[25];
                msg[0] = (byte)0xAD;
                msg[1] = 0x16;
                msg[2] = (byte) block;                
                for (int i = 0; i < 4; i++) {
                    msg[i + 3] = (byte) k[i];                    
                }                  
                for (int i = 0; i < 16; i++) {
                    msg[i + 3 +4] = (byte) k2[i];                    
                }                  
                msg[23] = (byte) key;
                msg[24] = this.xorArray(msg, 24);                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (readBuffer[0] == 103) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {                
                return false;
            } catch (IOException ex) {                
                return false;
            }
        }

        /**
         * Convenience wrapper around hello, IO control and result fetch. Failure is not reported,
         * so callers use it only to set LEDs.
         */
        public void sendIOControl(boolean red, boolean green) throws CardReaderException {
            if (this.sendHello()
                    && this.sendIOControl(red, green, false)
                    && this.getResultData(3)) {
                numBytes = 0;
            }
        }

        /**
         * Reads the card serial, authenticates the sector, writes the block, then flashes red as a
         * success signal. The green LED stays on for the duration. It returns false on any failed
         * step or exception. Unlike readBlock it does not set the busy flag.
         */
        public boolean writeBlock(int sector, int block, String data, String key) throws CardReaderException {
            try {       
                // Key mode 1 is sent in the write frame. readBlock uses the same value, and
                // readBlockTest sends 0.
                int keyMode = 1;
                this.sendIOControl(false, true);
                if (this.sendHello()
                        && this.sendGetSerial()
                        && this.getResultData(7)) {
                    String sn = "";
                    // The serial is bytes 2..5 of the result reversed. Bytes 11 22 33 44 give sn
                    // 44332211, the order the read and write frames expect.
                    for (int i = 3; i >= 0; i--) {
                        sn += this.toHexString(readBuffer[i + 2]);
                    }
                    if (this.sendHello()
                            && this.sendKey(sector, key)
                            && this.getResultData(3)) {
                        if (this.sendHello()) {                                                    
                            System.out.println("sector="+ (sector*4) + block);
                            // Block address is sector*4+block, so sector 1 block 2 is card block
                            // 6. The value is cast to a byte, so it must stay below 256.
                            if (this.sendWriteBlock(sector*4+block, sn, data, keyMode)
                                    && this.getResultData(19)) {
                                //red on, then all off
                                this.sendIOControl(true, false);
                                this.sendIOControl(false, false);                        
                                return true;
                            }
                        }                                                        
                    }                
                }        
                // Reached on every failed step, to turn off the green LED set at the start.
                this.sendIOControl(false, false);                
            } catch (Exception e) {
                e.printStackTrace();
            }              
            return false;
        }

        /**
         * Returns the block as 32 upper-case hex digits, or an empty string when busy, on any
         * failed step, or on exception. An exception leaves status at fail. Success flashes red
         * and then turns the LEDs off.
         */
        public String readBlock(int sector, int block, String key) throws CardReaderException {
            if (status == STATUS_BUSY) {
                return "";
            } else {
                 try {        
                    int keyMode = 1;
                    status = STATUS_BUSY;
                    this.sendIOControl(false, true);
                    if (this.sendHello()
                            && this.sendGetSerial()
                            && this.getResultData(7)) {
                        String sn = "";
                        for (int i = 3; i >= 0; i--) {
                            sn += this.toHexString(readBuffer[i + 2]);
                        }
                        if (this.sendHello()
                                && this.sendKey(sector, key)
                                && this.getResultData(3)) {
                            if (this.sendHello()
                                    && this.sendReadBlock(sector*4+block, sn, keyMode)
                                    && this.getResultData(19)) {
                                String data = "";
                                // Block data is the 16 result bytes after the two leading reply
                                // bytes, that is indexes 2..17 of the 19-byte result.
                                for (int i = 0; i < 16; i++) {
                                    data += this.toHexString(readBuffer[i + 2]);
                                }
                                // Status is set to ready before ledOn, because ledOn does nothing
                                // while the flag is busy.
                                if (key.equals(keyBB)&&!this.isCheckSum(data)) {                                    
                                    status = STATUS_READY;                        
                                    ledOn(LED_OFF);
                                    return "";
                                }
                                //red on, then all off
                                this.sendIOControl(true, false);                        
                                status = STATUS_READY;                        
                                this.sendIOControl(false, false);
                                return data;
                            }
                        }
                    } 
                    this.sendIOControl(false, false);
                    status = STATUS_READY;
                } catch (Exception e) {
                    status = STATUS_FAIL;
                }                
            }
            return "";
        }

        /**
         * Chars 6 and 7 are the usage code in hex. Only code 0 continues. The ID is the first five
         * bytes of sector 1 block 0 as an unsigned number: "0000012345" gives 0x12345 = "74565".
         */
        public String readStaffID() throws CardReaderException {            
            String data1 = this.readBlock(0, 1, keyB);
            if (!data1.equals("")) {
                int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
                if (usageCode == 0) {
                    // The second block needs its own full serial, key and read sequence, so it can
                    // fail even after the first read succeeded.
                    String data2 = this.readBlock(1, 0, keyB);
                    if (!data2.equals("")) {
                        data2 = data2.substring(0, 10);
                        return String.valueOf(Long.parseLong(data2, 16));                        
                    }
                }
            }
            return "";
        }

        /**
         * Same usage-code gate as readStaffID. The ID is bytes 4..7 of sector 0 block 1 read as an
         * unsigned number, so 0001E240 gives 123456.
         */
        public String readSmartCardID() throws CardReaderException {            
            String data1 = this.readBlock(0, 1, keyB);
            if (!data1.equals("")) {
                int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
                if (usageCode == 0) {
                    data1 = data1.substring(8, 16);
                    return String.valueOf(Long.parseLong(data1,16));                    
                }
            }
            return "";
        }

        /**
         * Reads sector 0 block 0 and takes its first four bytes, least significant first. The
         * result is returned as ten decimal digits with leading zeros, or null when the read
         * fails.
         */
        public String readFactorySerial() throws CardReaderException {                                   
            String data = this.readBlock(0, 0, keyB);
            if(!data.equals("")){
               data = data.substring(0,8); 
               String serialNumber; 
               int []bb = this.toByteArray(data);
               String ss = "";
               for(int i=0;i<bb.length;i++){
                   // Prepending reverses the byte order. 78 56 34 12 gives 12345678, which decodes
                   // to 305419896 and is returned as 0305419896.
                   ss = this.toHexString((byte)bb[i])+ss;
               }                   
               serialNumber = "0x"+ss;
                DecimalFormat df = new DecimalFormat("00000000");
                long sn2 = Long.decode(serialNumber);                   
                String serialNo = "0000000000" + df.format(sn2);
                serialNo = serialNo.substring(serialNo.length() - 10);
               return serialNo;
            }
             return null;
        }
        
        /**
         * The account number is the first 19 hex characters of sector 0 block 1. An empty string
         * from a failed read is not 32 long, so the result is null.
         */
        public String readPan() throws CardReaderException {
            String data = this.readBlock(0, 1, keyB);                     
            if (data.length() == 32) {
                return data.substring(0, 19);
            } else {
                return null;
            }
        }    
        

        /**
         * The fixed 13-character suffix makes a full 32-digit block only for a 19-character pan.
         * Any other length returns false without touching the card.
         */
        public boolean writePan(String pan) throws CardReaderException {

            //data =4712345678901234F010100000000            
            String data = pan + "F010100000000";
            System.out.println("writePan :" + data + "-" + data.length());
            if (data.length() == 32) {
                System.out.println("writePan :" + data + "-");                  
                return this.writeBlock(0, 1, data, keyB);
            } else {
                return false;
            }
        }    
    
        //for solarpos type
        public boolean writePan(String pan, String accountType, String plazaId, Date expireDate) throws CardReaderException {
            
            // Fills the fixed issuer, flag and provider fields and encodes the expiry into four
            // hex digits. It then writes both blocks through the seven-argument form.
            String issuerId = "00308592";
            String flag = "03";
            // The account type becomes the hex code of its first character, so A gives 41. An
            // empty string throws.
            String account =  Integer.toHexString(accountType.codePointAt(0));
            String providerId = "1203";
            // Left-pads plazaId with zeros to four characters, so 12 becomes 0012. Longer values
            // are kept whole.
            for(int i=plazaId.length(); i<4; i++) plazaId = "0"+plazaId;
            
            // Locale.US selects the Gregorian calendar. The date fields come from the default time
            // zone.
            Calendar date = Calendar.getInstance(Locale.US);
            date.setTime(expireDate);            
            
            int year =  date.get(Calendar.YEAR);            
                year = year-1990;
            
            int month =  date.get(Calendar.MONTH)+1; //1-12            
            int day =  date.get(Calendar.DAY_OF_MONTH);
            
            System.out.println("year="+year);
            System.out.println("month="+month);
            System.out.println("day="+day);
            
            // Sixteen bits: a leading 1, then 6 bits of years since 1990, 4 bits of month and 5
            // bits of day. Year 35, month 3, day 15 give 1100011001101111, which is c66f. The year
            // offset must be 0..63 to fit.
            String expire = "1"+ pad(Integer.toBinaryString(year),6)+pad(Integer.toBinaryString(month),4)+pad(Integer.toBinaryString(day),5);
            System.out.println("expire="+expire);
            
            // With the leading 1 the value already has four hex digits. The padding below matters
            // only if the bit string were shorter.
            int iexpire = Integer.parseInt(expire,2);
            expire = Integer.toHexString(iexpire);            
            for(int i=expire.length(); i<4; i++) expire = "0"+expire;            
            System.out.println("expire="+expire);
            return writePan(pan, issuerId, flag, account, providerId, plazaId, expire);
        }
        
        //for G-cash type
        public boolean writePan(String pan, String issuerId, String flag, String accountType, String serviceProviderId, String plazaId, String expireDate) throws CardReaderException {
            // Writes the account block in sector 0 block 1 with keyB, then the issuer block in
            // sector 1 block 0 with sector1KeyB. The second write is attempted only after the
            // first succeeds.
            String data = pan + "F010100000000";
            System.out.println("writePan :" + data + "-" + data.length());
            boolean panSuccess=false;
            if (data.length() == 32) {
                System.out.println("writePan :" + data + "-");                  
                panSuccess = this.writeBlock(0, 1, data, keyB);
            } 
            
            if(panSuccess){
                // Field widths 8+2+2+4+4+2+4+6 make the 32 hex digits a block needs. Other input
                // lengths break that count, and the write then returns false.
                data = issuerId + flag + accountType + serviceProviderId + plazaId + "00" + expireDate + "000000";
                System.out.println("issuer and user information write sector 1 block 0");
                System.out.println("issuerId="+issuerId+",issuer Flag="+flag+",accountType="+accountType+",ServiceProviderId="+serviceProviderId+",plazaId="+plazaId+",expireDate="+expireDate);
                System.out.println("data="+data);
                return this.writeBlock(1, 0, data, sector1KeyB);
            } else {
                return false;
            }
        }    
        /**
         * Returns the characters in reverse order and prints each partial result, so 0011 becomes
         * 1100.
         */
        private String flipBit(String bit){
            String revers = "";
            for (int i = bit.length()-1; i>-1; i--){
              revers += bit.charAt(i);
              System.out.println("revers="+revers);
            }
            return revers;
        }
        
        /**
         * Left-pads with zeros up to length and never truncates. Longer input comes back
         * unchanged.
         */
        public String pad(String bits, int length) {
            for(int i=bits.length(); i<length; i++) {
                bits = "0"+bits;
            }
            return bits;
        }
        
        /**
         * Same sequence as readBlock, but key mode 0 is sent in the read frame.
         */
        public String readBlockTest(int sector, int block, String key) throws CardReaderException {
            if (status == STATUS_BUSY) {
                return "";
            } else {
                 try {        
                    int keyMode = 0;
                    status = STATUS_BUSY;
                    this.sendIOControl(false, true);
                    if (this.sendHello()
                            && this.sendGetSerial()
                            && this.getResultData(7)) {
                        String sn = "";
                        for (int i = 3; i >= 0; i--) {
                            sn += this.toHexString(readBuffer[i + 2]);
                        }
                        if (this.sendHello()
                                && this.sendKey(sector, key)
                                && this.getResultData(3)) {
                            if (this.sendHello()
                                    && this.sendReadBlock(sector*4+block, sn, keyMode)
                                    && this.getResultData(19)) {
                                String data = "";
                                for (int i = 0; i < 16; i++) {
                                    data += this.toHexString(readBuffer[i + 2]);
                                }
                                if (key.equals(keyBB)&&!this.isCheckSum(data)) {                                    
                                    status = STATUS_READY;                        
                                    ledOn(LED_OFF);
                                    return "";
                                }
                                //red on, then all off
                                this.sendIOControl(true, false);                        
                                status = STATUS_READY;                        
                                this.sendIOControl(false, false);
                                return data;
                            }
                        }
                    } 
                    this.sendIOControl(false, false);
                    status = STATUS_READY;
                } catch (Exception e) {
                    status = STATUS_FAIL;
                }                
            }
            return "";
        }
        /**
         * When the port is open it first tries to turn LEDs and buzzer off, then closes both
         * streams and the port. It clears the shared fields so that a later connect starts clean.
         * An IO error becomes a CardReaderException.
         */
        public void close() throws CardReaderException{
            try {            
                if (serialPort != null) {
                    if (this.sendHello()) {
                        this.sendIOControl(false, false, false);
                    }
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
                }
            } catch (IOException ex) {
                throw new CardReaderException("CardReader Error :" + ex.getMessage());
            }
        }

    }


    
    /**
     * Speaks the second protocol. Frames start AA BB and a length byte, carry a command and
     * subcommand at indexes 6 and 7, and end with an XOR checksum. Replies start with AA and hold
     * a status byte at index 8 and data from index 9.
     */
    public class CardReder2 {
                
        /**
         * Value of the reply status byte at index 8 that isCardDetected and readBlock treat as no
         * card present.
         */
        private final int NO_CARD_DETECTED = 20;
        /**
         * Key type bytes placed in the authentication frame. The forwarding methods and this
         * class's readers use KEY_B.
         */
        private final int KEY_A = 0x60;
        private final int KEY_B = 0x61;
        /**
         * Four-byte card serial in hex, set by isSerialNumber or readBlock and sent in the select
         * frame.
         */
        private String serialNumber;
        
        /**
         * Integer.toHexString sign-extends a negative byte, so -86 gives FFFFFFAA. Keeping the
         * last two digits yields AA, which is what the reply checks compare against.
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
         * Same right-to-left pair parsing as the first helper. The escaped key and data strings
         * built below are converted with it.
         */
        private int[] toByteArray(String str) {
            int rsize = str.length() / 2;
            int[] r = new int[rsize];
            for (int i = rsize - 1; i >= 0; i--) {
                r[i] = Integer.parseInt(str.substring(str.length() - 2), 16);
                if (str.length() > 0) {
                    str = str.substring(0, str.length() - 2);
                }
            }
            return r;
        }

        /**
         * XOR over indexes begin..len-1. The frame builders pass 3 and length-1 so that the sum
         * covers everything after the length byte except the checksum slot.
         */
        public byte xorArray(byte[] buf, int begin, int len) {
            byte r = 0;
            for (int j = begin; j < len; j++) {
                r = (byte) (r ^ buf[j]);
            }
            return r;
        }

        public byte xorArray(byte[] buf, int len) {
            byte r = 0;
            for (int j = 0; j < len; j++) {
                r = (byte) (r ^ buf[j]);
            }
            return r;
        }

        public int xorArray(int[] buf, int len) {
            int r = 0;
            for (int j = 0; j < len; j++) {
                r = r ^ buf[j];
            }
            return r;
        }    
         
        /**
         * Connection probe: the init command must get a ten-byte reply with status 0. Then type
         * setup, antenna on and green LED follow, and their results are not checked.
         */
        public boolean request_Sequence(){
           if( rf_init_comm() 
            && getResultData(10)
            && readBuffer[8] == 0x00
            ){
              rf_init_type();
              rf_antenna_sta(true); //turn on              
              rf_light(false, true, false);
              return true;
           }
           return false;
        }

        /**
         * Frame AA BB 06 00 00 00 07 01 mask checksum. Red is 0x01 and green 0x02. Yellow ORs in
         * 0x03, so yellow alone sends the same mask as red with green.
         */
        public boolean rf_light(boolean red, boolean green, boolean yellow) {

            try {
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x07;
                msg[7] = 0x01;
                msg[8] = 0x00;
                if (red) {
                    msg[8] |= 0x01;
                }
                if (green) {
                    msg[8] |= 0x02;
                }
                if (yellow) {
                    msg[8] |= 0x03;
                }
                // For green alone, indexes 3..8 are 00 00 00 07 01 02, so the checksum is 07^01^02
                // = 04.
                msg[9] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_light");
                }                
                numBytes = 0;
                outputStream.write(msg);
                // The reply is waited for but not checked. The method reports true whenever the
                // write did not throw.
                waitReadBuffer(10);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();                
                return false;
            }
        }

        /**
         * Unlike the first helper's version, it writes nothing and does not reset the count. It
         * waits for the rest of the reply to the command just sent, up to expected bytes or about
         * 210 ms. It passes when the first byte is AA.
         */
        private boolean getResultData(int expected) {
            try {                
                int cc = lc;
                done:
                while (numBytes < expected) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                return false;
            }
        }

        /**
         * Same wait with a caller-chosen poll budget that shadows the shared lc. Block reads pass
         * 30 polls for their longer reply.
         */
        private boolean getResultData(int expected, int lc) {
            try {                
                int cc = lc;                
                done:
                while (numBytes < expected) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Frame AA BB 06 00 00 00 01 01 03 checksum. It succeeds as soon as the first reply byte
         * is AA; callers then wait for the full reply with getResultData.
         */
        public boolean rf_init_comm() {
            try {                
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x01;
                msg[7] = 0x01;
                msg[8] = 0x03;
                // Indexes 3..8 are 00 00 00 01 01 03, so the checksum is 01^01^03 = 03.
                msg[9] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_init_comm");
                }                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Frame with command 08 and subcommand 02 carrying the absolute block. It returns after
         * the first reply byte; the data arrives in the 26-byte reply fetched next.
         */
        private boolean rf_M1_read(int sector, int block) {
            try {                
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x08;
                msg[7] = 0x02;
                // Sector 1 block 2 sends block 6. Indexes 3..8 are then 00 00 00 08 02 06, and the
                // checksum is 0C.
                msg[8] = (byte)((sector * 4)+block);
                msg[9] = this.xorArray(msg, 3, msg.length - 1);                 
                if (debug) {
                    System.out.println("rf_M1_read");
                }                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Writes 16 data bytes to the absolute block. Each AA data byte is followed by an escape
         * 00, so the frame grows by one byte per AA. Zero bytes do not change an XOR, so the
         * checksum equals that of the unescaped data.
         */
        private boolean rf_M1_write(int sector, int block, String data) {
            try {   
                String tmp = "";
                // escape every 0xAA data byte with a following 0x00
                for(int i=0;i<data.length();i+=2){
                    String h = data.substring(i,i+2);
                    if (h.equalsIgnoreCase("AA")){
                        h+="00";
                    }
                    tmp+=h;
                }
                data = tmp;
                int[] k = this.toByteArray(data);
                // Nine header bytes, the escaped data and the checksum. Without escapes that is 26
                // bytes, and the fixed length byte 0x16, which is 22, counts from index 4 to the
                // end.
                byte[] msg = new byte[(9 + k.length+1)];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x16;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x09;
                msg[7] = 0x02;
                msg[8] = (byte)((sector * 4)+block);
                for (int i = 0; i < k.length; i++) {
                    msg[i+9] = (byte)k[i];
                }
                msg[(9 + k.length)] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_M1_write");
                }
                int cc = lc;
                numBytes = 0;                
                outputStream.write(msg);
                // A checksum that comes out as AA gets the same escape 00, written separately
                // after the frame.
                if (msg[(9 + k.length)]==(byte)0xAA) outputStream.write(0);
                done:
                while (numBytes < 1) {
                    Thread.sleep(sleepTime);
                    Thread.yield();
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Frame AA BB 0D 00 00 00 07 02 keyType firstBlock key checksum, with AA bytes in the key
         * escaped like write data. Any exception, such as an odd-length key, is caught and returns
         * false.
         */
        private boolean sendKey(int sector, String key,int keyType) {
            try {        
                String tmp = "";
                for(int i=0;i<key.length();i+=2){
                    String h = key.substring(i,i+2);
                    if (h.equalsIgnoreCase("AA")){
                        h+="00";
                    }
                    tmp+=h;
                }
                key = tmp;
                int[] k = this.toByteArray(key);
                byte[] msg = new byte[(10 + k.length+1)];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x0D;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x07;
                msg[7] = 0x02;
                msg[8] = (byte) keyType;
                // The reader authenticates by the first block of the sector, so sector 1 sends
                // block 4.
                msg[9] = (byte) (sector * 4);
                for (int i = 0; i < k.length; i++) {
                    msg[i+10] =(byte)k[i];
                }
                msg[(10 + k.length)] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("sendKey");
                }
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
        /**
         * Command 0C with 01 for on and 00 for off. The reply is awaited but not checked, and IO
         * errors are only printed.
         */
        private void rf_antenna_sta(boolean sta) {
            try {                
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x0C;
                msg[7] = 0x01;
                if (sta) msg[8] = 0x01; else msg[8] = 0x00;
                msg[9] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_antenna_sta");
                }                
                numBytes = 0;
                outputStream.write(msg);
                waitReadBuffer(10);                
            } catch (IOException ex) {
                ex.printStackTrace();                
            }            
        }
    
        /**
         * Sends command 08 01 with data 41 during connection setup. The reply is awaited but not
         * checked.
         */
        public void rf_init_type() {
            try {                
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x08;
                msg[7] = 0x01;
                msg[8] = (byte) 0x41;
                msg[9] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_init_type");
                }                
                numBytes = 0;
                outputStream.write(msg);
                waitReadBuffer(10);                
            } catch (IOException ex) {
                ex.printStackTrace();                
             }
        }

        /**
         * Asks the reader to look for a card. It succeeds on an AA first byte, and callers then
         * inspect the status byte at index 8 of the ten-byte reply.
         */
        private boolean rf_request() {
            try {                
                 byte[] msg = new byte[10];
                 msg[0] = (byte) 0xAA;
                 msg[1] = (byte) 0xBB;
                 msg[2] = 0x06;
                 msg[3] = 0x00;
                 msg[4] = 0x00;
                 msg[5] = 0x00;
                 msg[6] = 0x01; // command
                 msg[7] = 0x02; // Ext len
                 msg[8] = (byte) 0x52; // 1 bytes request mode DATA
                 msg[9] = this.xorArray(msg, 3, msg.length - 1);
                 if (debug) {
                    System.out.println("rf_request");
                 }                
                 int cc = lc;
                 numBytes = 0;
                 outputStream.write(msg);
                 done:
                 while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                 }
                 if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                 } else {
                    return false;
                 }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;    
            }
        }
        
        /**
         * Asks for the card serial. The 14-byte reply fetched next carries it at indexes 9..12.
         */
        public boolean rf_anticoll() {
            try {                
                byte[] msg = new byte[10];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x06;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x02;
                msg[7] = 0x02;
                msg[8] = 0x04;
                msg[9] = this.xorArray(msg, 3, msg.length - 1);            
                if (debug) {
                    System.out.println("rf_anticoll");
                }                
                int cc = lc;
                numBytes = 0;
                outputStream.write(msg);
                done:
                while (numBytes < 1) {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc < 0) {
                        break done;
                    }
                }
                if (numBytes > 0) {                    
                    if (this.toHexString(readBuffer[0]).equals("AA")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;    
            }
        }
        
        /**
         * Selects the card by serial, escaping AA bytes first. The match is case-sensitive, which
         * fits the upper-case serial built by toHexString. The reply is waited for up to 11 bytes
         * and not checked.
         */
        private void rf_select(String sn) {
            try {        
                String tmp = "";
                for(int i=0;i<sn.length();i+=2){
                    String h = sn.substring(i,i+2);
                    if (h.equals("AA")){
                        h+="00";
                    }
                    tmp+=h;
                }
                sn = tmp;
                
                int[] k = this.toByteArray(sn);
                byte[] msg = new byte[(8 + k.length +1)];
                msg[0] = (byte) 0xAA;
                msg[1] = (byte) 0xBB;
                msg[2] = 0x09;
                msg[3] = 0x00;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = 0x03;
                msg[7] = 0x02;
                for (int i = 0; i < k.length; i++) {
                    msg[i+8] = (byte)k[i];
                }
                // The checksum covers indexes 3 to the byte before it, including the escape zeros,
                // which leave the XOR unchanged.
                msg[(8 + k.length)] = this.xorArray(msg, 3, msg.length - 1);
                if (debug) {
                    System.out.println("rf_select");
                }                
                numBytes = 0;
                outputStream.write(msg);
               waitReadBuffer(11);            
                
            } catch (IOException ex) {
                ex.printStackTrace();                
            }
        }
        
        /**
         * Waits up to the poll budget for expect bytes. An interrupt is printed, and the loop
         * continues without spending its budget.
         */
        private boolean waitReadBuffer(int expect) {
            boolean r = false;
            int cc = lc;
            while (numBytes < expect) {
                try {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                    cc--;
                    if (cc >= 0) {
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
         * Same rule as the first helper: with 32 hex digits, the last byte must equal the XOR of
         * the first 15.
         */
        public boolean isCheckSum(String data) {
            if (data.length() >= 32) {
                int sum1 = Integer.parseInt(data.substring(30, 32), 16);
                int[] bb = this.toByteArray(data.substring(0, 30));
                int sum2 = this.xorArray(bb, bb.length);                
                return sum1 == sum2;
            }
            return false;
        }
        
        private void printReadBuffer(){
              
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");        
            System.out.print(sdf.format(Calendar.getInstance().getTime()) + " - " + numBytes + " -");
            for(int i=0;i<numBytes;i++){
                System.out.print(" " + toHexString(readBuffer[i]));                
            }
            System.out.println("");
        }
        
        public boolean isBusy(){        
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        /**
         * Marks busy, sends a request and reports ready when the ten-byte reply starts with AA.
         * The status byte is not checked, so no card present still reads as ready.
         */
        public int getStatus(){
            try {                        
                if (status==STATUS_BUSY){
                    return STATUS_BUSY;
                }else{
                    status = STATUS_BUSY;
                }                    
                if (rf_request()){                    
                    if (getResultData(10)) {                           
                        status = STATUS_READY;
                        return STATUS_READY;
                    }                                                
                    else{                        
                        status = STATUS_FAIL;
                        return STATUS_FAIL;
                    }                    
                }                                      
                status = STATUS_FAIL;
                return STATUS_FAIL;
            } catch (Exception e) {                
                e.printStackTrace();
                status = STATUS_FAIL;
                return STATUS_FAIL;
            }          

        }            
        public boolean isCompareColor(int color,int color2){
            return color==color2 ;
        }    
        
        /**
         * Unlike the first helper, the LED_YELLOW code maps to a light here. While busy it returns
         * without sending.
         */
        public void ledOn(int color) {                     
            //color=(0:Off,1=Red,2=Green,3=Yellow)                
            if (status==STATUS_BUSY){
                return;
            }else{
                status = STATUS_BUSY;
            }

            rf_light(isCompareColor(color,LED_RED), isCompareColor(color,LED_GREEN), isCompareColor(color,LED_YELLOW));
            status = STATUS_READY;            
        }
        
        /**
         * Sends command 06 01 with the duration byte mili, then sleeps (mili/4)*beepDelay ms using
         * integer division. Mili 5 gives 30 ms and mili 20 gives 150 ms.
         */
        public synchronized void beep(int mili) throws CardReaderException {            
            if (status==STATUS_BUSY){
                return;
            }else{
                status = STATUS_BUSY;
            }            
            try {                
                if (outputStream!=null){  //is Connect                        
                    byte[] msg = new byte[10];                
                    msg[0] = (byte) 0xAA;
                    msg[1] = (byte) 0xBB;
                    msg[2] = 0x06;
                    msg[3] = 0x00;
                    msg[4] = 0x00;
                    msg[5] = 0x00;
                    msg[6] = 0x06;
                    msg[7] = 0x01;
                    msg[8] = (byte) mili;
                    msg[9] = this.xorArray(msg, 3, msg.length - 1);                    
                    numBytes = 0;
                    outputStream.write(msg);                
                    waitReadBuffer(10);                    
                    Thread.sleep(mili/4 *beepDelay);                                                          
                }                
            }catch(InterruptedException ex){
                status = STATUS_FAIL;
            }catch (IOException ex) {
                status = STATUS_FAIL;
            }                         
            status = STATUS_READY;
        }
        
        /**
         * True when the request reply arrives complete and its status byte is anything but
         * NO_CARD_DETECTED.
         */
        public boolean isCardDetected() throws Exception{                          
            if (rf_request()
            && getResultData(10)
            && (readBuffer[8]!=NO_CARD_DETECTED)
            ){                    
                return true;
            }else{
               return false;                
            }                    
        }

        /**
         * Authentication passes only when the ten-byte reply has status 0 at index 8.
         */
        public boolean isSendKey(int sector,String key,int keyMode) throws Exception {
            if (this.sendKey(sector,key,keyMode)
            && getResultData(10)
            && readBuffer[8] == 0x00){                        
                return true;
            }else{
                return false;                
            }                    
        }

        /**
         * Runs anticollision, keeps the four serial bytes in reply order, with no reversal unlike
         * the first helper, and then selects that card.
         */
        public boolean isSerialNumber()throws Exception{
            if (rf_anticoll()
               && getResultData(14)){                    
               serialNumber = ""; 
               for(int j=0;j<4;j++) {                        
                   serialNumber += this.toHexString(readBuffer[j+9]);
               }                           
               rf_select(serialNumber);
               return true;
            }else{
               return false;               
            }            
        }
        /**
         * Sends the read and waits up to 30 polls for the 26-byte reply. Only the leading AA is
         * checked.
         */
        public boolean isReadBlock(int sector,int block)throws Exception{            
            if (rf_M1_read(sector,block)
               && getResultData(26,30)){  
               return true;
            }
            else{
              return false;                          
            }                   
        }
        
        /**
         * Detects a card, selects it, authenticates and writes. The second ten-byte reply must
         * then show status 0. Success flashes red before all lights go off. An exception leaves
         * status at fail and the lights unchanged.
         */
        public synchronized boolean writeBlock(int sector, int block, String data, String key, int keyMode) throws CardReaderException {

            try {            
                if (status == STATUS_BUSY) {
                    return false;
                } else {
                    status = STATUS_BUSY;
                }                                       
                rf_light(false, true, false); //on green
                if (isCardDetected()
                && isSerialNumber()
                && isSendKey(sector,key,keyMode)
                && rf_M1_write(sector,block,data)
                && getResultData(10)           
                ) {                    
                      // Index 8 now holds the write reply's status, because getResultData kept
                      // counting from the write frame's reset.
                      if (readBuffer[8] == 0x00){     
                          rf_light(true, false, false);                
                          status = STATUS_READY;
                          rf_light(false, false,false);                
                          return true;
                      } else {                        
                          rf_light(false, false,false);
                          status = STATUS_READY;
                          return false;
                      }                      
                } else { 
                      rf_light(false, false,false);                
                      status = STATUS_READY;                   
                }                                 
            } catch (Exception e) {                        
                 status = STATUS_FAIL;
            }                   
           return false;
        }

        /**
         * Inlined form of isCardDetected, isSerialNumber and isSendKey, followed by a block read.
         * It returns 32 hex digits, or an empty string when busy, on a failed step or on an
         * exception.
         */
        public synchronized String readBlock(int sector,int block,String key,int keyMode) throws CardReaderException {

            if (status == STATUS_BUSY) {
                return "";
            } else {
                 try {                        
                    status = STATUS_BUSY;
                    rf_light(false, true, false); //on green
                    if (rf_request()
                    && getResultData(10)
                    && (readBuffer[8]!=NO_CARD_DETECTED) //0x14
                    && rf_anticoll()
                    && getResultData(14)){                    
                       serialNumber = ""; 
                       for(int j=0;j<4;j++) {                        
                           serialNumber += this.toHexString(readBuffer[j+9]);
                       }                           
                       rf_select(serialNumber);
                       if (sendKey(sector,key,keyMode)
                       && getResultData(10)
                       && readBuffer[8] == 0x00 //key accepted
                       && rf_M1_read(sector,block)
                       && getResultData(26,30)){  
                            String data = "";
                            // Block data starts at reply index 9, right after the status byte, and
                            // 16 bytes are copied.
                            int blockBuffer = 9;
                            for (int i=0; i<16; i++){                                
                                data += toHexString(readBuffer[blockBuffer++]);
                            }                       
                            rf_light(true, false,false);                
                            status = STATUS_READY;                        
                            rf_light(false, false,false);                
                            return data;
                        }
                    }
                    rf_light(false, false,false);                
                    status = STATUS_READY;                   
               } catch (Exception e) {                    
                  e.printStackTrace();
                  status = STATUS_FAIL;
               }
              return "";
          }
        }
       
        /**
         * Cycles red, green and yellow 100 ms apart. Then it beeps with duration byte 5, waits
         * beepDelay ms and turns all lights off.
         */
        public synchronized void selfTest() throws CardReaderException {                   
            if (status == STATUS_BUSY) {                
                return;
            } else {
                try {
                    status = STATUS_BUSY;
                    
                    rf_light(true, false,false);                //Red
                    Thread.sleep(100);
                    rf_light(false, true,false);                //Green
                    Thread.sleep(100);          
                    rf_light(false, false,true);                //Yellow
                    Thread.sleep(100);
                    
                    byte[] msg = new byte[10];
                    msg[0] = (byte) 0xAA;
                    msg[1] = (byte) 0xBB;
                    msg[2] = 0x06;
                    msg[3] = 0x00;
                    msg[4] = 0x00;
                    msg[5] = 0x00;
                    msg[6] = 0x06;
                    msg[7] = 0x01;
                    msg[8] = 5;
                    msg[9] = this.xorArray(msg, 3, msg.length - 1);                    
                    numBytes = 0;
                    outputStream.write(msg);                
                    waitReadBuffer(10);

                    Thread.sleep(beepDelay);
                        
                    rf_light(false, false,false);                
                    status = STATUS_READY;                        
                    return;                            
                } catch (IOException ex) {            
                    status = STATUS_FAIL;
                } catch (InterruptedException ex) {
                    status = STATUS_FAIL;    
                }
            }            
        }
        
        /**
         * Same layout and hex usage-code parse as CardReder1.readStaffID.
         */
        public synchronized String readStaffID() throws CardReaderException {            
            // Both reads authenticate with keyB as a type B key.
            String data1 = this.readBlock(0, 1, keyB,KEY_B);
            if (!data1.equals("")) {
                int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
                if (usageCode == 0) {
                    String data2 = this.readBlock(1, 0, keyB,KEY_B);
                    if (!data2.equals("")) {
                        data2 = data2.substring(0, 10);
                        return String.valueOf(Long.parseLong(data2, 16));
                    }
                }
            }
            return "";
        }

        /**
         * Same usage-code gate and layout as the first helper: bytes 4..7 of sector 0 block 1 as
         * an unsigned decimal.
         */
        public String readSmartCardID() throws CardReaderException {            
            String data1 = this.readBlock(0, 1, keyB,KEY_B);
            if (!data1.equals("")) {
                int usageCode = Integer.parseInt(data1.substring(6, 8), 16);
                if (usageCode == 0) {
                    data1 = data1.substring(8, 16);
                    return String.valueOf(Long.parseLong(data1,16));
                }
            }
            return "";
        }

        /**
         * Same decoding as the first helper: the first four block bytes reversed and returned as
         * ten decimal digits, or null on a failed read.
         */
        public synchronized String readFactorySerial() throws CardReaderException {                                   

            String data = this.readBlock(0, 0, keyB,KEY_B);
            if(!data.equals("")){
               data = data.substring(0,8);                 
               String serialNumber; 
               int []bb = this.toByteArray(data);
               String ss = "";
               for(int i=0;i<bb.length;i++){
                   ss = this.toHexString((byte)bb[i])+ss;
               }                   
               serialNumber = "0x"+ss;
                DecimalFormat df = new DecimalFormat("00000000");
                long sn2 = Long.decode(serialNumber);                   
                String serialNo = "0000000000" + df.format(sn2);
                serialNo = serialNo.substring(serialNo.length() - 10);
               return serialNo;
            }
             return null;
        }
        
        /**
         * Null unless the read returned exactly 32 hex digits. Otherwise the first 19 characters
         * are the account number.
         */
        public synchronized String readPan() throws CardReaderException {
            String data = this.readBlock(0, 1, keyB,KEY_B);           
            if (data.length() == 32) {
                return data.substring(0, 19);
            } else {
                return null;
            }
        }    
        

        /**
         * Only a 19-character pan fills the 32 digits of sector 0 block 1. Anything else returns
         * false before any card access.
         */
        public synchronized boolean writePan(String pan) throws CardReaderException {
            //data =4712345678901234F010100000000            
            String data = pan + "F010100000000";
            System.out.println("writePan :" + data + "-" + data.length());
            if (data.length() == 32) {
                System.out.println("writePan :" + data + "-");                  
                return this.writeBlock(0, 1, data, keyB,KEY_B);                
            } else {
                return false;
            }
        }    
    
        //for solarpos type
        public synchronized boolean writePan(String pan, String accountType, String plazaId, Date expireDate) throws CardReaderException {
            
            // Same field values and expiry encoding as the first helper. Because the whole chain
            // is synchronized on this helper, the two block writes run without another
            // synchronized helper call in between.
            String issuerId = "00308592";
            String flag = "03";
            String account =  Integer.toHexString(accountType.codePointAt(0));
            String providerId = "1203";
            for(int i=plazaId.length(); i<4; i++) plazaId = "0"+plazaId;
            
            Calendar date = Calendar.getInstance(Locale.US);
            date.setTime(expireDate);            
            
            int year =  date.get(Calendar.YEAR);            
                year = year-1990;
            
            int month =  date.get(Calendar.MONTH)+1; //1-12            
            int day =  date.get(Calendar.DAY_OF_MONTH);
            
            System.out.println("year="+year);
            System.out.println("month="+month);
            System.out.println("day="+day);
            
            String expire = "1"+ pad(Integer.toBinaryString(year),6)+pad(Integer.toBinaryString(month),4)+pad(Integer.toBinaryString(day),5);
            System.out.println("expire="+expire);
            
            int iexpire = Integer.parseInt(expire,2);
            expire = Integer.toHexString(iexpire);            
            for(int i=expire.length(); i<4; i++) expire = "0"+expire;            
            System.out.println("expire="+expire);
            return writePan(pan, issuerId, flag, account, providerId, plazaId, expire);
        }
        
        //for G-cash type
        public synchronized boolean writePan(String pan, String issuerId, String flag, String accountType, String serviceProviderId, String plazaId, String expireDate) throws CardReaderException {
            // The issuer block is written only when the account block write succeeded, and it is
            // authenticated with sector1KeyB as a type B key.
            String data = pan + "F010100000000";
            System.out.println("writePan :" + data + "-" + data.length());
            boolean panSuccess=false;
            if (data.length() == 32) {
                System.out.println("writePan :" + data + "-");                  
                panSuccess = this.writeBlock(0, 1, data, keyB,KEY_B);
            } 
            
            if(panSuccess){
                data = issuerId + flag + accountType + serviceProviderId + plazaId + "00" + expireDate + "000000";
                System.out.println("issuer and user information write sector 1 block 0");
                System.out.println("issuerId="+issuerId+",issuer Flag="+flag+",accountType="+accountType+",ServiceProviderId="+serviceProviderId+",plazaId="+plazaId+"expireDate="+expireDate);
                System.out.println("data="+data);
                return this.writeBlock(1, 0, data, sector1KeyB,KEY_B);
            } else {
                return false;
            }
        }    
        private String flipBit(String bit){
            String revers = "";
            for (int i = bit.length()-1; i>-1; i++){
              revers += bit.substring(i,i+1);
              System.out.println("revers="+revers);
            }
            return revers;
        }
        
        /**
         * Left-pads with zeros to the given width and never shortens longer input.
         */
        public String pad(String bits, int length) {
            for(int i=bits.length(); i<length; i++) {
                bits = "0"+bits;
            }
            return bits;
        }
        
        /**
         * Turns the lights off, then closes both streams and the port. It clears the shared fields
         * so that a later connect starts clean, and IO errors are rethrown as CardReaderException.
         */
        public void close() throws CardReaderException{
            try {                                
                
                if (serialPort != null) {
                    rf_light(false, false, false); // off light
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

                    System.out.println("Disconnect succeed....");                    
                }
            } catch (IOException ex) {                
                throw new CardReaderException("CardReader Error :" + ex.getMessage());
            }
        }            
    }
     
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws CardReaderException {
        // Manual run against a fixed port: self-test, then read and print the serial, the account
        // number and all four blocks of sector 0 before closing.
        try{                    
            MainCardReader m = new MainCardReader();   
            // If neither protocol answers, connect returns without an exception. The calls below
            // then do nothing and print empty or null values.
            m.connect("COM3");            
            m.selfTest();
            System.out.println("rSN="+m.readFactorySerial());
            System.out.println("rpan="+m.readPan());
            System.out.println("b0="+m.readBlock(0, 0, m.keyB));            
            System.out.println("b1="+m.readBlock(0, 1, m.keyB));            
            System.out.println("b2="+m.readBlock(0, 2, m.keyB));            
            System.out.println("b3="+m.readBlock(0, 3, m.keyB));            
            m.close();
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
