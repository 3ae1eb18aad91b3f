package ro.dalvetec.ui;

/**
 * A {@link UIContext} under the name the collection nodes use.
 */
public interface MainFrame extends UIContext {
}
