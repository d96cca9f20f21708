/*
 * Stand-in for the javax.comm serial library, which no registry serves: the members the applets
 * call, each handed on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.util.Enumeration;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

    private final gnu.io.CommPortIdentifier port;

    private CommPortIdentifier(gnu.io.CommPortIdentifier port) {
        this.port = port;
    }

    public static Enumeration getPortIdentifiers() {
        final Enumeration ports = gnu.io.CommPortIdentifier.getPortIdentifiers();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return ports.hasMoreElements();
            }

            public Object nextElement() {
                return new CommPortIdentifier((gnu.io.CommPortIdentifier) ports.nextElement());
            }
        };
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws gnu.io.NoSuchPortException {
        return new CommPortIdentifier(gnu.io.CommPortIdentifier.getPortIdentifier(name));
    }

    public int getPortType() {
        return port.getPortType();
    }

    public String getName() {
        return port.getName();
    }

    /** Opens the port; the applets cast the result to SerialPort, which is what it is. */
    public SerialPort open(String owner, int timeout) throws gnu.io.PortInUseException {
        return new SerialPort(port.open(owner, timeout));
    }
}
