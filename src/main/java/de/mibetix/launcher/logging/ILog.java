/*
 * Sink for log text, throwables, or both together; Logger implements it.
 */
package de.mibetix.launcher.logging;

public interface ILog {

	public void log(String message);

	public void log(Throwable throwable);

	public void log(String message, Throwable throwable);

}
