/*
 * Drives the applet through its console the way a user does: start wraps a fresh Mcheck in a stub
 * host and a shown window, and tests then type lines as synthesized key events and poll the
 * console text until a prompt comes back. type depends on focus and waitFor: it notes the text
 * length at a ready prompt, presses the keys and Enter, waits for a new line and a new prompt, and
 * returns what was printed between them. panes and button search the component tree under the
 * Shell instance's view. startApplet runs before each test, so every test gets its own applet
 * started with console set to 1 and w1 set to sample.txt.
 */
package mcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.ConsolePanel;
import base.Dialogs;
import base.FileEditorPanel;
import base.LogArea;
import base.PathFilter;
import base.Shell;
import base.Streams;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The console and its panes, in the applet's own area (the default mode) */
public class ConsoleTest {

  /**
   * Set anew by startApplet before each test.
   */
  Mcheck applet;
  /**
   * The Shell instance's console area, fetched after the applet has started.
   */
  LogArea console;

  /**
   * Starts the applet as its host does, shown in a window, with params given
   * as name, value, ...
   */
  static Mcheck start(String[] params) {
    // params alternates names and values, so an odd-length array throws at params[i + 1].
    final HashMap values = new HashMap();
    for (int i = 0; i < params.length; i += 2)
      values.put(params[i], params[i + 1]);
    Mcheck applet = new Mcheck();
    // The stub answers getParameter from the map, giving null for any name not passed; the other
    // members return fixed values.
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return (String) values.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    // The applet is placed in a shown frame before init and start run, and validate afterwards
    // lays out whatever those calls added.
    JFrame host = new JFrame("host");
    host.add(applet);
    host.setSize(800, 600);
    host.setVisible(true);
    applet.init();
    applet.start();
    host.validate();
    return applet;
  }

  /** Waits up to 20 seconds for the console to hold a text that passes */
  interface Wanted { boolean passes(String text); }

