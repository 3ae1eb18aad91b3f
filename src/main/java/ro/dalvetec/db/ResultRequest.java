package ro.dalvetec.db;

/**
 * The request that asked for a result grid.
 */
public class ResultRequest {
}
