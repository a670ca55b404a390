/*
 * showStackError decides by hasGui. A headless JVM gets the message and trace on stderr. With a
 * GUI, the trace is rendered into a string and shown below the message in a read-only scrolling
 * dialog on the Swing event thread.
 */
package util.exception;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Reports an unexpected error with its stack trace: in a dialog when there is a GUI, else on stderr. */
public final class StackError {

    private StackError() {
    }

    /** False in a headless JVM. */
    public static boolean hasGui() {
        return !GraphicsEnvironment.isHeadless();
    }

    public static void showStackError(String msg, Throwable t) {
        if (!hasGui()) {
            System.err.println(msg);
            if (t != null) {
                t.printStackTrace();
            }
            return;
        }
        StringWriter trace = new StringWriter();
        // A null throwable leaves the trace empty, so only the message is shown.
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        Runnable show = () -> {
            JTextArea text = new JTextArea(msg + "\n\n" + trace, 20, 80);
            text.setEditable(false);
            JOptionPane.showMessageDialog(null, new JScrollPane(text), "Error", JOptionPane.ERROR_MESSAGE);
        };
        // Off the event thread the dialog is queued, so the call returns before it appears.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
