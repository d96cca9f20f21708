package co.th.solar.pos.driver.reader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * "Please wait" dialog shown while a staff card is read and written. It shows without blocking its
 * creator; Cancel or closing it marks it done, and setDone(true) closes it.
 */
public class PleaseWaitWriteStaffCardDialog extends JDialog {

    private volatile boolean done;

    /**
     * @param parent the applet the dialog belongs to
     * @param modal whether it blocks the rest of the page while it is up
     * @param task the work being waited for, run by the caller on its own thread
     * @param message what the user is asked to do
     */
    public PleaseWaitWriteStaffCardDialog(Component parent, boolean modal, Runnable task, String message) {
        super(SwingUtilities.getWindowAncestor(parent), "Please wait");
        setModal(modal);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setDone(true);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                setDone(true);
            }
        });
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(cancel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!done) {
                    setVisible(true);
                }
            }
        });
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
        if (done) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dispose();
                }
            });
        }
    }
}
