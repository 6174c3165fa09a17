package de.mibetix.launcher.logging;

/**
 * One queued log line: a message, a throwable, or both.
 */
public class LogEntry {

	private final String message;
	private final Throwable throwable;

	/**
	 * Either argument may be null; nothing checks that at least one is set.
	 */
	public LogEntry(String message, Throwable throwable) {
		this.message = message;
		this.throwable = throwable;
	}

	public String getMessage() {
		return this.message;
	}

	public Throwable getThrowable() {
		return this.throwable;
	}

}
