/*
 * One lazily created instance forwards each level to a DebugLogger tied to the LDAP debug property
 * and named after the class. Error and two-argument warning calls do nothing when the exception is
 * null. Error passes the exception itself, while the warning keeps only its message text.
 */
package com.glide.sys.ldap;

import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;

public class LDAPLogger implements ILDAPLogger {
	protected DebugLogger fDebugLogger = DebugLogger.getLogger(
			DebugLogProperty.LDAP_DEBUG_PROPERTY, getClass().getSimpleName());
	
	private static LDAPLogger fLDAPLogger;
	private LDAPLogger() {}
	public static LDAPLogger getInstance() {
		if (fLDAPLogger == null)
			fLDAPLogger = new LDAPLogger();
		return fLDAPLogger;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logError(String msg, Exception e) {
		if (e != null) {
			fDebugLogger.error(msg, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logWarn(String msg) {
		fDebugLogger.warn(msg);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logWarn(String msg, Exception e) {
		if (e != null) {
			fDebugLogger.warn(msg + ":" + e.getMessage());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logWarn(Exception e) {
		// Uses the exception's own message as the text, so the line reads "<message>:<message>".
		logWarn(e.getMessage(), e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logInfo(String msg) {
		fDebugLogger.info(msg);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logDebug(String msg) {
		fDebugLogger.debug(msg);
	}

}
