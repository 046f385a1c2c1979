/*
 * Runs a text console inside a Swing component: program output written to output is appended to
 * the input area, and readLine blocks its caller until the user types a line and presses Enter.
 * Key presses are queued by the event handler and processed one at a time on a separate daemon
 * Pump thread. That thread edits the current line, browses history and hands the finished line to
 * the waiting reader through a Command. Entries nest: a new readLine saves the current command and
 * history on the pending stack, and finishing it restores them. The pump runs while the area has
 * focus and stops on focus loss until focus returns.
 */
package base;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
Defines the visual appearance and behavior of the IO console.
*/
public final class ConsolePanel implements FocusListener {

  /** Print stream attached to the console. */
  public PrintStream output;
  /** The GUI panel. */
  public JComponent panel;
  /** The area for entering input lines. */
  public InputArea area = new InputArea(this);
  /**
   * Prompt of the current command; printed before editing starts and echoed again when output has
   * interrupted a half-typed line.
   */
  private String prompt;
  /**
   * History of the current command; InputArea searches it on Up/Down and adds each non-empty line
   * to it on Enter.
   */
  private TextPosition history;
  /**
   * History shared by every readLine call that passes none, created on the first such call.
   */
  private TextPosition fallback;
  /**
   * Stack of saved command and history pairs; setEntry pushes the command and then its history, so
   * popEntry pops the history first.
   */
  private DynamicArray pending = new DynamicArray();
  private Command currentEntry;
  /**
   * Monitor guarding currentEntry, history and pending; the pump waits on it until a command is
   * current.
   */
  private Object lock = new Object();
  private Pump pump;

  private void focusArea() {
    area.requestFocus();
  }

  private void printPrompt() {
    synchronized (this) {
      output.print(prompt);
      output.flush();
    }
  }

  /**
   * Runs on the pump thread once per line, before any key is handled: prints the prompt only if a
   * command is active, then flushes so the text reaches the area, and focuses and scrolls it.
   */
  private void flushInput() {
    if (isAccepting())
      printPrompt();
    output.flush();
    focusArea();
    area.scrollToEnd();
  }

  /**
   * Makes entry the current command and saves any previous one on pending so it resumes
   * afterwards. With a null entry no prompt or history changes and the area becomes read-only. The
   * notify wakes a pump blocked waiting for a command.
   */
  private void setEntry(Command entry) {
    synchronized (lock) {
      if (currentEntry != null) {
        pending.push(currentEntry);
        pending.push(history);
      }
      if (entry != null) {
        currentEntry = entry;
        history = entry.history();//optional param
        // A command without its own history gets a fresh empty one, so handleKey never reads a
        // null history.
        if (history == null)
          history = new TextPosition();
        prompt = entry.prompt();
      }
      area.setEditable(entry != null);
      lock.notify();
    }
  }

  /**
   * Called once readLine has its line: drops the finished command and restores the most recently
   * saved one, or, when none is left, makes the area read-only so further keys are ignored.
   */
  private void popEntry() {
    synchronized (lock) {
      currentEntry = null;
      history = null;
      if (!pending.isEmpty()) {
        history = (TextPosition)pending.pop();
        currentEntry = (Command)pending.pop();
      }
      if (currentEntry == null)
        area.setEditable(false);
      else
        prompt = currentEntry.prompt();
      lock.notify();
    }
  }

  /*
    Creates an IO console.

    @param label
      caption shown above the input area, or null
    @param first
      the first command to accept input for, or null
  */

  public ConsolePanel(String label, Command first) {
    // Gaining and losing focus start and pause the pump thread.
    area.addFocusListener(this);
    // Output reaches the area through a stream that buffers until a newline or a flush; closing it
    // only flushes.
    output = new FlushingPrintStream(new TextAreaOutputStream(area));
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    if (label != null)
      p.add(new JLabel(label, JLabel.CENTER), BorderLayout.NORTH);
    p.add(new JScrollPane(area), BorderLayout.CENTER);
    panel = p;

    setEntry(first);
    // Redirects Streams.stdout, so Streams writers opened with a null path and no opener print
    // into this console.
    Streams.setStdout(output);

    startPump();
  }

  /**
   * Creates the pump on first use and starts its thread if it is not running; called by the
   * constructor and on every focus gain.
   */
  private void startPump() {
    if (pump == null)
      // the Pump constructor also sets ConsolePanel.this.pump
      pump = new Pump();
    pump.resume();
  }


  /**
   * Keeps the line being edited in line, with cursor as the position within it. Cursor and caret
   * are moved together, so the caret stays cursor chars into the typed text at the end of the
   * document.
   */
  private static final class InputArea extends LogArea implements KeyListener {
    private StringBuffer line = new StringBuffer();
    private int cursor;
    private ConsolePanel owner;
    /**
     * Carries key events from the event thread (keyPressed) to the pump thread (run); guarded by
     * its own monitor.
     */
    RingQueue keys = new RingQueue();
    /**
     * Text length and caret after the last handled key; a difference at the next key means output
     * was appended or the caret moved in between.
     */
    private int savedEnd;
    private int savedCaret;

