package ro.dalvetec.eval.variable;

/**
 * The kind of a variable's value.
 */
public class VariableType {

  /**
   * Type ids are plain ints, compared through getTypeId.
   */
  public static final int BOOLEAN = 0;
  public static final int NUMBER = 1;
  public static final int STRING = 2;
  /** The value is a <code>Variable[]</code>. */
  public static final int SEQUENCE = 3;
  /** The value is a DOM node. */
  public static final int NODE = 4;
  public static final int DATE_TIME = 5;
  /** A map, an array or a function: no value is shown. */
  public static final int OBJECT = 6;
  public static final int QNAME = 7;
  public static final int DURATION = 8;

  private final int typeId;

  /**
   * Any int is accepted as an id, even one matching none of the constants.
   */
  public VariableType(int typeId) {
    this.typeId = typeId;
  }

  public int getTypeId() {
    return typeId;
  }
}
