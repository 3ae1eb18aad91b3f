package ro.dalvetec.debugger;

/**
 * A query could not be evaluated in the debugger's context.
 */
public class DebuggerException extends Exception {
}
