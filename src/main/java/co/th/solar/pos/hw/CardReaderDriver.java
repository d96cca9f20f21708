package co.th.solar.pos.hw;

import java.util.Date;

/**
 * Contract for a smart card reader. All constants are plain ints, so the compiler accepts any int
 * where one is expected; only the values listed here are documented.
 */
public interface CardReaderDriver {

    // CardReader availability
    public static final int STATUS_READY = 1;
    public static final int STATUS_FAIL = 2;
    /**
     * getStatus reports BUSY when a card is present on the reader, so a placed card counts as
     * busy, not ready.
     */
    public static final int STATUS_BUSY = 3;
    
    // LED color
    public static final int LED_OFF = 0;
    /**
     * Colors run 1 to 3 and LED_OFF is 0; ledOn accepts LED_OFF as well, so switching the light
     * off goes through the same call.
     */
    public static final int LED_RED = 1;
    public static final int LED_GREEN = 2;
    public static final int LED_YELLOW = 3;
    
    // Beep length
    public static final int BEEP_SHORT = 1;
    /**
     * Passed to beep as its duration argument; BEEP_SHORT and BEEP_LONG are the only values
     * documented there.
     */
    public static final int BEEP_LONG = 5;
    
    // Card Type
    public static final int TYPE_STAFF = 0;
    /**
     * TYPE_STAFF pairs with readStaffID and TYPE_TRANSIT with readSmartCardID, which reads the
     * transit card ID.
     */
    public static final int TYPE_TRANSIT = 1;
    
    // Card Status
    public static final int CSTATUS_USED = 0;
    /**
     * CSTATUS_USED is 0, so a Java int field that is never assigned reads as used, not OK.
     */
    public static final int CSTATUS_OK = 1;
    
    // Reader Mode
    public static final int REDER_MODE_UNK = 0;
    /**
     * REDER_MODE_UNK is 0, so an unset int field reads as unknown mode, never as REDER_MODE_1.
     */
    public static final int REDER_MODE_1 = 1;
    public static final int REDER_MODE_2 = 2;

    /**
     * Connect to the smart card reader.
     *
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    void connect() throws CardReaderException;
    
    /**
     * Connect to the smart card reader on specific port.
     * @param port
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    void connect(String port) throws CardReaderException;

    /**
     * Disconnect from the smart card reader.
     *
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    void close() throws CardReaderException;

    /**
     * Check if the card reader is currently busy.
     *
     * @return True if busy.
     */
    boolean isBusy();

    /**
     * Request status of the card reader.
     *
     * @return Return STATUS_FAIL if the card reader is not available. Return
     * STATUS_BUSY if a card is present on the reader. Return STATUS_READY if
     * none of the above.
     */
    int getStatus();

    /**
     * Show an indicator light on the card reader.
     *
     * @param color LED_OFF, LED_RED, LED_GREEN, LED_YELLOW
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    void ledOn(int color) throws CardReaderException;

    /**
     * Activate the beep sound on the card reader.
     *
     * @param duration BEEP_SHORT, BEEP_LONG
     * @param beepOnLCD Specify whether to show beep sign on the reader's LCD
     * (if applicable).
     * @param isBlocking Specify whether the function will return immediately or
     * until the beep is completed.
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    void beep(int duration, boolean beepOnLCD, boolean isBlocking) throws CardReaderException;

    /**
     * Read and return the user's staff card ID.
     *
     * @return
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    String readStaffID() throws CardReaderException;
    
    /**
     * Read and return the transit card ID.
     * @return
     * @throws CardReaderException 
     */
    String readSmartCardID() throws CardReaderException;

    /**
     * Read factory serial number of the currently installed card.
     *
     * @return
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    String readFactorySerial() throws CardReaderException;

    /**
     * Read the currently installed OBU PAN
     *
     * @return OBU PAN or NULL if there is no pan.
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    String readPan() throws CardReaderException;

    /**
     * Write/Update the PAN on the currently installed OBU card.
     *
     * @param pan PAN for the OBU.
     * @return True on success, false on failure.
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    boolean writePan(String pan) throws CardReaderException;

    /**
     * Write/Update the PAN on the currently installed OBU card.
     *
     * @param pan PAN for the OBU.
     * @param name
     * @param code
     * @param expiry
     * @return True on success, false on failure.
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    boolean writePan(String pan, String name, String code, Date expiry) throws CardReaderException;
    
    /**
     * Write/Update the PAN and track on the currently installed OBU card.
     *
     * @param pan PAN for the OBU.
     * @param name 
     * @param expiry 
     * @param serviceCode 
     * @param track1 
     * @param track2 
     * @param track3 
     * @return True on success, false on failure.
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    boolean writePan(String pan, String name, String expiry, String serviceCode, String track1, String track2, String track3) throws CardReaderException;

    /**
     * Read the data block on the currently installed OBU card.
     *
     * @param sector
     * @param block
     * @param key
     * @return
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    String readBlock(int sector, int block, String key) throws CardReaderException;

    /**
     * Write the data block on the currently installed OBU card.
     *
     * @param sector
     * @param block
     * @param key
     * @param data
     * @return
     * @throws co.th.solar.pos.hw.CardReaderException
     */
    boolean writeBlock(int sector, int block, String key, String data) throws CardReaderException;

    /**
     * Returns nothing, so a failed self test can only be reported through CardReaderException.
     */
    void selfTest() throws CardReaderException;
    
}
