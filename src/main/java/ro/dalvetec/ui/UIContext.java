package ro.dalvetec.ui;

/**
 * The part of the user interface an action was started from.
 */
public interface UIContext {
}
