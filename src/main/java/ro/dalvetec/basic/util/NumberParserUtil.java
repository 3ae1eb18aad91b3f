package ro.dalvetec.basic.util;

/**
 * Number parsing.
 */
public final class NumberParserUtil {

  private NumberParserUtil() {
  }

  /**
   * @param text A decimal integer, surrounding blanks allowed.
   * @return Its value.
   * @throws NumberFormatException If the text is not an integer.
   */
  /**
   * @return The boxed value.
   */
  public static Integer valueOfInteger(int value) {
    return Integer.valueOf(value);
  }

  public static int parseInt(String text) throws NumberFormatException {
    try {
      // Blanks around the digits are dropped: " 42 " gives 42. Values outside the int range are
      // refused too; a null text throws NullPointerException.
      return Integer.parseInt(text.trim());
    } catch (java.lang.NumberFormatException e) {
      // The message quotes the text as given, before trimming.
      throw new NumberFormatException("Not a number: " + text);
    }
  }
}
