package base;

/**
 * Asks the user for the path of a file.
 */
public interface Completer {
  /**
   * Asks for the path of a file to open.
   *
   * @param title title of the dialog, or null
   * @param path path to preselect, or null
   * @param filter filter applied to the candidate names, or null for all
   * @return the chosen path, or null if cancelled
   */
  public String complete(String title,
                                String path,
                                PathFilter filter);

  /**
   * Asks for the path of a file to save to.
   *
   * @param title title of the dialog, or null
   * @param path path to preselect, or null
   * @param filter filter applied to the candidate names, or null for all
   * @return the chosen path, or null if cancelled
   */
  public String completeReverse(String title,
                                       String path,
                                       PathFilter filter);
}
