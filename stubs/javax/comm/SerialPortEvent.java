/*
 * Stand-in for the javax.comm serial library, which no registry serves: the members the applets
 * call, each handed on to gnu.io (nrjavaserial).
 */
package javax.comm;

public class SerialPortEvent {

    public static final int DATA_AVAILABLE = gnu.io.SerialPortEvent.DATA_AVAILABLE;
    public static final int OUTPUT_BUFFER_EMPTY = gnu.io.SerialPortEvent.OUTPUT_BUFFER_EMPTY;
    public static final int CTS = gnu.io.SerialPortEvent.CTS;
    public static final int DSR = gnu.io.SerialPortEvent.DSR;
    public static final int RI = gnu.io.SerialPortEvent.RI;
    public static final int CD = gnu.io.SerialPortEvent.CD;
    public static final int OE = gnu.io.SerialPortEvent.OE;
    public static final int PE = gnu.io.SerialPortEvent.PE;
    public static final int FE = gnu.io.SerialPortEvent.FE;
    public static final int BI = gnu.io.SerialPortEvent.BI;

    private final gnu.io.SerialPortEvent event;

    SerialPortEvent(gnu.io.SerialPortEvent event) {
        this.event = event;
    }

    public int getEventType() {
        return event.getEventType();
    }
}
