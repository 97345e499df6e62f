/*
 * Static logging front end over the java.util.logging logger named "glide", also callable from
 * scripts. Class initialization makes sure that logger has handlers, taken from a property list if
 * the container set none, and puts one shared formatter on all of them. Debug, warning and error
 * messages get a prefix before reaching the logger. Unless a NoBroadcast variant is used, each
 * message is then passed to listeners held in one LogListeners instance, whose gates can suppress
 * info, debug, error and Throwable warnings. Error logging first drops exceptions matched by two
 * ignore-list properties, and guards each thread against logging errors re-entrantly.
 */
package com.glide.util;

import com.glide.robustness.util.StacktraceUtil;
import com.glide.script.api.GlideScriptable;
import com.glide.sys.TransactionCancelledException;
import com.glide.sys.TransactionCancelledLoopException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

@GlideScriptable(name="GlideLog")
public class Log implements IConstants {

	/**
	 * Prepended to logger output of the warning methods; the broadcast copy of a string warning
	 * goes to listeners without it.
	 */
	public static final String WARNING_PREFIX = "*** WARNING *** ";

	/**
	 * Prepended only to the logger copy of a debug message; listeners receive the bare message.
	 */
	public static final String DEBUG_PREFIX = "DEBUG: ";

	/**
	 * Prepended to the logger copy of an error; broadcastError builds its own text from the
	 * unprefixed message.
	 */
	public static final String ERROR_PREFIX = "*** ERROR *** ";
	
	/**
	 * Property listing exception class names that isIgnoredException(String) matches by exact name
	 * against the error and each of its causes.
	 */
	private static final String GLIDE_CLIENT_ABORT_EXCEPTION_NAMES = "glide.client_abort_exception_names";

    /**
     * Property listing exception class names that isInstanceOfIgnoredClass matches by type, so
     * subclasses of a listed class are ignored too.
     */
    static final String GLIDE_LOG_IGNORE_EXCEPTION_NAMES = "glide.log_ignore_exception_names";
    
    /* This is our global application logger instance. */
    private static final String GLIDE_LOGGER_NAME = "glide"; 
    /**
     * Handler class names, comma separated, used only when the container has attached no handler
     * to the logger.
     */
    private static final String PROPERTY_GLIDE_LOG_HANDLERS = "glide.log.handlers";
    private static final String PROPERTY_GLIDE_LOG_FORMATTER = "glide.log.formatter";
    private static final String GLIDE_LOG_HANDLERS_DEFAULT = "java.util.logging.ConsoleHandler";
    /**
     * Fallback for the formatter property; getFormatterInstance also uses this class when the
     * named one can't be loaded or created.
     */
    private static final String GLIDE_LOG_FORMATTER_DEFAULT = DefaultLogFormatter.class.getName();
    /**
     * Shared by every method here; handlers added or removed through addFileHandler and
     * removeFileHandler go on this same logger.
     */
    private static final Logger fLogger = Logger.getLogger(GLIDE_LOGGER_NAME);
    
    /**
     * Counts only errors that pass the re-entrancy, ignore and gate checks in error0; updated
     * under the class lock in countErrors.
     */
    private static int fErrorCount;
    
    
    /* This is the Formatter we will use for our Handlers.  Its class is read from the property */
    /* PROPERTY_GLIDE_LOG_FORMATTER, falling back to GLIDE_LOG_FORMATTER_DEFAULT                */
    private static Formatter fFormatter;

    /**
     * Declared before fFiler because static fields initialize in textual order and the LogFiler
     * constructor registers itself through this instance; reversed, it would find null.
     */
    private static final LogListeners fListeners = new LogListeners();
    
    /**
     * Per-thread flag set while error0 is writing, so an error raised by a handler or listener
     * during that write is not logged recursively; null means not logging.
     */
    private static final ThreadLocal<Boolean> fIsLogging = new ThreadLocal<Boolean>();

