/*
 * Runs one persistent-search listen cycle against an LDAP server and batches the changed DNs it is
 * told about for transformation. ldapListen builds the environment through setup, opens an event
 * context carrying a persistent or Active Directory notify control, and reads notifications one DN
 * at a time. Each DN is deduplicated in fProcessed, matched against the user and then the group OU
 * mappings and their filters over a second validation context, and queued in fTransformQueue.
 * transform hands the batch off when the stream runs dry, when the listen interval elapses, or
 * when the cycle ends. fSemaphore bounds concurrent transform threads, and fConnectWait carries
 * the back-off between failed connections.
 */
package com.glide.sys.ldap;

import com.glide.script.IScriptConstants;
import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.GlideProperties;
import com.glide.util.ILDAPConstants;
import com.glide.util.Log;
import com.glide.util.Semaphore;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.sun.jndi.ldap.PersistentSearchControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public abstract class AbstractLDAPListenCycle implements ILDAPConstants, IScriptConstants {

	protected static final String LDAP_LISTENER_TIMER = "glide.ldap.listener.timer";
	private static final String LDAP_LISTENER_MAX_ACTIVE_TRANSFORM_THREADS = "glide.ldap.listener.max.active.transform.threads";
	private static final String LDAP_LISTENER_MAX_TOTAL_TRANSFORM_THREADS = "glide.ldap.listener.max.waiting.transform.threads";
	private static final int DEFAULT_MAX_ACTIVE_TRANSFORM_THREADS = 3;
	private static final int DEFAULT_MAX_TOTAL_TRANSFORM_THREADS = 5;
	/**
	 * Upper bound for fConnectWait in milliseconds, 600000.
	 */
	protected static final int MAX_WAIT_TIME = 10 * 60 * 1000; // 10 minutes
	public static final String INFO = "info";
	public static final String WARNING = "warning";
	private static final String READ_TIMED_OUT_EXCEPTION_MESSAGE = "Read timed out";

	protected int fLdapListenTimeout;
	protected String fLdapSync = GlideProperties.get("glide.ldap.sync.method");
	/**
	 * Ceiling on processed plus skipped notifications in one batch; zero or a negative value turns
	 * the spam check off.
	 */
	protected int fSpamLimit = GlideProperties.getInt("glide.ldap.spam.threshold");;

	protected InitialLdapContext fCtxEvent;
	protected InitialLdapContext fCtxValid;
	protected boolean fShutdown;
	protected AbstractLDAP fLdap;

	protected String fThreadName;
	protected String fThreadNameActive;
	protected String fThreadNameLastChange;
	protected String fThreadNameLastError;
	protected String fThreadNameShutdownPending;
	protected String fThreadNameQueueSize;
	protected String fServerID;
	protected ArrayList fOUValues;
	protected ArrayList fGroupOUValues;
	protected AbstractLDAPConfig fConfig;
	protected String fTargetOU;

	protected AbstractLDAPTransformQueue fTransformQueue;
	/**
	 * DNs seen since the last transform, with each DN as both key and value; it is null right
	 * after a transform and is recreated lazily by processed.
	 */
	protected HashMap fProcessed;
	/**
	 * Duplicate notifications skipped since the last transform; spam and logTransformInfo count
	 * it.
	 */
	protected int fSkipped = 0;
	/**
	 * Measures how long the current batch has been collecting; it is null until the first DN after
	 * a transform.
	 */
	protected StopWatch fStopWatch;
	/**
	 * Set before a deliberate restart so that terminate does not log the listening as terminated.
	 */
	protected boolean fRestarting;
	/**
	 * Reconnect back-off in milliseconds, grown by increaseConnectionWaitTime and readable through
	 * getConnectWait.
	 */
	protected int fConnectWait = 0;
	protected LDAPLogger fLDAPLogger = LDAPLogger.getInstance();
	protected DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.LDAP_DEBUG_PROPERTY,
			this.getClass().getSimpleName());
	protected int fMaxActiveTransformThreads;
	protected int fMaxTotalTransformThreads;
	protected Semaphore fSemaphore;

	/**
	 * Derives the status keys for active state, last change, last error, shutdown and queue size
	 * from the thread name, e.g. "x" gives "x.last_error".
	 */
	public AbstractLDAPListenCycle(String sid, String threadName) {
		fServerID = sid;
		fThreadName = threadName;
		fThreadNameActive = fThreadName + "." + "active";
		fThreadNameLastChange = fThreadName + "." + "last_change";
		fThreadNameLastError = fThreadName + "." + "last_error";
		fThreadNameShutdownPending = fThreadName + "." + "shutdown_pending";
		fThreadNameQueueSize = fThreadName + "." + "queue_size";
	}

	/**
	 * Returns false when the listen should be restarted (pause, end of stream, spam, timeout,
	 * connection error) and true on shutdown, a missing environment or an unexpected exception.
	 */
	public boolean ldapListen() {

		Hashtable env;

		env = setup();
		// A null environment means the config was not found or the connection is undefined, so
		// nothing is opened and the finally block is not reached.
		if (env == null)
			return true;

		ArrayList fields = new ArrayList();
		fields.add("objectclass");
		SearchControls Searchctls;
		Searchctls = fLdap.setUpCtls(fields);
		LDAPTimer timer = new LDAPTimer(fLdap.getReadTimeOut());
		timer.start(LDAP_LISTENER_TIMER);
		String searchDN;
		AbstractLDAPResult lr;
		searchDN = fLdap.getSearchRDN(null);
		fRestarting = false;

		try {
			fCtxEvent = new InitialLdapContext(env, null);
			String searchFilter = "(objectClass=*)";
			// A time limit of 0 sets no limit, because the persistent search stays open and keeps
			// returning changes.
			Searchctls.setTimeLimit(0);
			Searchctls.setReturningAttributes(new String[] { "objectClass" });
			Searchctls.setCountLimit(CommonLDAPUtil.getMaxRecords());

			// The control is set on the event context before the search, so the search returns
			// change notifications instead of a one-time result set.
			Control[] ctls = new Control[] { getPersistentControl(fCtxEvent) };
			fCtxEvent.setRequestControls(ctls);

			fDebugLogger.debug("Starting listen for changes on LDAP server with filter : " + searchFilter
					+ " for attributes : " + fields);

			// When the thread limit is exceeded, the check has already written an error status, so
			// the listening status is not set over it.
			if (!totalNumberOfTransformThreadsExceeded())
				setGlideStatus(fThreadName, "Listening for changes ...", INFO);

			updateQueueSize();
			try {
				// Release all LDAP resources while waiting for more data
				CommonLDAPUtil.releaseResources();
				NamingEnumeration answer = fCtxEvent.search(searchDN, searchFilter, Searchctls);
				lr = getLDAPResult(fLdap, fCtxEvent, answer);
				fDebugLogger.debug("Recieved a change from LDAP server, processing the change .. ");

				lr.setDNOnly(true);

				while (!fShutdown) {
					Hashtable x = null;
					if (isSystemPaused())
						return false;

					// fLdapListenTimeout is in milliseconds and is divided by 1000 before the
					// timer is re-armed for each notification.
					timer.setTimeOut(fLdapListenTimeout / 1000);
					timer.start(LDAP_LISTENER_TIMER);

					// Before next() blocks waiting for more changes, the DNs collected so far are
					// handed to transform so they are not held back during a quiet period.
					if (!lr.hasMore()) {
						// process any collected DNs before waiting for the next set of changes
						transform(); // This is so it fires off the thread
										// processor
						Log.info("LDAP resources released, waiting for data");
						CommonLDAPUtil.releaseResources();
					}

					x = lr.next();

					// A null record means the notification stream ended, so the cycle asks to be
					// restarted.
					if (x == null) {
						fRestarting = true;
						return false;
					}

					String dn = (String) x.get("dn");

					if (fLdap.verbose()) {
						logInfo("Notified of change on DN=" + dn);
					}
					// The check runs before dedup, so the current DN is not yet counted; e.g. with
					// a limit of 100, 90 processed plus 11 skipped gives 101, which restarts the
					// cycle with a longer wait.
					if (spam()) {
						fRestarting = true;
						increaseConnectionWaitTime();
						return false;
					}
					if (processed(dn)) {
						continue;
					}
					// Opened lazily, and reopened here after objectOK closes and clears it on a
					// failed search.
					if (fCtxValid == null)
						fCtxValid = new InitialLdapContext(env, null);

					// The group mapping is tried only when the user mapping does not match; a DN
					// matching neither is removed from fProcessed so a later notification for it
					// is evaluated again rather than skipped.
					if (!(chkUser(x) || chkGroup(x))) {
						if (fProcessed.get(dn) != null)
							fProcessed.remove(dn);
						if (fLdap.verbose())
							logInfo("Notified and ignored change on DN=" + dn);
					}

					// Ending the timer shows whether handling this DN overran the listen interval;
					// if it did, the cycle restarts.
					timer.end();
					if (timer.isInterrupted()) {
						// timed out, will now restart listen
						fRestarting = true;
						return false;
					}
				}
				// The loop exits normally only after shutdown() sets fShutdown.
				return true;
			} catch (InterruptedNamingException e) {
				fRestarting = true;
				Log.warn("LDAP search interrupted because of timeout and will restart");
				return false;
			}

		} catch (final InterruptedNamingException e) {
			fRestarting = true;
			Log.warn("LDAP interrupted because of timeout and will restart");
			return false;
		} catch (NamingException e) {
			// Failure status is reported only while the wait is under 300000 ms: waits of 1 s up
			// to 256 s are reported, and from 512 s on, including the 600 s cap, retries are
			// silent.
			fRestarting = true;
			increaseConnectionWaitTime();
			if (fConnectWait < 5 * 60 * 1000) {
				setGlideStatus(fThreadName, "Exception while connecting to LDAP Server ", "error");
				setErrorStatus("Exception while connecting to LDAP Server, " + e.getMessage());
				new CommonLDAPErrorAnalyzer(e);

				String msg = "Connection error.  Waiting " + new Integer(fConnectWait / 1000) + " seconds to retry";
				fLDAPLogger.logWarn(msg);
				setGlideStatus(fThreadName, msg, "error");
			}
			return false;
		} catch (Exception e) {
			// fRestarting is not set here, so terminate logs that listening terminated.
			setGlideStatus(fThreadName, "Exception while connecting to LDAP server ", "error");
			setErrorStatus(e.getMessage());
			fLDAPLogger.logError("Error during LDAP Listen", e);
			return true;
		} finally {
			// Runs after every return above: it closes both contexts and flushes the pending batch
			// unless a shutdown is in progress.
			terminate(timer);
			if (!fShutdown)
				transform(); // This is so it fires off the thread processor
		}

	} // end ldapListen()

	public void shutdown() {
		fShutdown = true;
	}

	public int getConnectWait() {
		return fConnectWait;
	}

	protected abstract void setGlideStatus(String threadName, String setMessage, String level);

	protected abstract void deleteGlideStatus(String threadName);

	protected abstract boolean isSystemPaused();

	protected abstract AbstractLDAPResult getLDAPResult(AbstractLDAP fLdap, InitialLdapContext ctx,
			NamingEnumeration answer);

	protected abstract AbstractLDAP getLDAP();

	protected abstract void setConfig();


	/**
	 * Active Directory servers get the notify control and all others get a persistent search
	 * control; a failure to build it surfaces as IOException inside ldapListen's generic handler.
	 */
	protected Control getPersistentControl(InitialLdapContext ctx) throws IOException {
		if (fConfig.isActiveDirectory())
			return new LDAPADNotify();

		return new PersistentSearchControl(15, true, true, true);
	}

	protected boolean spam() {
		if (fProcessed == null)
			return false;
		if (fSpamLimit <= 0)
			return false;
		// Skipped duplicates count toward the limit, so a flood of repeated notifications for a
		// few DNs also triggers a restart.
		if (fProcessed.size() + fSkipped > fSpamLimit) {
			String msg = "Detected spam after receiving " + new Integer(fProcessed.size() + fSkipped)
					+ " entries and will restart";
			logInfo(msg);
			return true;
		}
		return false;
	} // spam()


	/**
	 * Records a DN on first sighting and returns false; a repeat returns true, increments fSkipped
	 * and checks the batch timer, so a long run of duplicates can still flush the batch.
	 */
	protected boolean processed(String dn) {
		if (fProcessed == null)
			fProcessed = new HashMap();

			if (fProcessed.get(dn) != null) {
				fDebugLogger
						.debug("Skipping DN already in queue for loading and syncing from LDAP: " + dn);
				fSkipped++;
				checkTransformTime();
				return true;
			}		

		fProcessed.put(dn, dn);
		return false;
	}

	/**
	 * The wait starts at 1000 ms and doubles on each call: 1, 2, 4, ... 512 s, then is held at 600
	 * s.
	 */
	protected void increaseConnectionWaitTime() {
		if (fConnectWait == 0)
			fConnectWait = 1000;
		else
			fConnectWait = fConnectWait * 2;
		if (fConnectWait > MAX_WAIT_TIME)
			fConnectWait = MAX_WAIT_TIME;
	}

	/**
	 * Resets the batch state (fProcessed, fSkipped, fStopWatch) so the next DN starts a new batch,
	 * and reports an error when the queue refuses to start processing.
	 */
	protected void transform() {
		if (fProcessed != null) {
			 logTransformInfo();
		}
		fProcessed = null;
		fSkipped = 0;

		if (!fTransformQueue.transform(fServerID)) {
			String errorMsg = "Failed to process LDAP changes. Maximum number of LDAP transform threads was exceeded.";
			setGlideStatus(fThreadName, errorMsg, "error");
			setErrorStatus(errorMsg);
		}

		fStopWatch = null;
	}

	protected void logTransformInfo() {

		// Changes include skipped duplicates while DNs do not; e.g. 4 queued DNs with 6 skipped
		// gives 10 changes for 4 DNs.
		int totalChanges = fTransformQueue.getTotalCount() + fSkipped;
		int totalDNs = fTransformQueue.getTotalCount();
		String msg = "Found total of " + totalChanges + " LDAP changes for " + totalDNs
				+ " unique DNs. The changed DNs will be loaded and synced from LDAP.";

		logInfo(msg);
	}

	protected boolean totalNumberOfTransformThreadsExceeded() {
		int queueLength = fSemaphore.getQueueLength();

		if (queueLength > 0)
			fDebugLogger.debug("LDAP server: " + fServerID + ". " + queueLength + " transform threads are waiting in queue."
					+ " Max active/total (" + fMaxActiveTransformThreads + "/" + fMaxTotalTransformThreads + ")");

		// With the defaults of 3 active and 5 total, a queue of 2 gives 5, which is not exceeded,
		// while a queue of 3 gives 6, which is exceeded.
		if (queueLength + fMaxActiveTransformThreads > fMaxTotalTransformThreads) {
			String errorMsg = "Failed to process LDAP changes. Maximum number of LDAP transform threads was exceeded.";
			setGlideStatus(fThreadName, errorMsg, "error");
			setErrorStatus(errorMsg);
			return true;
		}

		return false;
	}

	@SuppressWarnings("rawtypes")
	protected Hashtable setup() {
		fMaxActiveTransformThreads = GlideProperties.getInt(LDAP_LISTENER_MAX_ACTIVE_TRANSFORM_THREADS,
				DEFAULT_MAX_ACTIVE_TRANSFORM_THREADS);
		fMaxTotalTransformThreads = GlideProperties.getInt(LDAP_LISTENER_MAX_TOTAL_TRANSFORM_THREADS,
				DEFAULT_MAX_TOTAL_TRANSFORM_THREADS);

		if (fSemaphore == null)
			fSemaphore = new Semaphore(fMaxActiveTransformThreads);
		else
			fSemaphore.setMaxSize(fMaxActiveTransformThreads);

		fTransformQueue.setSemaphore(fSemaphore, fMaxTotalTransformThreads);

		// Load the Configuration data
		fLdap = getLDAP();
		fLdap.setConfigID(fServerID);
		if (fLdap.getConfig() == null) {
			return null;
		}

		setConfig();
		// The configured interval is in minutes, e.g. 5 becomes 300000 ms, and is used both for
		// the per-notification timer and for the batch flush time.
		fLdapListenTimeout = fConfig.getListenInteral() * 60 * 1000;
		fOUValues = fConfig.getUserOUList();
		fGroupOUValues = fConfig.getGroupOUList();

		Hashtable env = fLdap.setup();

		if (env == null)
			setGlideStatus(fThreadName, "LDAP connection not defined", WARNING);

		return env;
	}

	/**
	 * Error text is passed through cleanMessage and stored under the last-error status key rather
	 * than the thread's main key.
	 */
	protected void setErrorStatus(String message) {
		message = CommonLDAPUtil.cleanMessage(message);
		setGlideStatus(fThreadNameLastError, message, "error");
	}

	@SuppressWarnings("rawtypes")
	protected boolean chkUser(Hashtable record) {

		// Look for the appropriate user mapping for this OU
		String dn = (String) record.get("dn");

		fTargetOU = CommonLDAPUtil.validOU(fLdap, dn, fOUValues);
		if (fTargetOU == null)
			return false;

		AbstractLDAPTarget lt = fConfig.getUserTarget(fTargetOU);
		if ((lt == null) || (!lt.active()))
			return false;
		// check object
		if (!objectOK(dn, lt.getInitialQuery()))
			return false;
		addTransformEntry(lt, dn);
		return true;
	} // end chkUser()

	@SuppressWarnings("rawtypes")
	protected boolean chkGroup(Hashtable record) {

		// Look for the appropriate group mapping for this OU
		String dn = (String) record.get("dn");
		// Unlike users, groups fall back to a default filter through getGroupQuery, so a group
		// entry is always checked against the directory.
		fTargetOU = CommonLDAPUtil.validOU(fLdap, dn, fGroupOUValues);

		if (fTargetOU == null)
			return false;

		AbstractLDAPTarget lt = fConfig.getGroupTarget(fTargetOU);
		if ((lt == null) || (!lt.active()))
			return false;
		// check object
		String groupQuery = getGroupQuery(lt);
		if (!objectOK(dn, groupQuery))
			return false;

		addTransformEntry(lt, dn);
		return true;
	} // end chkGroup()

	/**
	 * Status and log entries are written only when the queue accepts the DN, but the batch timer
	 * is checked either way.
	 */
	protected void addTransformEntry(AbstractLDAPTarget lt, String dn) {
		if (fTransformQueue.add(lt.getID(), dn)) {
			setGlideStatus(fThreadNameLastChange, dn, INFO);
			logInfo("Notified and will transform change to " + dn);
		}
		checkTransformTime();
	}

	/**
	 * The stopwatch starts on the first call after a transform, so a batch is flushed once it has
	 * been collecting for longer than the listen interval.
	 */
	protected void checkTransformTime() {
		if (fStopWatch == null) {
			fStopWatch = new StopWatch();
			fStopWatch.start();
		}
		long time = fStopWatch.getTime();
		if (time > fLdapListenTimeout) {
			transform();
		}
	}

	protected String getGroupQuery(AbstractLDAPTarget lt) {
		String groupQuery = lt.getInitialQuery();
		// An empty initial query falls back to matching objectclass group.
		if (StringUtil.nil(groupQuery))
			groupQuery = "(objectclass=group)";
		return groupQuery;
	}

	/**
	 * Determine if an LDAP object is valid by searching for it with the defined query.
	 *
	 * @param dn
	 *            The DN of the object
	 * @param filter
	 *            The filter used to look up the object
	 * @return True if the object exists and matches the defined query. False if not.
	 */
	protected boolean objectOK(String dn, String filter) {
		// With no filter there is nothing to test, so the entry is accepted without a search.
		if (StringUtil.nil(filter))
			return true;

		boolean answer = false;
		try {
			SearchControls ctls = new SearchControls();
			ctls.setReturningObjFlag(true);
			ctls.setReturningAttributes(new String[] {});
			// An object-scope search tests only the entry itself against the filter, and no
			// attributes are returned.
			ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

			String edn = StringUtil.escapeLDAPDN(dn);
			NamingEnumeration results = fCtxValid.search(edn, filter, ctls);
			if (results.hasMore())
				answer = true;
			results.close();
		} catch (Exception e) {
			String exceptionMessage = e.getMessage();
			// Read timeouts are logged only in verbose mode, while other errors are always logged.
			boolean suppressLogging = !fLdap.verbose() && exceptionMessage != null
					&& exceptionMessage.startsWith(READ_TIMED_OUT_EXCEPTION_MESSAGE);
			if (!suppressLogging) {
				logValidationException(dn, filter, e);
			}
			if (fCtxValid != null) {
				// certain scenarios (such as when the context has since timed
				// out)
				// cause the call to close() to result in an exception, which is
				// safe to ignore.
				try {
					fCtxValid.close();
				} catch (NamingException e1) {
				}
			}
			// Clearing the context makes ldapListen open a new validation context for the next DN.
			fCtxValid = null;
		}
		return answer;
	}

	private void logValidationException(String dn, String filter, Exception e) {
		Log.error("LDAP exception validating object:" + e.getMessage(), e);

		if (fLdap.verbose()) {
			Log.error("Exception dn=" + dn);
			Log.error("Exception filter=" + filter);
		}
	}

	protected void logInfo(String msg) {
		fLDAPLogger.logInfo("LDAP Listener for " + getServerName() + ":" + msg);
	}

	/**
	 * Returns an empty string when no LDAP object or config is loaded yet, so log prefixes still
	 * build.
	 */
	protected String getServerName() {
		String answer = "";
		if (fLdap == null)
			return answer;
		if (fLdap.getConfig() == null)
			return answer;
		return fLdap.getConfig().getName();
	}

	/**
	 * Closes both contexts, ignoring close errors, and nulls them so the next cycle opens fresh
	 * ones, then stops the timer.
	 */
	protected void terminate(LDAPTimer timer) {

		if (!fRestarting)
			Log.warn("LDAP listening terminated");
		try {
			if (fCtxEvent != null)
				fCtxEvent.close();
		} catch (NamingException e) {
		}
		try {
			if (fCtxValid != null)
				fCtxValid.close();
		} catch (NamingException e) {
		}

		fCtxEvent = null;
		fCtxValid = null;
		timer.end();
		timer.checkInterrupted();
	}

	protected void updateQueueSize() {
		// Publishes the number of transform threads waiting on the semaphore as the queue size
		// status.
		setGlideStatus(fThreadNameQueueSize, "" + fSemaphore.getQueueLength(), INFO);
	}

}
