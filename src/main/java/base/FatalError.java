/*
 * Unchecked Error that carries only a message, so callers need not declare it.
 */
package base;

public final class
FatalError extends java.lang.Error
  {
  public FatalError(String msg)
    { super(msg); }
  }