    /**
     * Synchronized list because decorators may be added from any thread; info0 still locks it
     * explicitly, since iterating a synchronized list requires the caller to hold its lock.
     */
    private static final List<ILogMessageDecorator> fLogMsgDecorators = Collections.synchronizedList(new ArrayList<ILogMessageDecorator>());

    /**
     * Created during class initialization, before adjustHandlers runs in the static block; if the
     * file property is set it registers as an info, error and warning listener.
     */
    static LogFiler fFiler = new LogFiler();

	private static final GlideProperty fFiltered;

    static {
        // Runs after all field initializers above, so fLogger already exists; fFiltered is
        // assigned afterwards and is read only by developerFiltered.
        adjustHandlers();
        fFiltered = new GlideProperty("com.glide.util.Log.developer_filter"); 
    }

	/**
     * Ensures that the log handlers are configured as desired.
     */
    private static void adjustHandlers() {
        configureHandlersIfNoneExist();
        overrideFormatters();
    }

    /**
     * Ensures that there is at least one handler on the Logger.  If the container has not
     * configured any handlers, the handlers named by PROPERTY_GLIDE_LOG_HANDLERS are created
     * and added; otherwise the container's handlers are left in place.
     */
    private static void configureHandlersIfNoneExist() {
        // Copy of the array the logger returns; empty means the container configured nothing for
        // this logger.
        List<Handler> handlers = Lists.newArrayList(fLogger.getHandlers());
        if (handlers.isEmpty()) {
            System.out.println("Logger for 'glide' has not been configured by the container, configuring now:");
            // Splits on commas with any surrounding whitespace, so "a.B , c.D" gives two class
            // names; a name that fails to load or instantiate only skips that handler.
            String[] handlerStrings = GlideProperties.get(
                    PROPERTY_GLIDE_LOG_HANDLERS, GLIDE_LOG_HANDLERS_DEFAULT).split("\\s*,\\s*");
            for (String handlerString : handlerStrings) {
                Handler handler = null;
                try {
                    Class<?> clazz = Class.forName(handlerString);
                    handler = (Handler) clazz.newInstance();
                } catch (ClassNotFoundException e) { 
                    System.out.println("Unable to load logging handler: " + handlerString);
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    System.out.println("Unable to load logging handler: " + handlerString);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    System.out.println("Unable to load logging handler: " + handlerString);
                    e.printStackTrace();
                }
                if (handler != null) {
                    System.out.println("Configuring log handler: " + handlerString);
                    // Level ALL leaves level filtering to the logger itself.
                    handler.setLevel(Level.ALL);
                    fLogger.addHandler(handler);
                }
            }
            System.out.println("Setting useParentHandlers=false for Logger 'glide'");
            // Set whether or not any handler loaded, which keeps records away from the parent and
            // root loggers' handlers.
            fLogger.setUseParentHandlers(false);
        } else {
            System.out.println("Logger for 'glide' already configured by container. Only formatters will be adjusted:");
        }
    }

    /**
     * Sets the configured formatter on every handler of the logger.  This is done regardless
     * of whether the handlers were configured by the container or by us.
     */
    private static void overrideFormatters() { 
        List<Handler> handlers = Lists.newArrayList(fLogger.getHandlers());
        String formatterClassName = GlideProperties.get(
                PROPERTY_GLIDE_LOG_FORMATTER, GLIDE_LOG_FORMATTER_DEFAULT);
        // One formatter instance is created and shared by every handler; it is kept in fFormatter
        // so addFileHandler can reuse it.
        fFormatter = getFormatterInstance(formatterClassName);
        for (Handler handler : handlers) {
            System.out.println("Overriding formatter to: " + formatterClassName + " (for handler: " + 
                    handler.getClass().getName() + ")");
            handler.setFormatter(fFormatter);
        }
    }

