package ro.dalvetec.xml.transformer;

import java.util.List;

/**
 * An {@link ErrorListBuilder} under the names the Berkeley DB XML parts use.
 */
public class L extends ErrorListBuilder {

  /**
   * @param scenario The transformation scenario, can be <code>null</code>.
   * @param engineName The engine that reports.
   */
  public L(Object scenario, String engineName) {
    super(null, engineName, scenario);
  }

  /**
   * @return The errors; the list can be changed.
   */
  public List A() {
    return getErrors();
  }
}
