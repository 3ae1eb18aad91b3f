package ro.dalvetec.basic.util;

import java.util.Objects;

/**
 * Comparison helpers.
 */
public final class Equaler {

  private Equaler() {
  }

  /**
   * @return Whether both are <code>null</code> or equal.
   */
  public static boolean verifyEquals(Object first, Object second) {
    // Two nulls count as equal; null and a non-null value never do.
    return Objects.equals(first, second);
  }
}