    /**
     * Loads through the context class loader, unlike the handlers, which use Class.forName from
     * this class's loader. A missing class, a class that isn't a Formatter (the cast fails) or one
     * that can't be instantiated falls back to DefaultLogFormatter; other exceptions are not
     * caught here.
     */
    private static Formatter getFormatterInstance(String className) {
        // Use the context class loader to instantiate the formatter
        Formatter formatter;
        try {
            Class<?> formatterClass = Thread.currentThread().getContextClassLoader().loadClass(className);
            formatter = (Formatter) formatterClass.newInstance();
        } catch (ClassNotFoundException e) {
            formatter = new DefaultLogFormatter();
        } catch (ClassCastException e) {
            formatter = new DefaultLogFormatter();
        } catch (InstantiationException e) {
            formatter = new DefaultLogFormatter();
        } catch (IllegalAccessException e) {
            formatter = new DefaultLogFormatter();
        }
        return formatter;
    }

        
	@GlideScriptable
    public static void info(String msg) {
        info0(msg, true);
    }

	public static void infoNoBroadcast(String msg) {
		info0(msg, false);
	}
	
	/**
	 * Empty message, closed gate and developer filter each end the call before any decorator runs.
	 * Decorators apply in the order added, each receiving the previous one's output, and both the
	 * logger and listeners get the decorated text. Decorators are applied only here, not to debug,
	 * warning or error messages.
	 */
	private static void info0(String msg, boolean broadcast) {
        if (StringUtil.nil(msg))
            return;

        if(fListeners.gateClosed())
            return;
	
		if (developerFiltered(msg))
			return;
		
        synchronized (fLogMsgDecorators) {
            for (ILogMessageDecorator decorator : fLogMsgDecorators) {
                msg = decorator.decorateMessage(msg);
            }
        }
		fLogger.info(msg);
		if (broadcast)
			broadcastInfo(msg);
	}
	
	/**
	 * Filtering applies only while the developer_filter property is not false. A message is
	 * filtered when "/api/" or "/amb/" occurs after its first character, or "angular.do" starts at
	 * index 1 through 99; "GET /api/x" has "/api/" at index 4 and is dropped, while "/api/x" at
	 * index 0 is kept. Otherwise a thread name containing any of the four listed fragments is
	 * filtered.
	 */
	private static boolean developerFiltered(String msg) {
		if (fFiltered.isFalse())
			return false;
		
		if (msg.indexOf("/api/") > 0)
			return true;
		
		if (msg.indexOf("/amb/") > 0)
			return true;

		int i = msg.indexOf("angular.do");
		if ( i > 0 && i < 100)
			return true;

		String n=Thread.currentThread().getName();
		if (n==null)
			return false;

		if (n.indexOf("worker") > -1)
			return true;
		
		if (n.indexOf("Bayeux") > -1)
			return true;

		if (n.indexOf("AMB") > -1)
			return true;

		if (n.indexOf("record.watcher") > -1)
			return true;
		
		return false;
	}

    /**
     * Logs at info level with the debug prefix.
     **/
    @GlideScriptable
    public static void debug(String msg) {
        debug0(msg, true);
    }

    public static void debugNoBroadcast(String msg) {
        debug0(msg, false);
    }
    
    /**
     * Unlike info, there is no empty-message or developer-filter check; only a gate can suppress
     * it. The logger record is at INFO level, and listeners receive msg without DEBUG_PREFIX.
     */
    private static void debug0(String msg, boolean broadcast) {
        if(fListeners.gateClosed())
            return;

        fLogger.info(DEBUG_PREFIX + msg);
        if(broadcast)
            broadcastDebug(msg);
    }
	
	@GlideScriptable
    public static void error(String message) {
		error0(message, (Throwable) null, true);
	}

    /**
     * @see #errorNoBroadcast(String, Throwable)
     */
    @GlideScriptable
    public static void error(Throwable t) {
        // A throwable with no message is logged under its class name, so new
        // NullPointerException() gives "java.lang.NullPointerException".
        String m = t.getMessage();
        if (m == null)
            m = t.getClass().getName();
        error0(m, t, true);
    }

    @GlideScriptable
    public static void error(String message, Throwable t) {
        error0(message, t, true);
	}

