package worker;

/**
 * A background task failed.
 */
public class WorkException extends Exception {
}
