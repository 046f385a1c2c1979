/*
 * Adds a text console to the applet base. In console mode createFrame starts the Shell (when
 * running as an applet), registers the built-in commands, places the shell's view either under a
 * title label in the applet pane or straight into the frame, prints an optional banner and starts
 * an InputThread. That thread hands each line to executeCommand, which matches the first token
 * against the built-in commands by toString. If nothing matches, it looks up a file of kind CURSIM
 * and instantiates its class by name. The remaining tokens go to the command or to the new
 * program's launch. All state is static and shared across instances.
 */
package base;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ConsoleApplet extends BaseApplet {

  /**
   * Filled by registerCommands, which createFrame calls before the input thread starts, so
   * executeCommand and listCommands can index it.
   */
  private static Command[] commands;

  private static boolean consoleArgsInit = false;

  /**
   * Stays null unless a w1 or w2 parameter is given; then it has two slots and any slot not given
   * stays null.
   */
  private static String[] consoleArgs;
  private static JPanel consolePanel;
  private static JLabel consoleLabel;
  // true means this program requires a console
  protected static boolean consoleMode;

  // --------------------------------------------------------------------------------
  // --------------------------------- Initialization methods -----------------------
  // --------------------------------------------------------------------------------

  protected String getBanner() {
    // No banner by default; a subclass may return text, which is printed once when the console
    // opens.
    return null;
  }

  protected final void createFrame() {
    super.createFrame();
    // The Shell is started here only when running as an applet.
    if (isApplet())
      try {
        Shell.launch(consoleMode,consoleArgs,true);
      } catch (IOException e) {
        UncheckedException.wrap(e);
      }
    if (consoleMode) registerCommands();
    // A label panel is built only when the console sits in the applet pane; addConsoleOutput then
    // puts the shell view inside it, under the label.
    if (!useFrame && consoleMode) {
      JPanel all; // label + console area
      all = new JPanel();
      all.setLayout(new BoxLayout(all,BoxLayout.Y_AXIS));
      JLabel label = new JLabel("",JLabel.CENTER);
      all.add(label);
      getContentArea().add(all);
      consolePanel = all;
      consoleLabel = label;
    }
    // Called after consoleLabel is set, so the label can receive the app name.
    updateTitle();
    
    
    if (consoleMode){
      
      addConsoleOutput();

      String banner;


      // getBanner is only asked when a Shell instance exists.
      if (Shell.getInstance() != null && (banner = getBanner()) != null)
        Streams.stdout.println(banner);
      // Started only after the commands are registered and the view is added, because each line it
      // reads goes to executeCommand.
      new InputThread(this);
      showFrame();
      if (useFrame) frame.toFront();
    }
  }

  private static void addConsoleOutput(){
    if(consolePanel != null){
      consolePanel.add(Shell.getInstance().view);
    }
    else{
      getContentArea().add(Shell.getInstance().view);
    }
  }

  protected final void readParams() {
    super.readParams();

    consoleMode = getBooleanParam("console",false);
    if (consoleMode)
      for (int i = 0; i < 2; i++) {
        String file = getParam("w" + (i + 1),null);
        if (file != null) {
          if (!consoleArgsInit) {
            consoleArgsInit = true;
            consoleArgs = new String[2];
          }
          consoleArgs[i] = file;
        }
      }
  }

  // ---------------------------------------------------------------------------------
  // ------------------------------- Command Entry Methods ---------------------------
  // ---------------------------------------------------------------------------------

  /** Executes commands entered into console by string format */
  static void executeCommand(String str) {

    DynamicArray argList;

    argList = new DynamicArray();
    Tokenizer tokens = new Tokenizer(str);
    String error = null;
    BaseApplet createdApp = null;

    Command cmd = null;

    tokens.skipWhitespace();
    // An empty or blank line leaves both cmd and createdApp null, so the command list is printed.
    if (!tokens.atEof()) {

      str = tokens.nextString(true);
      for (int i = 0; i < commands.length; i++) {
        String key = commands[i].toString();
        // Exact, case-sensitive match against the command's toString.
        if (str.equals(key)) {
          cmd = commands[i];
          break;
        }
      }

      if (cmd == null) {
        SimFile program;
        SimFileManager files = Shell.getFileManager();
        program = files.findFile(str,true);
        if (program == null) error = "No such command or program: " + str;
        else if (!program.isKind(SimFile.CURSIM)) error = "Not a command or program: " + str;
        else try {
          createdApp = (BaseApplet) instantiate(program.resourceName);
        } catch (UncheckedException e) {
          error = "Can't create instance of command " + program.getName() + "\n" + e;
        }
      }
    }

    if (error != null) {
      Streams.stdout.println(error);
      createdApp = null;
    }

    // Reached for an unknown name or a failed creation, after any error has been printed.
    if (cmd == null && createdApp == null) {
      listCommands();
      return;
    }

    // we have a command or program to run

    // Collect the remaining tokens as arguments
    while (!tokens.atEof()) {
      String nextArg;
      nextArg = tokens.nextString(false);
      argList.add(nextArg);
    }

    // Accept list as array
    String[] strArr;
    strArr = argList.toStringArray();

    // Execute the system command, or external program

    if (cmd != null) {
      // Built-in commands take no arguments. With none, onMissingArgument runs, and ls and clear
      // override it to do their work; any argument prints "Unexpected argument" and the usage.
      // Example: "ls foo" prints "Unexpected argument: foo".
      if (strArr.length == 0) cmd.onMissingArgument();
      else
        cmd.onUnexpectedArgument(strArr);
    }
    else {
      try {
        createdApp.launch(argList.toStringArray());
      } catch (Throwable t) {
        Streams.stdout.println(t.toString());
        t.printStackTrace();
      }
    }
  }

  // ---------------------------------------------------------------------------------
  // ----------------------------- Command Registration Methods ----------------------
  // ---------------------------------------------------------------------------------

  /** Registers the built-in console commands */
  private static void registerCommands() {
    DynamicArray cmdList;

    cmdList = new DynamicArray();

    cmdList.add(new Command() {
      public final String toString() {
        return "ls";
      }

      public final void printUsage() {
        Streams.stdout.println("ls : list files");
      }

      public final void onMissingArgument() {
        listFiles();
      }

      private void listFiles() {
        SimFileManager files = Shell.getFileManager();
        files.listNames();
      }
    });

    cmdList.add(new Command() {
      public final String toString() {
        return "clear";
      }

      public final void printUsage() {
        Streams.stdout.println("clear : clear screen");
      }

      public final void onMissingArgument() {

        Shell.getInstance().getConsoleArea().clearText();
      }
    });

    // Passing Command.class yields a Command[] for the cast.
    commands = (Command[]) cmdList.toArray(Command.class);
  }

  private static void listCommands() {
    TreeSet keys;
    // Sorted without regard to case, and names that differ only in case are kept once.
    keys = new TreeSet(String.CASE_INSENSITIVE_ORDER);

    SimFileManager files = Shell.getFileManager();
    for (Iterator it = files.iterator(); it.hasNext(); ) {
      SimFile c;
      c = (SimFile) it.next();
      if (c.isKind(SimFile.CURSIM)) keys.add(c.getName());
    }

    for (int i = 0; i < commands.length; i++) {
      keys.add(commands[i].toString());
    }

    StringBuffer sb = new StringBuffer();
    sb.append("Commands:");
    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      String s = " " + it.next();
      // Flushes before a piece would push the line to 80 characters. Example: a 75-character
      // buffer plus " clear" (6) makes 81, so the buffer is printed first and " clear" starts the
      // next line.
      if (sb.length() + s.length() >= 80) {
        Streams.stdout.println(sb.toString());
        sb.setLength(0);
      }
      sb.append(s);
    }
    // Prints the last line that was built.
    if (sb.length() >= 0) Streams.stdout.println(sb.toString());
  }

  /** Creates instance of an object from string classname */
  private static Object instantiate(String className) {
    Object result = null;
    try {
      Class desiredClass = Class.forName(className);
      // Needs an accessible no-argument constructor; any exception on the way is handed to
      // UncheckedException.wrap.
      result = desiredClass.newInstance();
    } catch (Exception e) {
      UncheckedException.wrap(e);
    }
    return result;
  }


  // ---------------------------------------------------------------------------------
  // -------------------------------- Console Methods --------------------------------
  // ---------------------------------------------------------------------------------

  protected final void updateTitle() {
    super.updateTitle();
    // With no frame, the console's label stands in for the window title.
    if (frame == null && consoleLabel != null)
      consoleLabel.setText(getAppName());
  }

}
