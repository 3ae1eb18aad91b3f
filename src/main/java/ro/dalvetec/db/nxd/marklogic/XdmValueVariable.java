/*
 * Wraps an XCC XdmValue as a Variable, taking the type from XdmVariableType and storing the value
 * in the shape that type needs. Scalar-like types become strings, sequences become arrays of
 * nested XdmValueVariable, and nodes become W3C DOM nodes. Any Throwable while typing or
 * converting falls back to a STRING variable holding the value's text.
 */
package ro.dalvetec.db.nxd.marklogic;

import com.marklogic.xcc.types.XdmItem;
import com.marklogic.xcc.types.XdmNode;
import com.marklogic.xcc.types.XdmSequence;
import com.marklogic.xcc.types.XdmValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

import ro.dalvetec.eval.variable.Variable;
import ro.dalvetec.eval.variable.VariableType;

/**
 * Variable holding a MarkLogic XDM value.
 */
public class XdmValueVariable extends Variable {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(XdmValueVariable.class.getName());
  
  /**
   * Constructor.
   *
   * @param value XdmValue for some item.
   */
  public XdmValueVariable(XdmValue value) {
    super();
    try{
        // Sequences and nodes are converted, the other types are kept as strings
        type = new XdmVariableType(value);
        switch(type.getTypeId()){
        case VariableType.BOOLEAN: 
        case VariableType.NUMBER:
        case VariableType.STRING: 
        case VariableType.DATE_TIME: 
        case VariableType.QNAME: 
        case VariableType.DURATION: 
            setValue(value.asString());
            break;
        case VariableType.SEQUENCE: 
            // If the type says SEQUENCE but the object is not an XdmSequence, no value is set.
            if(value instanceof XdmSequence){
                XdmSequence xseq = (XdmSequence)value;
                XdmItem[] items = xseq.toArray();
                XdmValueVariable[] items_ = new XdmValueVariable[items.length];
                for(int i = 0; i < items.length; i++){
                    XdmItem item = items[i];
                    // Recursive: each item gets its own type, so nested sequences give nested
                    // arrays.
                    items_[i] = new XdmValueVariable(item);
                }
                setValue(items_);                
            }
            break;
        case VariableType.NODE: 
            if(value instanceof XdmNode){
                XdmNode node = (XdmNode) value;
                Node wNode = node.asW3cNode();
                setValue(wNode);
            } else {
                logger.warn("Unknown MarkLogic object: " + value);
            }
            break;
        // Type ids not listed leave the value unset.
        default:
            break;
        }
    } catch(Throwable t){
        if(logger.isDebugEnabled()){
            logger.debug("Failed to set type. Set the type to STRING for variable " + value.asString());
        }
        // Fallback: the type is forced to STRING and the value's text form is stored.
        setType(new VariableType(VariableType.STRING));
        setValue(value.asString());        
    } 
  }
  
}
