/*
 * Stand-in for the browser's Java plug-in bridge, which no registry serves: what a call on the
 * page's window throws when it cannot be made.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
