package gardarex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper, run in a child JVM: prints the title of each dialog shown and
 * answers it with the button named by the first argument, or "OK", or closes it
 * when it has neither; closes the progress window once the file named by the
 * second argument holds data ("-" for never); then starts the updater with the
 * other three arguments.
 */
public class DialogHelper {

  /**
   * Printed on every tick while the dialog stays up; the test only reads the last title.
   */
  public static void main(String[] args) {
    File watch = new File(args[1]);
    Timer timer = new Timer(100, e -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          System.out.println("Dialog: " + ((JDialog) w).getTitle());
          // answers after the dialog's own "shown" event, which is posted under the tree
          // lock and clears a JOptionPane's value
          synchronized (w.getTreeLock()) {
            SwingUtilities.invokeLater(() -> {
              if (!click(w, args[0]))
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            });
          }
        } else if (w instanceof JFrame && w.isShowing() && watch.length() > 0) {
          w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
      }
    });
    timer.setCoalesce(false); // keeps ticking while a dialog that a tick opened is shown
    timer.start();
    // Passes the three arguments after the answer and the watch file; args must hold at least
    // five.
    Main.main(Arrays.copyOfRange(args, 2, 5));
  }

  static boolean click(Container c, String answer) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton) {
        String text = ((AbstractButton) child).getText();
        // An "OK" button is pressed whatever the answer, so notice dialogs are dismissed too; the
        // first match in depth-first order wins.
        if (text.equals(answer) || text.equals("OK")) {
          ((AbstractButton) child).doClick();
          return true;
        }
      } else if (child instanceof Container && click((Container) child, answer)) {
        return true;
      }
    }
    return false;
  }

}
