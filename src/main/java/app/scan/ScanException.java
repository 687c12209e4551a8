/*
 * A checked exception that carries a message plus a flag, fixed at construction, telling callers
 * whether repeating the failed scan request makes sense.
 */
package app.scan;

/**
 * An exception that is used to communicate errors that have occurred when trying to fulfill a
 * scan request.
 */
public class ScanException extends Exception {
	private final boolean retryable;
	
	/**
	 * Create an instance.
	 * @param message error message describing the problem.
	 * @param retryable whether it is reasonable to retry
	 */
	public ScanException(String message, boolean retryable) {
		super(message);
		this.retryable = retryable;
	}
	
	/**
	 * Check whether it is reasonable to retry after the error.
	 */
	public boolean isRetryable() {
		return retryable;
	}
}
