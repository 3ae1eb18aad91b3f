/*
 * Maps a MarkLogic XCC value to the editor's variable type ID by testing its class in a fixed
 * order, where the first match wins and any value matching no test, null included, is a STRING.
 */
package ro.dalvetec.db.nxd.marklogic;

import com.marklogic.xcc.types.JSArray;
import com.marklogic.xcc.types.JSObject;
import com.marklogic.xcc.types.XSBoolean;
import com.marklogic.xcc.types.XSDate;
import com.marklogic.xcc.types.XSDateTime;
import com.marklogic.xcc.types.XSDecimal;
import com.marklogic.xcc.types.XSDouble;
import com.marklogic.xcc.types.XSDuration;
import com.marklogic.xcc.types.XSFloat;
import com.marklogic.xcc.types.XSInteger;
import com.marklogic.xcc.types.XSQName;
import com.marklogic.xcc.types.XSTime;
import com.marklogic.xcc.types.XdmNode;
import com.marklogic.xcc.types.XdmSequence;
import com.marklogic.xcc.types.XdmValue;

import ro.dalvetec.eval.variable.VariableType;

/**
 * The variable type of a MarkLogic XCC value.
 */
public class XdmVariableType extends VariableType {

  public XdmVariableType(XdmValue value) {
    super(typeId(value));
  }

  private static int typeId(XdmValue value) {
    if (value instanceof XdmSequence) {
      return SEQUENCE;
    } else if (value instanceof XdmNode) {
      return NODE;
    } else if (value instanceof XSBoolean) {
      return BOOLEAN;
    } else if (value instanceof XSInteger || value instanceof XSDecimal || value instanceof XSDouble
        || value instanceof XSFloat) {
      // The four numeric XML Schema types share the one NUMBER type, so the ID does not tell
      // integers from doubles.
      return NUMBER;
    } else if (value instanceof XSDateTime || value instanceof XSDate || value instanceof XSTime) {
      // Dates, times and date-times all map to DATE_TIME, while durations get a type of their own
      // below.
      return DATE_TIME;
    } else if (value instanceof XSDuration) {
      return DURATION;
    } else if (value instanceof XSQName) {
      return QNAME;
    } else if (value instanceof JSObject || value instanceof JSArray) {
      return OBJECT;
    }
    return STRING;
  }
}
