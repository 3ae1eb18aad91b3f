package ro.dalvetec.eval.variable;

/**
 * A value shown to the user, such as a query's result or a debugger's variable.
 */
public class Variable {

  /**
   * The type is null until setType is called, and subclasses may set it directly.
   */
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
   * @return The value as text.
   */
  public String getStringValue() {
    // A null value gives null, not the text "null".
    return value == null ? null : value.toString();
  }
}