  static String waitFor(LogArea console, Wanted wanted) {
    // Polls every 20 ms; once 20 seconds pass, assertTrue fails with the console text in its
    // message.
    long end = System.currentTimeMillis() + 20000;
    String text;
    // The text is read again on each pass, and the last read, the one that passed, is returned.
    while (!wanted.passes(text = console.getText())) {
      assertTrue("console holds:\n" + text, System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { }
    }
    return text;
  }

  static boolean ready(LogArea console, String text) {
    // A prompt is ready when the console accepts input and its text ends with the > prompt.
    return console.isEditable() && text.endsWith(">");
  }

  static void press(LogArea console, int code, char c) {
    // Sends a KEY_PRESSED event with no modifiers straight to the console, carrying both a key
    // code and a character.
    console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, code, c));
  }

  /** Keys reach the console only while it has the focus, as a user's do */
  static String focus(final LogArea console) {
    // Asks for focus again on each poll until the console owns it and shows a ready prompt, then
    // returns the text at that moment.
    return waitFor(console, t -> {
      if (!console.isFocusOwner())
        console.requestFocus();
      return console.isFocusOwner() && ready(console, t);
    });
  }

  /** Types keys and Enter at the prompt, returns what the line printed */
  static String type(final LogArea console, int[] codes, final String line) {
    // Length of the text at the ready prompt; the output of the typed line is looked for after
    // this point.
    final int start = focus(console).length();
    for (int i = 0; i < codes.length; i++)
      press(console, codes[i], KeyEvent.CHAR_UNDEFINED);
    for (int i = 0; i < line.length(); i++)
      press(console, KeyEvent.VK_UNDEFINED, line.charAt(i));
    press(console, KeyEvent.VK_ENTER, '\n');
    // The wait needs more than the echoed newline, a ready prompt again, and a newline after
    // start; for ls the text goes from "...>" to "...>ls\nsample.txt\n>".
    String text = waitFor(console, t -> t.length() > start + 1 && ready(console, t)
        && t.indexOf('\n', start) >= 0);
    // In that example, the substring starts after the newline that ends "ls" and drops the final
    // >, giving "sample.txt\n".
    return text.substring(text.indexOf('\n', start) + 1, text.length() - 1);
  }

  static String type(LogArea console, String line) {
    return type(console, new int[0], line);
  }

  /** The text areas of the panes, in order */
  static LogArea[] panes() {
    // Two slots: the first pane editor found depth-first fills slot 0, and any later one goes to
    // slot 1.
    LogArea[] found = new LogArea[2];
    collect(Shell.getInstance().view, found);
    return found;
  }

  static void collect(Component c, LogArea[] found) {
    // The console area is a LogArea too, so it is excluded to leave only the pane editors.
    if (c instanceof LogArea && c != Shell.getInstance().getConsoleArea())
      found[found[0] == null ? 0 : 1] = (LogArea) c;
    if (c instanceof Container)
      for (int i = 0; i < ((Container) c).getComponentCount(); i++)
        collect(((Container) c).getComponent(i), found);
  }

  static JButton button(Component c, String text) {
    // Depth-first search for the first JButton whose text equals the given one exactly; null when
    // none matches.
    if (c instanceof JButton && ((JButton) c).getText().equals(text))
      return (JButton) c;
    if (c instanceof Container)
      for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
        JButton b = button(((Container) c).getComponent(i), text);
        if (b != null)
          return b;
      }
    return null;
  }

  /** Clicks a pane's Save, then its dialog's close control */
  static void closeSaveDialog(JButton paneSave) throws Exception {
    // The click is queued with invokeLater so this thread goes on and can poll for the dialog the
    // click opens.
    SwingUtilities.invokeLater(paneSave::doClick);
    long end = System.currentTimeMillis() + 20000;
    JDialog dialog = null;
    while (dialog == null) {
      assertTrue("no dialog", System.currentTimeMillis() < end);
      Thread.sleep(20);
      // Of all windows, the last showing JDialog in this scan is the one taken.
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++)
        if (windows[i] instanceof JDialog && windows[i].isShowing())
          dialog = (JDialog) windows[i];
    }
    final JDialog shown = dialog;
    // A WINDOW_CLOSING event is sent on the event thread, as a click on the close control would
    // send it.
    SwingUtilities.invokeAndWait(() ->
        shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
    // An empty task run with invokeAndWait returns only after the events queued before it, so the
    // close has been handled before the test reads the file.
    SwingUtilities.invokeAndWait(() -> { });
  }

  static String resource(String name) throws IOException {
    InputStream in = Mcheck.class.getResourceAsStream(name);
    // Decodes the bytes with the platform's default charset.
    String text = new String(in.readAllBytes());
    in.close();
    return text;
  }

  @Before
  public void startApplet() {
    applet = start(new String[] {"console", "1", "w1", "sample.txt"});
    console = Shell.getInstance().getConsoleArea();
  }

  @Test
  public void startsInTheAppletAreaUnderItsName() throws IOException {
    JPanel all = (JPanel) applet.getContentPane().getComponent(0);
    assertEquals("Mcheck", ((JLabel) all.getComponent(0)).getText());
    assertSame(Shell.getInstance().view, all.getComponent(1));
    // The first pane starts with the contents of the sample.txt resource, as set by the w1
    // parameter.
    assertEquals(resource("sample.txt"), panes()[0].getText());
  }

  @Test
  public void commandsPrintToTheConsole() {
    assertEquals("sample.txt\n", type(console, "ls"));
    assertEquals("Unexpected argument: x\nls : list files\n", type(console, "ls x"));
    assertEquals("No such command or program: foo\nCommands: clear ls mcheck\n",
        type(console, "foo"));
    assertEquals("Commands: clear ls mcheck\n", type(console, ""));
    // clear is typed by hand because it leaves the text as just ">", which is too short for type's
    // wait to ever pass.
    for (int i = 0; i < "clear".length(); i++)
      press(console, KeyEvent.VK_UNDEFINED, "clear".charAt(i));
    press(console, KeyEvent.VK_ENTER, '\n');
    waitFor(console, t -> t.equals(">") && console.isEditable());
  }

  @Test
  public void programRunsByName() {
    String out = type(console, "mcheck sample.txt");
    assertTrue(out, out.startsWith("CTL : AG (p -> EF q)\nStates: 1 2 3\n"));
    assertTrue(out, out.endsWith("LTL : G (q -> F p)\nHolds\n"));
  }

  @Test
  public void savedPaneIsListedAndChecked() throws IOException {
    LogArea pane = panes()[0];
    // The pane is set so that the file written next holds this text.
    pane.setText(">1 p -> 1;\nEX p;\n");
    // what a pane's Save writes, once its dialog has the name
    Writer w = Streams.openWriter("mine.txt");
    w.write(pane.getText());
    w.close();
    assertEquals("mine.txt\nsample.txt\n", type(console, "ls"));
    // With pane one emptied, the result has to come from mine.txt; EX p holds only in state 1,
    // whose successor 1 has p.
    pane.setText("");
    assertEquals("CTL : EX p\nStates: 1\n", type(console, "mcheck mine.txt"));
  }

  @Test
  public void paneOneIsTheDefaultInput() {
    // With no file named, mcheck reads pane one; from the initial state 1 every path reaches state
    // 2, which has q, so F q holds.
    panes()[0].setText(">1 -> 2;\n2 q -> 2;\nF q;\n");
    assertEquals("LTL : F q\nHolds\n", type(console, "mcheck"));
  }

  @Test
  public void arrowsRecallEarlierLines() {
    type(console, "ls");
    type(console, "foo");
    int up = KeyEvent.VK_UP;
    // Two Ups from the prompt step back past foo to ls, which runs again.
    assertEquals("sample.txt\n", type(console, new int[] {up, up}, ""));
    assertEquals("sample.txt\n", type(console, new int[] {KeyEvent.VK_DOWN}, ""));
  }

  @Test
  public void consoleTakesKeysAgainWhenFocusReturns() throws Exception {
    // The ConsolePanel is found among the console's focus listeners so that focus changes can be
    // sent to it directly.
    FocusListener[] listeners = console.getFocusListeners();
    ConsolePanel panel = null;
    for (int i = 0; i < listeners.length; i++)
      if (listeners[i] instanceof ConsolePanel)
        panel = (ConsolePanel) listeners[i];
    focus(console);
    panel.focusLost(null);
    // While focus is lost, the key is still echoed as ">l".
    press(console, KeyEvent.VK_UNDEFINED, 'l');
    waitFor(console, t -> t.startsWith(">l"));
    Thread.sleep(200); // the paused pump stops after that key
    panel.focusGained(null);
    press(console, KeyEvent.VK_UNDEFINED, 's');
    press(console, KeyEvent.VK_ENTER, '\n');
    // After focus returns, the rest of the line completes ls and its listing is printed.
    waitFor(console, t -> t.endsWith("ls\nsample.txt\n>"));
  }

  @Test
  public void closedSaveDialogSavesNothing() throws Exception {
    Writer w = Streams.openWriter("mine.txt");
    w.write("EX p;\n");
    w.close();
    JButton save = button(Shell.getInstance().view, "Save");
    ((FileEditorPanel) save.getActionListeners()[0]).loadFile("mine.txt");
    // The pane now differs from the file, yet closing the dialog must leave the file holding EX p.
    panes()[0].setText("EF p;\n");
    closeSaveDialog(save); // the dialog proposed mine.txt
    assertEquals("EX p;\n", Dialogs.readText("mine.txt"));
  }

  @Test
  public void fileFilterShowsFolders() throws IOException {
    // A temporary folder with a sub folder, accepted both through the parent and name form and
    // through the File form.
    File dir = Files.createTempDirectory("mcheck").toFile();
    File sub = new File(dir, "sub");
    sub.mkdir();
    PathFilter filter = new PathFilter();
    assertTrue(filter.accept(dir, "sub"));
    assertTrue(filter.accept(sub));
    sub.delete();
    dir.delete();
  }
}