	public static void errorNoBroadcast(String message) {
		error0(message, (Throwable) null, false);
	}
    /**
     * @see #errorNoBroadcast(String, Throwable)
     */
    public static void errorNoBroadcast(Throwable t) {
        // Same message fallback as error(Throwable), but listeners are not told.
        String m = t.getMessage();
        if (m == null)
            m = t.getClass().getName();
        error0(m, t, false);
    }
	
	public static void errorNoBroadcast(String message, Throwable t) {
		error0(message, t, false);
	} 
	
	/**
	 * Check order matters: the re-entrancy guard comes first so nothing, not even the ignore-list
	 * lookups, runs inside a nested call; a TransactionCancelledLoopException that is not ignored
	 * is rethrown to the caller even when a gate is closed; ignored exceptions and closed gates
	 * return silently without counting.
	 */
	private static void error0(String message, Throwable t, boolean broadcast) {
		
		if (alreadyLogging())
			return;
		
        if (isIgnoredException(t))
            return;

        if (t instanceof TransactionCancelledLoopException)
            throw (TransactionCancelledLoopException) t;
		
        if(fListeners.gateClosed())
            return;
        
        try {
            // Set before the logger and listeners run, so any error they log on this thread is
            // dropped by alreadyLogging; anything they throw is swallowed by the catch below.
            fIsLogging.set(Boolean.TRUE);
            
            countErrors();
            fLogger.log(Level.SEVERE, ERROR_PREFIX + message, t);

            if (broadcast)
    			broadcastError(message, t);            
        }
        catch(Throwable e) {
            // failures while logging an error are swallowed
            return;
        }
        finally {
            // Cleared in finally, after success and after a swallowed failure alike, so the next
            // error on this thread is logged.
            fIsLogging.set(null);
        }
	}

    /**
     * Treats an unset thread-local as false; error0 only ever stores TRUE or null.
     */
    private static boolean alreadyLogging() {
        Boolean o = fIsLogging.get();
        if (o == null)
            return false;

        return o;
    }
    
    /**
     * Only the exception's message is kept; no stack trace is written, and through warn(String)
     * the result is broadcast and passes no gate check.
     */
    public static void warn(String message, Throwable e) {
        warn(message + " : " + e.getMessage());
    }
    
    /**
     * Gated and never broadcast. Writes two WARNING records: one with the throwable attached, then
     * the stack text as the {0} parameter, which a formatter using Formatter.formatMessage
     * substitutes into the message.
     */
    public static void warn(Throwable e) {
        if(fListeners.gateClosed())
            return;
        
        fLogger.log(Level.WARNING, WARNING_PREFIX + e.getMessage(), e);
        String stack = getStackTrace(e);
        fLogger.log(Level.WARNING, WARNING_PREFIX + "{0}", stack);
    }

    /**
     * Writes straight to the LogFiler, bypassing the logger, gates, developer filter and other
     * listeners; nothing is written when no log file was configured.
     */
    public static void logFile(String msg) {
        fFiler.logInfoMessage(msg);
    }

    public static void dumpStack() {
    	dumpStack("Dump The Stack");
    }
    
    /**
     * The new Exception records the stack at this call, which warn(Throwable) then logs.
     */
    public static void dumpStack(final String msg) {
    	dumpStackWarn(new Exception(msg));
    }
    
    public static void dumpStackWarn(Exception e) {    	
    	try {
    		// Throwing and catching leaves the stack trace as recorded at construction; the caught
    		// exception goes to warn(Throwable).
    		throw e;
    	} catch (Exception ex){
    		warn(ex);
    	}
    }
    
    public static void dumpStackError(Exception e) {    	
    	try {
    		// Routed to error(Throwable), so the ignore lists, gates and re-entrancy guard apply,
    		// and the error is counted and broadcast when it passes them.
    		throw e;
    	} catch (Exception ex){
    		error(ex);
    	}
    }

	@GlideScriptable
	public static void warn (String message) {
		warn0(message, true);
	}
	
	public static void warnNoBroadcast(String message) {
		warn0(message, false);
		}
	
