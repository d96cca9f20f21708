/*
 * Stand-in for the browser's Java plug-in bridge, which no registry serves: the window of the page
 * that hosts an applet. The page host (standin.PageHost) is that window here.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {

    private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<Applet, JSObject>();

    /** A page's window, hosting the given applet. */
    protected JSObject(Applet applet) {
        synchronized (WINDOWS) {
            WINDOWS.put(applet, this);
        }
    }

    /** Calls a function of the page's script with the given arguments. */
    public abstract Object call(String methodName, Object[] args) throws JSException;

    /** The window of the page that hosts the applet; a JSException when no page hosts it. */
    public static JSObject getWindow(Applet applet) throws JSException {
        synchronized (WINDOWS) {
            JSObject window = WINDOWS.get(applet);
            if (window == null) {
                throw new JSException("no page hosts this applet");
            }
            return window;
        }
    }
}
