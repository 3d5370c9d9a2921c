/*
 * Contract for logging messages at error, warning, info and debug levels.
 */
package org.belrovan.comunicationwrapper;

public interface LoggerInterface {
	public void logError(String msg);
	public void logWarning(String msg);
	public void logInfo(String msg);
	public void logDebug(String msg);
}
