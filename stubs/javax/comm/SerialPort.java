/*
 * Stand-in for the javax.comm serial library, which no registry serves: the members the applets
 * call, each handed on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Hands each call on to a wrapped gnu.io port; unlike javax.comm's abstract SerialPort, it extends
 * no CommPort.
 */
public class SerialPort {

    public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
    public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
    public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

    private final gnu.io.SerialPort port;

    SerialPort(gnu.io.SerialPort port) {
        this.port = port;
    }

    public void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException {
        port.addEventListener(new gnu.io.SerialPortEventListener() {
            public void serialEvent(gnu.io.SerialPortEvent event) {
                listener.serialEvent(new SerialPortEvent(event));
            }
        });
    }

    public void notifyOnDataAvailable(boolean enable) {
        port.notifyOnDataAvailable(enable);
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws gnu.io.UnsupportedCommOperationException {
        port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void close() {
        port.close();
    }
}
