package base;

/**
 * Name completion interface.
 */
public interface Completer {
  /**
   * Performs name completion.
   *
   * @param current text to be completed
   * @param names name to preselect among the candidates
   * @param filter filter applied to the candidate names, or null for all
   * @return the completed string
   */
  public String complete(String current,
                                String names,
                                PathFilter filter);

  /**
   * Performs name completion in reverse order.
   *
   * @param current text to be completed
   * @param names name to preselect among the candidates
   * @param filter filter applied to the candidate names, or null for all
   * @return the completed string
   */
  public String completeReverse(String current,
                                       String names,
                                       PathFilter filter);
}