    public InputArea(ConsolePanel owner) {
      super(50000);
      this.owner = owner;
      installKeyListener();
    }

    private void installKeyListener() {
      addKeyListener(this);
    }

    /**
     * Consumes the event so the component does not act on it, and queues it even when no command
     * is active; handleKey then drops it.
     */
    public final void keyPressed(KeyEvent evt) {
      evt.consume();
      //enqueue it even if not enabled, since area's not editable;
      //but proc that takes off queue will ignore key if disabled
      synchronized (keys) {
        keys.enqueue(evt);
        keys.notify();
      }
    }
    /**
     * Applies one key to the current line on the pump thread. Returns the line on Enter and null
     * otherwise; an empty Enter returns "", not null, so the reader still gets a line.
     */
    final String handleKey(KeyEvent keyEvent) {
      if (!owner.isAccepting()) {
        return null;
      }

      TextPosition tp = owner.history;
      // retrieve the code of the key pressed
      int code = keyEvent.getKeyCode();
      int caretPos = getCaretPosition();
      int end = textLength();
      // If output arrived or the caret moved since the last key, the cursor goes to the end of the
      // line, and if the document no longer ends with the typed text, a newline, the prompt, "> "
      // and the text are appended again. Example: after typing "ab", a program print of "x\n"
      // leaves the area ending in "x\n", so "ab" is echoed anew and typing continues after it.
      if (end != savedEnd || savedCaret != caretPos) {
        cursor = line.length();
        if (cursor > 0) {
          Document doc = getDocument();
          try {
            if ( end < cursor ||
               ! line.toString().equals(doc.getText(end - cursor,cursor)) ) {
              // insert prompt text
              append("\n" + owner.prompt);
              append("> ");
              append(line.toString());
            }
          } catch (BadLocationException ex) { UncheckedException.wrap(ex); }
        }
        caretPos = end = textLength();
        setCaretPosition(caretPos);
      }
      // An empty line resets the history search: the prefix becomes "" and offset 0, so the next
      // Up starts at index n-1 and matches any entry.
      if (line.length() == 0) {
        tp.offset = 0;
        tp.text = "";
      }
      // reset marks edits that change the typed text; afterwards that text becomes the new search
      // prefix and offset returns to 0.
      boolean reset = false;
      String result = null;

      char keyChar = keyEvent.getKeyChar();
      switch (code) {
      case KeyEvent.VK_DELETE: //127: //Delete key
        if (cursor < line.length()) {
          line.delete(cursor, cursor + 1);
          reset = true;
          replaceRange("",caretPos,caretPos+1);
        }
        break;
      case KeyEvent.VK_BACK_SPACE: // backspace key
        if (cursor > 0) {
          reset = true;
          // Decrementing first removes the char before the old cursor.
          line.delete(--cursor, cursor + 1);
          replaceRange("",caretPos-1,caretPos);
          setCaretPosition(caretPos-1);
        }
        break;
      case KeyEvent.VK_RIGHT: // right arrow
        if (cursor < line.length()) {
          ++cursor;
          setCaretPosition(caretPos+1);
        }
        break;
      case KeyEvent.VK_LEFT: // left arrow
        if (cursor > 0) {
          --cursor;
          setCaretPosition(caretPos-1);
        }
        break;
      case KeyEvent.VK_UP: // up arrow
      case KeyEvent.VK_DOWN: // down arrow
        int i, n = tp.lineCount();
        if (n == 0)
          break;
        // search the history for a line starting with the typed prefix
        for (i = n; --i >= 0; ) {
          int j = TextUtil.mod(n-1-tp.offset,n);
          String ss = owner.history.getLine(j);
          tp.advance(code == KeyEvent.VK_UP ? 1 : -1);
          if (ss.length() < tp.text.length())
            continue;
          String prefix = ss.substring(0, tp.text.length());

          if (prefix.equalsIgnoreCase(tp.text)) {
            int len = line.length();
            line.setLength(0);
            line.append(ss);
            // The old text fills the last len chars of the document and is replaced by the
            // recalled entry.
            replaceRange(ss,end-len,end);
            end = textLength();
            setCaretPosition(end);
            cursor = line.length();
            break;
          }
        }
        break;
      case KeyEvent.VK_HOME:
        setCaretPosition(end-cursor);
        cursor = 0;
        break;
      case KeyEvent.VK_END:
        cursor = line.length();
        setCaretPosition(end);
        break;
      // The whole line is returned wherever the cursor is.
      case KeyEvent.VK_ENTER: // enter
        setCaretPosition(textLength());

        String cmd = line.toString();
        line.setLength(cursor = 0);

        if (cmd.length() > 0)
          tp.addLine(cmd);
        append("\n");

        result = cmd;
        break;

      default:

        // Control chars and keys that yield no char are ignored.
        if (keyChar < ' ' || keyChar == KeyEvent.CHAR_UNDEFINED)
          ;
        else {
          // key is not a control code
          line.insert(cursor, keyChar);

          insert(String.valueOf(keyChar), caretPos);
          ++cursor;
          setCaretPosition(caretPos+1);
          reset = true;
        }
        break;
      }
      if (reset) {
        tp.text = line.toString();
        tp.offset = 0;
      }
      savedEnd = textLength();
      savedCaret = getCaretPosition();
      return result;
    }

