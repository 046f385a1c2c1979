package base;

/**
 * A generic exception used for reporting problems not recoverable within the
 * framework. 
 *
 */
public class UncheckedException extends RuntimeException {

  /**
   * Constructor taking a message.
   * @param message description of problem
   */
  public UncheckedException(String message) {
    super(message);
  }

  /** 
    Constructor taking a message text and a token within which
    the text appeared in an input file or string and which
    caused the exception. 
    @param msg description of problem 
    @param token token responsible for the problem
  */
  
  public UncheckedException(String msg, Token token) {
    // token must be non-null; its location is appended to the message.
    super(msg + ", " + token.describeLocation());
  }
  
  /**
   * Wraps an old-fashioned checked exception in one of this ilk.
   * @param e the exception to wrap
   */
  public static void wrap(Exception e) {
    throw new UncheckedException(e.toString());
  }

  /**
   * Just the message, without the class name that RuntimeException would prefix.
   */
  public String toString() {
    return getMessage();
  }
}
