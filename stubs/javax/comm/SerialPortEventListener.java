/*
 * Stand-in for the javax.comm serial library, which no registry serves: the listener the applets
 * implement, fed from gnu.io (nrjavaserial) by SerialPort.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent event);
}