    /**
     * Consumed so the component never inserts typed chars itself; all insertion happens in
     * handleKey.
     */
    public final void keyTyped(KeyEvent keyEvent) {
       keyEvent.consume();
    }

    public final void keyReleased(KeyEvent e) {
    }
  }

  public final void focusGained(FocusEvent e) {
    startPump();
  }

  /**
   * Only sets a flag; the pump thread exits when its loop next starts, which, while it waits for a
   * key, is after that key is handled.
   */
  public final void focusLost(FocusEvent e) {
    pump.pause();
  }

  /**
   * Editability stands for an active command; setEntry and popEntry set it.
   */
  public final boolean isAccepting() {
    return area.isEditable();
  }

  /**
   * Blocks the calling thread until a line is entered and returns it without the newline. The
   * caller waits on this object's monitor until deliver stores a result, takes it, clears
   * entry.result so deliver can return, then restores any command saved by setEntry. Keys reach
   * the queue only through keyPressed on the event thread, so a caller blocking that thread would
   * wait with no keys arriving.
   */
  public final String readLine(String prompt, TextPosition history) {

    if (history == null) {
      if (fallback == null) {
        fallback = new TextPosition();
      }
      history = fallback;
    }
    Command entry = new Command(prompt, history);
    String result = null;

    synchronized (this) {
      setEntry(entry);

      while (entry.result == null) {
        try {
          wait();
        }
        catch (InterruptedException e2) {
        }
      }
      result = entry.result;
      entry.result = null;
      popEntry();
      notify();
    }
    return result;
  }


  /**
   * One pending readLine: its prompt, its history and the result slot through which the pump hands
   * over the line.
   */
  private static final class Command {
    private String prompt;
    private TextPosition history;
    public String result;

    Command(String prompt, TextPosition history) {
      this.prompt = prompt;
      this.history = history;
    }


    /**
     * Runs on the pump thread: stores the line, wakes the reader and waits until readLine clears
     * result, so no further key is handled before the reader has restored the previous command.
     */
    public final void deliver(ConsolePanel owner, String line) {
      synchronized (owner) {
        if (result != null)
          System.out.println("WARNING: console command wasn't processed");
        result = line;
        owner.notifyAll();
        // wait until the reader has taken the result
        while (result != null) {
          try {
            owner.wait();
          }
          catch (InterruptedException e2) {
          }
        }
      }
    }

    public final String prompt() {
      return prompt;
    }

    public final TextPosition history() {
      return history;
    }
  }


  /**
   * Drives the key loop on a daemon thread, which does not keep the JVM alive.
   */
  private final class Pump implements Runnable {
    private boolean paused;
    private Thread thread;
    private ConsolePanel console;

    Pump() {
      console = ConsolePanel.this;
      ConsolePanel.this.pump = this;
      thread = new Thread(this);
      thread.setDaemon(true);
    }
    public final void pause() {
      synchronized (this) {
        paused = true;
      }
    }
    public final void resume() {
      synchronized (this) {
        paused = false;
        if (!thread.isAlive())
          thread.start();
      }
    }

    /**
     * Each pass exits if paused, waits on console.lock for a current command, prints the prompt
     * once per line, takes one key and hands a finished line to that command. editing is local, so
     * a thread restarted after a pause prints the prompt again.
     */
    public final void run() {
      RingQueue keys = console.area.keys;
      boolean editing = false;
      InputArea area = console.area;
      for (;;) {
        synchronized (this) {
          if (paused) {
            // a finished thread can't start again: resume starts this one
            thread = new Thread(this);
            thread.setDaemon(true);
            return;
          }
        }
        Command entry;
        synchronized (console.lock) {

          for (;;) {
            if ((entry = console.currentEntry) != null)
              break;
            try {
              console.lock.wait();
            }
            catch (InterruptedException e1) {
            }
          }
        }
        if (!editing) {
          editing = true;
          //flush pending output before editing
          console.flushInput();
        }
        KeyEvent keyEvent;
        synchronized (keys) {
          while (keys.isEmpty()) {
            try {
              keys.wait();
            }
            catch (InterruptedException e1) {
            }
          }
          keyEvent = (KeyEvent)keys.dequeue();
        }
        String next;
        if ((next = area.handleKey(keyEvent)) != null) {
          editing = false;
          entry.deliver(console, next);
        }
      }
    }
  }
}
