package ro.dalvetec.f.c;

/**
 * A query could not be evaluated in the debugger's context.
 */
public class i extends Exception {
}
