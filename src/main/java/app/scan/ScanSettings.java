/*
 * Holds scan options as plain mutable fields, with every flag off and a timeout of 1000 by
 * default; only the timeout has a setter, so the three flags keep their defaults.
 */
package app.scan;

/**
 * Container class that holds scan options and operational parameters.
 */
public class ScanSettings {
	private boolean autoFocus;
	private boolean beepOnScan;
	private boolean multiScan;
	private int timeout;
	
	/**
	 * Create an instance with default parameter values.
	 */
	public ScanSettings() {
		// defaults
		autoFocus = false;
		beepOnScan = false;
		multiScan = false;
		timeout = 1000;
	}
	
	/**
	 * Get timeout
	 * @return the timeout value
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Get auto-focus setting
	 * @return true if auto-focus is enabled, false otherwise
	 */
	public boolean isAutoFocus() {
		return autoFocus;
	}
	
	/**
	 * Check whether multi-scan mode is set
	 * @return true if multi-scan mode is enabled, false otherwise
	 */
	public boolean isMultiScan() {
		return multiScan;
	}
	
	/**
	 * Get beep on scan setting
	 * @return true if a beep on scan is enabled
	 */
	public boolean isBeepOnScan() {
		return beepOnScan;
	}
	
	/**
	 * Set timeout
	 * @param timeoutMs the timeout value
	 * @return this instance to allow chaining
	 */
	public ScanSettings setTimeout(int timeoutMs) {
		// The value is stored as given, with no range check, so zero or negative values pass
		// through; returning this lets calls be chained.
		timeout = timeoutMs;
		return this;
	}
}
