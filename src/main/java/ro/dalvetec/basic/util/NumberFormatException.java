package ro.dalvetec.basic.util;

/**
 * A text is not a number.
 */
public class NumberFormatException extends java.lang.NumberFormatException {

  /**
   * Subclasses the JDK's exception, so existing catches of java.lang.NumberFormatException still
   * apply.
   */
  public NumberFormatException(String message) {
    super(message);
  }
}