	public static void warnNoBroadcast(String message, Exception e) {
		// The exception contributes only its message.
		warn0(message + ": " + e.getMessage(), false);
	}

	/**
	 * @param message log message
	 * @param broadcast send message to listeners
	 */
	private static void warn0 (String message, boolean broadcast) {
	    	// No empty-message check and no gate: every call reaches the logger, and listeners get
	    	// the message without WARNING_PREFIX.
	    	fLogger.warning(WARNING_PREFIX + message);
			if (broadcast)
				broadcastWarning(message);
	    }

	public static void securityWarn(String message) {
		warn("Security restricted: " + message);
	}

    public static void securityWarnNoBroadcast(String message) {
		warnNoBroadcast("Security restricted: " + message);
	}
	
    /**
     * Synchronized on the class so concurrent increments of the static counter are not lost.
     */
    private static synchronized void countErrors() {
       fErrorCount++;
    }
    
    public static int getErrorCount() {
        return fErrorCount;
    }

	public static void broadcastInfo(String message) {
	    fListeners.broadcastInfo(message);
	}
	
	public static void broadcastWarning(String message) {
	    fListeners.broadcastWarning(message);
	}

	public static void broadcastDebug(String message) {
	    fListeners.broadcastDebug(message);
	}

	@GlideScriptable
    public static String getStackTrace(Throwable e) {
        // Null yields an empty string so callers can concatenate the result unconditionally.
        if (e == null)
            return "";
        return StacktraceUtil.getStackTrace(e.getStackTrace());
    }
	
	/**
	 * Builds the listener text from the unprefixed message: with e null, "Save failed" becomes
	 * "Save failed: no thrown error"; with an IOException("disk") it becomes "Save failed:
	 * java.io.IOException: disk: " followed by the stack text.
	 */
	public static void broadcastError(String message, Throwable e) { 
	    if (null == e)
	        fListeners.broadcastError(message + ": no thrown error");
	    else {
    		String stackTrace = getStackTrace(e);
    		fListeners.broadcastError(message + ": " + e.toString() + ": " + stackTrace);
	    }
    }
	
    /**
     * @see LogListeners#addListener(ILogListener)
     */
	public static void addListener(ILogListener listener) {
	    fListeners.addListener(listener);
    }

	/**
	 * @see LogListeners#removeListener(ILogListener)
	 */
	public static void removeListener(ILogListener listener) {
	    fListeners.removeListener(listener);
    }

    public static void addInfoListener(ILogInfoListener listener) {
        fListeners.addInfoListener(listener);
    }

    public static void removeInfoListener(ILogInfoListener listener) {
        fListeners.removeInfoListener(listener);
    }

    /**
     * A gate that reports closed suppresses info, debug, error and warn(Throwable) calls; warnings
     * given as strings do not consult gates.
     */
    public static void addLogGate(ILogGate gate) {
        fListeners.addLogGate(gate);
    }

    /**
     * @see #removeWarningListener(ILogWarningListener)
     */
    public static void addWarningListener(ILogWarningListener listener) {
        fListeners.addWarningListener(listener);
    }
    
    /**
     * Using a "copy on write" technique, unregisters the given listener.
     */
    public static void removeWarningListener(ILogWarningListener listener) {
        fListeners.removeWarningListener(listener);
    }

    /**
     * Using a "copy on write" technique, registers the given listener so that it can be called on another thread.
     */
    public static void addDebugListener(ILogDebugListener listener) {
        fListeners.addDebugListener(listener);
    }
  
    /**
     * Using a "copy on write" technique, unregisters the given listener.
     */
    public static void removeDebugListener(ILogDebugListener listener) {
        fListeners.removeDebugListener(listener);
    }

    /**
     * Using a "copy on write" technique, registers the given listener so that it can be called on another thread.
     */
    public static void addErrorListener(ILogErrorListener listener) {
        fListeners.addErrorListener(listener);
    }
    
    /**
     * Using a "copy on write" technique, unregisters the given listener.
     */
    @GlideScriptable
    public static void removeErrorListener(ILogErrorListener listener) {
        fListeners.removeErrorListener(listener);
    }

