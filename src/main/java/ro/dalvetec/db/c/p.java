package ro.dalvetec.db.c;

import java.util.List;

/**
 * The query model of a table ({@link ro.dalvetec.db.model.TableModel}), under the names the obfuscated sessions
 * use.
 */
public interface p {

  /**
   * @return The SELECT: <code>(false, false)</code> the full one, <code>(true, false)</code> for the text editor.
   */
  String ue(boolean isForTextEditor, boolean excludeRowId);

  String getXPathExpression();

  /**
   * @return The catalog, the schema and the table.
   */
  String oe();

  String ne();

  String se();

  /**
   * @return The indexes of the XML columns.
   */
  List pe();
}
