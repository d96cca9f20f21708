package co.th.solar.pos.driver.reader;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import standin.PageHost;

/** The page host with an applet open in it, noting the calls the applet makes on the page. */
class Page extends PageHost {

    private final Applet applet;
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    Page(Applet applet, String staffId, String url) throws Exception {
        super(applet, parameters(staffId, url));
        this.applet = applet;
        open();
    }

    private static Map<String, String> parameters(String staffId, String url) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("staffId", staffId);
        parameters.put("URL", url);
        return parameters;
    }

    @Override
    public Object call(String methodName, Object[] args) {
        calls.add(methodName + Arrays.toString(args));
        return super.call(methodName, args);
    }

    /** The next call the applet made on the page, e.g. "canWrite[true, 1]". */
    String nextCall() throws InterruptedException {
        String call = calls.poll(20, TimeUnit.SECONDS);
        if (call == null) {
            throw new AssertionError("the applet made no call on the page");
        }
        return call;
    }

    /** The page's call into the applet on a thread of its own, as the plug-in makes it. */
    void callLater(final String line) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    callApplet(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Presses the applet's button with the given text, as a user does. */
    void press(String text) throws Exception {
        press(applet, text);
    }

    static void press(Container in, String text) throws Exception {
        final AbstractButton button = find(in, AbstractButton.class, text);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    boolean enabled(String buttonText) {
        return find(applet, AbstractButton.class, buttonText).isEnabled();
    }

    /** Waits for the message box the applet opens, closes it and gives its message. */
    String closeMessage() throws Exception {
        JDialog box = dialog(null);
        String message = String.valueOf(find(box, JOptionPane.class, null).getMessage());
        press(box, "OK");
        return message;
    }

    /** Waits for the dialog with the given title, or for any message box. */
    static JDialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            JDialog dialog = showingDialog(title);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + (title == null ? "with a message" : title));
    }

    static boolean showing(String title) {
        return showingDialog(title) != null;
    }

    /** The dialog showing now with the given title, or any message box; null if none. */
    private static JDialog showingDialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()
                    && (title == null ? find(window, JOptionPane.class, null) != null
                    : title.equals(((JDialog) window).getTitle()))) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /** The first component of the type under the container, with the given text if one is given. */
    static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A field of the applet that the page cannot see but a user can, such as a text box. */
    Object field(String name) throws Exception {
        Field field = applet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(applet);
    }
}