	/**
	 * Certain exceptions are useless to log because they occur when the user aborts the page. This is a list of 
	 * them to ignore.
	 */
	private static boolean isIgnoredException(Throwable t) {
	    // Null means there is no exception, so nothing is ignored; error(String) relies on this.
	    if (t == null)
	        return false;
	    
	    // Transformer and SAX exceptions hold a wrapped exception outside the cause chain, so the
	    // wrapped one is checked recursively by the same rules.
	    if (t instanceof TransformerException) {
	        TransformerException te = (TransformerException) t;
	        if (isIgnoredException(te.getException()))
	            return true;
	    }
	    if (t instanceof SAXException) {
	        SAXException se = (SAXException) t;
	        if (isIgnoredException(se.getException()))
	            return true;
	    }

	    // Any TransactionCancelledException, including subclasses, is ignored regardless of the
	    // properties.
	    if (t instanceof TransactionCancelledException) {
	        return true;
	    }

		if (isIgnoredException(t.getClass().getName()))
            return true;
        
        if (isInstanceOfIgnoredClass(t))
            return true;

        // Causes are compared by exact class name only, not by the subclass rule. The walk returns
        // false after examining 101 causes, which bounds a chain that loops back on itself.
        int depth = 0;
        while ((t = t.getCause()) != null) {
            if (depth++ > 100)
                return false; // circular ref?
            if (isIgnoredException(t.getClass().getName()))
                return true;
        }
	    
        return false;
	    
	}

    /**
     * Each listed name is loaded through the throwable's own class loader without initializing it,
     * and matches if the throwable is that class or a subclass; names that don't resolve are
     * skipped. For a bootstrap class getClassLoader() is null, and Class.forName then searches the
     * bootstrap loader.
     */
    static boolean isInstanceOfIgnoredClass(Throwable t) {
        String ignore = GlideProperties.get(GLIDE_LOG_IGNORE_EXCEPTION_NAMES);
        if (StringUtil.nil(ignore))
            return false;
        Class c = t.getClass();
        ClassLoader cl = c.getClassLoader();
        List<String> parts = StringUtil.split(ignore, true);
        for (String part : parts) {
            try {
				if (Class.forName(part, false, cl).isAssignableFrom(c)) // not bothering to init classes
				    return true;
			} catch (ClassNotFoundException e) {
				// eat, it is ok
			}
        }
        return false;
    }

    private static boolean isIgnoredException(String exception) {
        // Exact, case-sensitive equality against each listed name, so the full package-qualified
        // name must match.
        String n = GlideProperties.get(GLIDE_CLIENT_ABORT_EXCEPTION_NAMES);
        List<String> parts = StringUtil.split(n, true);
		for (String part : parts) {
			n = part;
            if (exception.equals(n))
                return true;
        }
        return false;
    }
   
    /**
     * Appended after existing decorators; info0 applies them in this order.
     */
    public static void addLogDecorator(ILogMessageDecorator stackTraceLogDecorator) {
        fLogMsgDecorators.add(stackTraceLogDecorator);
    }

    /**
     * Adds the given FileHandler as a handler for this logger.
     */
    static void addFileHandler(FileHandler handler, Formatter formatter, Filter filter){
        // Without its own formatter the handler gets the formatter shared by the startup handlers;
        // a null filter leaves the handler's filter unchanged.
        if(formatter == null){
            // Use the default formatter
            handler.setFormatter(fFormatter);
        }
        else{
            handler.setFormatter(formatter);
        }
        if (filter != null) {
            handler.setFilter(filter);
        }
        fLogger.addHandler(handler);
    }

    /**
     * Removes the given FileHandler as a handler for this logger.  It closes the
     * FileHandler so that the log file is released.
     */
    static void removeFileHandler(FileHandler handler){
        // Closed before removal, releasing the file; LogFileHandler.deActivate relies on this so
        // activate can reopen it later.
        handler.close();
        fLogger.removeHandler(handler);
    }
    
}
