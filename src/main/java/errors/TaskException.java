package errors;

/**
 * A background task was interrupted before it completed.
 */
public class TaskException extends InterruptedException {
}
