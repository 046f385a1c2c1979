/*
 * Builds a Swing panel with an optional title label, a scrollable LogArea and Open/Save buttons,
 * and loads or saves the area's text through Dialogs and Streams. The constructor registers the
 * panel as listener on each button, tagging each with its index in buttonLabels, and
 * actionPerformed dispatches on that index. currentPath holds the last file read or written and
 * seeds the next dialog. updateTitle shows it in the label and frame title unless frozen.
 */
package base;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * UI component for editing files
 */
public final class FileEditorPanel implements ActionListener {


  public JPanel panel;
  public LogArea textArea;
  private JLabel statusLabel;
  private boolean frozen;
  private JFrame frame;
  private int fileNumber;
  private String currentPath;

  public final PrintStream getPrintStream() {
    // Each call clears the title path and the text, so every returned stream starts a fresh log.
    updateTitle(null);
    textArea.clearText();
    return new FlushingPrintStream(new TextAreaOutputStream(textArea));
  }

    /** @param fileNumber for multiple-file main screens, a distinguishing number, else -1 */
  public FileEditorPanel(int fileNumber, JFrame frame) {
    this.frame = frame;
    this.fileNumber = fileNumber;
    panel = new JPanel(new GridBagLayout());

    textArea = new LogArea(-1);
    JScrollPane scrollPane = new JScrollPane(textArea);

    // A fileNumber of -1 leaves statusLabel null, which updateTitle checks.
    if (fileNumber >= 0) {
      statusLabel = new JLabel("", SwingConstants.CENTER);
      updateTitle(null);
      panel.add(statusLabel, GridBagUtil.gridConstraints(0, 0, 1, 1, 0, 0));
    }
    // The text area takes all extra space with weights of 100, while the label and button row keep
    // their preferred height.
    panel.add(scrollPane, GridBagUtil.gridConstraints(0, 1, 1, 1, 100, 100));


    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    p.add(Box.createHorizontalGlue());

    for (int i = 0; i < buttonLabels.length; i++) {
      String s = buttonLabels[i];
      JButton b = new JButton(s);
      b.addActionListener(this);
      // The action command is the button index, which actionPerformed parses back, so its cases
      // must follow the order of buttonLabels.
      b.setActionCommand("" + i);
      p.add(b);
    }
    panel.add(p, GridBagUtil.gridConstraints(0, 2, 1, 1, 0, 0));
  }


  /**
   * Updates the title of this Window. If the 'frozen' flag is set,
   * does nothing.
   */
  private void updateTitle(String path) {
    if (frozen) return;
    StringBuffer sb = new StringBuffer();
    String s = path == null ? "" : path;

    // The shown number is one-based: fileNumber 0 with path "a.txt" gives the title "1: a.txt".
    if (fileNumber >= 0) sb.append(Integer.toString(1 + fileNumber));
    if (s.length() > 0) {
      if (sb.length() > 0) sb.append(": ");
      sb.append(s);
    }

    if (statusLabel != null) statusLabel.setText(sb.toString());
    if (frame != null) frame.setTitle(sb.toString());
  }

  /** load a file by path to our component */
  public final void loadFile(String path) {
    String contents = null;
    try {
      contents = Dialogs.readText(path);
      // On failure currentPath is kept and the error text with its stack trace is shown in the
      // area instead.
      currentPath = path;
    } catch (IOException e) {
      contents = "Unable to read file from path '" + Tokenizer.escape(path) + "':\n"
              + TextUtil.formatStackTrace(0, 30, e);
    }
    updateTitle(path);
    textArea.setText(contents);
    textArea.setCaretPosition(0);
  }

  /** handle action events */
  public final void actionPerformed(ActionEvent e) {
    try {
      String command = e.getActionCommand();
      switch (Integer.parseInt(command)) {
        case 0: {
          Completer c = Dialogs.getDialogService();
          String path = c.complete("Open file:", currentPath, null);
          // A null path means the dialog was cancelled.
          if (path == null) break;
          String contents = Dialogs.readText(path);
          textArea.setText(contents);
          currentPath = path;
          updateTitle(path);
        }
        break;
        case 1: {
          Completer c = Dialogs.getDialogService();
          String path = c.completeReverse("Save to file:", currentPath, null);
          if (path == null) break;
          try {
            Writer w = Streams.openWriter(path);
            try {
              w.write(textArea.getText());
            } finally {
              w.close();
            }
          } catch (IOException ex) {
            throw new RuntimeException(ex);
          }
          currentPath = path;
          updateTitle(path);
          break;
        }
        default: {
          break;
        }
      }
    } catch (Throwable t) {
      // Read errors, and write errors wrapped above, are printed on Streams.stdout instead of
      // propagating to the event thread.
      Streams.stdout.println(t.toString());
    }
  }

  private static final String[] buttonLabels = {"Open", "Save"};

}
