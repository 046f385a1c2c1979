/*
 * Hosts a Swing program either inside the applet's own pane or in a separate JFrame, chosen from
 * applet parameters. init stores the running applet in static state, reads the "launch" and
 * "frame" parameters, then either adds a launch button that builds the frame when clicked or
 * builds the frame at once. All state is static and shared by every instance, so the static
 * helpers (getParam, showFrame, getContentArea, closeFrame) need init to have run first.
 * Subclasses extend readParams, createFrame and updateTitle. Closing the frame hides and disposes
 * it and re-enables the launch button.
 */
package base;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class BaseApplet extends JApplet
{

  /**
   * Stays false here, so the lifecycle trace prints are skipped.
   */
  private static boolean debug = false;

  /**
   * When non-null, getTitle returns it instead of the app name.
   */
  private String titleOverride;
  /**
   * Set from the "launch" parameter; when non-null it is the launch button's text and takes the
   * place of the class name in getAppName.
   */
  private static String launchName;
  // forces frame to appear rather than waiting for "launch" button push
  private static boolean frameMode;
  /**
   * Starts true, but init sets it to false and readParams sets it again from the parameters; every
   * frame helper does nothing while it is false.
   */
  protected static boolean useFrame = true;
  // main frame
  protected static JFrame frame;
  /**
   * Created only when shouldShowButton is true; it stays null otherwise, so closeFrame checks it.
   */
  private static JButton launchButton;

  // assigned in init()
  private static JApplet currentApplet;

  // -----------------------------------------------------------------------
  // ------------------------------- methods -------------------------------
  // -----------------------------------------------------------------------

  /** Runs the program with the given command line arguments */
  protected void launch( String[] cmdLineArgs )
  {
    // Only registers this instance with Streams; the arguments are not read here.
    Streams.registerCaller(this);
  }

  protected final String getAppName()
  {
    // The launch parameter wins; otherwise the simple class name is used, e.g. "demo.Paint" gives
    // "Paint". A class without a package has no '.', so lastIndexOf returns -1 and the whole name
    // is kept.
    String name = launchName;
    if (name == null)
    {
      String className = getClass().getName();
      name = className.substring(className.lastIndexOf('.') + 1);
    }
    return name;
  }

  protected final String getTitle() {
    String title = titleOverride;
    if (title == null)
      title = getAppName();
    return title;
  }
  
  public Dimension getPreferredSize() {
    // The frame built in createFrame forwards its preferred size here, so showFrame's pack sizes
    // it to 1024 by 768.
    return new Dimension(1024, 768);
  }

  /** Configures the JFrame we're going to be using. */
  protected final void configureFrame(JFrame f)
  {
    f.addWindowListener(new WindowAdapter()
    {
      public final void windowClosing(WindowEvent e)
      {
        closeFrame();
      }
    });
    // Swing does not close the window itself; the listener above sends the close to closeFrame,
    // which hides and disposes the frame only in frame mode.
    f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }

  public static boolean isApplet() {
    // currentApplet is static, so this is true once init has run on any instance.
    if (currentApplet != null) return true; 
    return false;
  }
  
  private static boolean shouldShowButton() {
    // readParams sets useFrame whenever launchName is non-null, so after it runs this is true
    // exactly when a launch parameter was given.
    if (useFrame && launchName != null)
      return true;
    return false;
  }

  public void init()
  {
    if (debug) Streams.stdout.println("Application.init()");
    Streams.enabled = true;
    // Reset before readParams so that only the parameters can turn frame mode back on.
    useFrame = false; // default if using applet
    // Must come before readParams, because getParam reads parameters through currentApplet.
    currentApplet = this;
    readParams();
    if (shouldShowButton()) {
      JPanel buttonPanel = new JPanel(new BorderLayout());
      getContentPane().add(buttonPanel);
      launchButton = new JButton(launchName);
      launchButton.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent e)
        {
          // Disabled so that a second click cannot build another frame while one is open;
          // closeFrame re-enables it.
          BaseApplet.getLaunchButton().setEnabled(false);
          createFrame();
        }
      });
      buttonPanel.add(launchButton, BorderLayout.CENTER);
    }
    else createFrame();
  }

  public void destroy()
  {
    if (debug) Streams.stdout.println("Application.destroy()");
    if (shouldShowButton())
      getContentPane().removeAll();
  }

  public void start()
  {
    if (debug) Streams.stdout.println("Application.start()");
  }

  public void stop()
  {
    if (debug) Streams.stdout.println("Application.stop()");
  }

  // --------------------------------------------------------------------------------
  // ---------------------------- Parameter Access Methods --------------------------
  // --------------------------------------------------------------------------------
  /** Returns true or false according to the given integer argument */
  public static boolean getBooleanParam(String name,boolean defaultValue)
  {
    boolean value = defaultValue;
    String numText = getParam(name,null);
    if (numText != null)
    {
      try
      {
        // The value is read as an integer: "1" gives true, "0" or "-2" gives false, and text such
        // as "true" fails to parse and keeps the default.
        value = (Integer.parseInt(numText) > 0);
      }
      catch (NumberFormatException e)
      {
      }
    }
    return value;
  }

  /** Returns the given parameter */
  public static String getParam(String name,String defaultValue)
  {
    String value = defaultValue;
    // currentApplet is set by init, so this must not be called before init runs.
    String s = currentApplet.getParameter(name);
    if (s != null)
      value = s;
    return value;
  }


  /** Handles applet's command line args */
  protected void readParams()
  {
    launchName = getParam("launch",null);
    frameMode = getBooleanParam("frame",false);
    // Frame mode is on if frame is a positive number or if a launch name is given.
    useFrame = frameMode || launchName != null;
  }

  // --------------------------------------------------------------------------------
  // ---------------------------------- Frame Buttons -------------------------------
  // --------------------------------------------------------------------------------

  /** Hides the frame and re-enables the launch button */
  protected static void closeFrame()
  {
    if (useFrame)
    {
      frame.setVisible(false);
      frame.dispose();
      // The button comes back only when Streams is enabled, and init sets that flag.
      if (launchButton != null && Streams.getEnabled())
        launchButton.setEnabled(true);
    }
  }


  protected void updateTitle()
  {
    if (frame != null)
      frame.setTitle(getTitle());
  }

  // --------------------------------------------------------------------------------
  // --------------------------------- Frame Creation -------------------------------
  // --------------------------------------------------------------------------------


  protected void createFrame()
  {
    Streams.registerCaller(this);
    if (useFrame) {
      // Decorated frames are used only when Streams is not enabled.
      if (!Streams.getEnabled()) {
        JFrame.setDefaultLookAndFeelDecorated(true);
      }
      // Anonymous subclass so that pack uses this applet's preferred size, including any subclass
      // override.
      frame = new JFrame() {
        public final Dimension getPreferredSize() {
          return BaseApplet.this.getPreferredSize();
        }
      };
      configureFrame(frame);
    }
    // The frame is built but not shown; showFrame must be called after content has been added.
    updateTitle();
  }


  protected static void showFrame()
  {
    if (useFrame)
    {
      frame.pack();
      // A null reference component centres the frame on the screen.
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    }
  }

  protected static JComponent getContentArea()
  {
    // Frame mode puts content in the frame's pane, otherwise in the applet's own pane.
    return (JComponent) (useFrame ? frame.getContentPane() : currentApplet.getContentPane());
  }

  // ---------------------------------------------------------------------------------
  // ------------------------------------ Accessors ----------------------------------
  // ---------------------------------------------------------------------------------

  static JButton getLaunchButton() { return launchButton; }


}
