/*
 * Starts the applet with the frame or launch parameter and checks that the console view ends up in
 * a separate visible window, not in the applet area. Both tests use ConsoleTest.start and
 * ConsoleTest.type, so the console still runs commands from the frame.
 */
package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.LogArea;
import base.Shell;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The console in a frame of its own, opened at start or by a button */
public class FrameModesTest {

  @Test
  public void frameModeOpensTheFrameAtStart() {
    Mcheck applet = ConsoleTest.start(new String[] {
        "console", "1", "frame", "1", "w1", "sample.txt", "w2", "_"});
    Window frame = SwingUtilities.getWindowAncestor(Shell.getInstance().view);
    assertTrue(frame.isVisible());
    // In frame mode the applet area holds nothing.
    assertEquals(0, applet.getContentPane().getComponentCount());
    LogArea[] panes = ConsoleTest.panes();
    assertTrue(panes[0].getText().startsWith(">1 p -> 2;"));
    assertEquals("", panes[1].getText());
    assertEquals("sample.txt\n",
        ConsoleTest.type(Shell.getInstance().getConsoleArea(), "ls"));
  }

  @Test
  public void launchButtonOpensTheFrameAndClosingEnablesIt() {
    Mcheck applet = ConsoleTest.start(new String[] {
        "console", "1", "launch", "Start mcheck", "w1", "sample.txt"});
    JPanel buttonPanel = (JPanel) applet.getContentPane().getComponent(0);
    JButton button = (JButton) buttonPanel.getComponent(0);
    assertEquals("Start mcheck", button.getText());

    button.doClick();
    // The click opens the frame and disables the button.
    assertFalse(button.isEnabled());
    Window frame = SwingUtilities.getWindowAncestor(Shell.getInstance().view);
    assertTrue(frame.isVisible());
    assertEquals("sample.txt\n",
        ConsoleTest.type(Shell.getInstance().getConsoleArea(), "ls"));

    // Closing the frame hides it and enables the button again.
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    assertFalse(frame.isVisible());
    assertTrue(button.isEnabled());
  }
}
