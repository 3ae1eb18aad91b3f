package ro.dalvetec.debugger.breakpoints;

/**
 * A breakpoint set in a query.
 */
public interface Breakpoint {
}
