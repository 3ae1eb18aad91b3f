package ro.dalvetec.db.core;

/**
 * Where a result grid is shown.
 */
public class ResultContext {
}
