package ro.dalvetec.evaluation.logging;

/**
 * Records what a query evaluation did.
 */
public interface EvaluationLogger {
}
