/*
 * Stand-in for the card management web page that embeds an applet, and for the browser's plug-in
 * bridge: it gives the applet its parameters, starts it in a window (destroy() when the window
 * closes), is the window that JSObject.getWindow(applet) returns and prints each call the applet
 * makes on it, and makes the page's calls into the applet from lines typed on standard input, for
 * example: getResult {"staffId":"1001"}
 * The end of standard input closes the page.
 *
 * Usage: java standin.PageHost <applet class> staffId=<id> URL=<host server address>
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class PageHost extends JSObject implements AppletStub {

    private final Applet applet;
    private final Map<String, String> parameters;
    private JFrame frame;

    public PageHost(Applet applet, Map<String, String> parameters) {
        super(applet);
        this.applet = applet;
        this.parameters = parameters;
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Map<String, String> parameters = new HashMap<String, String>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        PageHost page = new PageHost(applet, parameters);
        page.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                try {
                    page.callApplet(line);
                } catch (Exception e) {
                    System.out.println("page: " + e);
                }
            }
        }
        page.close();
        System.exit(0);
    }

    /** Puts the applet in a window, then init() and start(), as the browser does when the page loads. */
    public void open() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new JFrame(applet.getClass().getSimpleName());
                frame.add(applet);
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        close();
                        System.exit(0);
                    }
                });
            }
        });
        applet.init();
        applet.start();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /** Leaves the page: stop() and destroy(), then the window goes. */
    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    /** A page's call into the applet: the method's name, then its string arguments, space apart. */
    public Object callApplet(String line) throws Exception {
        List<String> words = words(line);
        String name = words.remove(0);
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Object answer = method.invoke(applet, words.toArray());
                if (method.getReturnType() != void.class) {
                    System.out.println("page: " + name + " answered " + answer);
                }
                return answer;
            }
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    /** Words split at spaces outside braces and quotes, so a JSON argument may hold spaces. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            }
            if (c == ' ' && depth == 0 && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    /** The applet's call on the page's script. */
    @Override
    public Object call(String methodName, Object[] args) {
        System.out.println("page: " + methodName + Arrays.toString(args));
        return null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
