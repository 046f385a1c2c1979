package base;

/** Launches its own daemon thread that reads console input and executes it */
final class InputThread implements Runnable {


  private Thread thread;
  private ConsoleApplet app;

  public InputThread(ConsoleApplet app) {
    this.app = app;
    thread = new Thread(this);
    // Daemon, so this endless read loop does not keep the JVM alive once other threads end.
    thread.setDaemon(true);
    thread.start();
  }

  public final void run() {
    while (true) {
      String line = Shell.getInstance().readLine();
      ConsoleApplet.executeCommand(line);
    }
  }

}
