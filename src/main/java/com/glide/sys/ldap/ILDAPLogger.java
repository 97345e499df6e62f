/*
 * Logging contract with error, warning, info and debug levels, where warnings take a message, an
 * exception, or both.
 */
package com.glide.sys.ldap;

public interface ILDAPLogger {
	public void logError(String msg, Exception e);
	public void logWarn(String msg);
	public void logWarn(String msg, Exception e);
	public void logWarn(Exception e);
	public void logInfo(String msg);
	public void logDebug(String msg);
}
