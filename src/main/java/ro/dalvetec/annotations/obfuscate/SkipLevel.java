package ro.dalvetec.annotations.obfuscate;

/**
 * How much of a type the obfuscator keeps under its own names.
 */
public enum SkipLevel {
  /** Nothing is kept. */
  NOT_SPECIFIED,
  /** Public members are kept. */
  PUBLIC
}
