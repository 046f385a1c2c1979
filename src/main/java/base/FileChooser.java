/*
 * Shows a modal JFileChooser that opens a file (complete) or saves one (completeReverse), with an
 * optional filter, dialog title and starting file. Each method returns the chosen path, or null if
 * the dialog was not approved.
 */
package base;

import java.io.File;

import javax.swing.JFileChooser;

final class FileChooser implements Completer {
  // ---------------------------------------------------------------------
  // ------------------------------ methods ------------------------------
  // ---------------------------------------------------------------------

  public final String complete(String title,String infile,PathFilter filter) {
    String filename = null;
    JFileChooser chooser;
    chooser = new JFileChooser();
    if (filter != null)
      chooser.setFileFilter(filter);
    if (title != null)
      chooser.setDialogTitle(title);
    if (infile != null)
      chooser.setSelectedFile(new File(infile));
    // A null parent centres the dialog on the screen; cancel or error leaves filename null.
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
      filename = chooser.getSelectedFile().getPath();
    return filename;
  }

  public final String completeReverse(String title,String outfile,PathFilter filter) {
    String filename = null;
    JFileChooser chooser;
    chooser = new JFileChooser();
    if (filter != null)
      chooser.setFileFilter(filter);
    if (title != null)
      chooser.setDialogTitle(title);
    if (outfile != null)
      chooser.setSelectedFile(new File(outfile));
    // Same steps as complete, but the save dialog lets the user type a name that does not exist
    // yet.
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
      filename = chooser.getSelectedFile().getPath();
    return filename;
  }
}
