package ro.dalvetec.eval.variable;

/**
 * A value shown to the user, such as a query's result or a debugger's variable.
 */
public class Variable {

  protected VariableType type;

  private Object value;

  public VariableType getType() {
    return type;
  }

  public void setType(VariableType type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * @return The value as text: a node's text content, a sequence's items one a line.
   */
  public String getStringValue() {
    if (value instanceof org.w3c.dom.Node) {
      return ((org.w3c.dom.Node) value).getTextContent();
    } else if (value instanceof Variable[]) {
      StringBuilder text = new StringBuilder();
      for (Variable item : (Variable[]) value) {
        text.append(text.length() > 0 ? "\n" : "").append(item.getStringValue());
      }
      return text.toString();
    }
    return value == null ? null : value.toString();
  }
}
