package ro.dalvetec.ui;

/**
 * A {@link UIContext} under the name the older nodes use.
 */
public interface View extends UIContext {
}
