package com.glide.util;

import com.glide.logging.GlideLogLogger;
import com.glide.logging.InjectableLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counting logger for logging events.  Upon construction, it accepts a given logging
 * strategy and caps on the number of unique event keys to count.  Logs to the
 * GlideLog logger by default however a logger implementation may be injected instead.
 * Format strings are accepted for each log and the compound log representing all of the events logged.
 * If a name is given, it is included as the default leading component of each message between brackets.
 * If not, then the name is omitted and this part of the default message is not present.
 * These format strings have the following default values.
 *<pre>
 * With name (A name is supplied in the constructor): [%1$s] uniqueEvents=%2$d<br/>
 *     Event log format: [%1$s] event=%2$s, count=%4$d, ms=%5$d: %3$s
 * With no name (null or empty): uniqueEvents=%2$d<br/>
 *     Event log format: event=%2$s, count=%4$d, ms=%5$d: %3$s
 *</pre>
 *
 * <p>Positional parameters with regard to formatting and default parameter order:
 * <ol>
 * <li>Name</li>
 * <li>Event Key</li>
 * <li>Optional message supplied at log event time</li>
 * <li>Count of the number of events logged for the given key</li>
 * <li>Milliseconds since the last logged event</li>
 * </ol>
 *
 * <p>The compound log of all events is not impacted directly by the log strategy and the maximum number of
 * keys; however, in periodic mode, this recurring log is scheduled to take this into account.
 */
public class EventCountingLogger
implements InjectableLogger {

	/**
	 * Argument positions are fixed by getLogEventMessage: 1 name, 2 key, 3 message, 4 count, 5
	 * milliseconds.
	 */
	public static final String DEFAULT_FORMAT_STRING_NO_NAME = "event=%2$s, count=%4$d, ms=%5$d: %3$s";
	public static final String DEFAULT_FORMAT_STRING = "[%1$s] " + DEFAULT_FORMAT_STRING_NO_NAME;
	
	// [name][:[strategy][(value)]][:maxKeys]
	// 1 = name
	// 2 = strategy enumeration
	// 3 = threshold or period value
	// 4 = max keys
	private static final Pattern CONFIG_REGEX = 
			Pattern.compile("^([^:]*?)(?::(?:([A-Za-z_]*?)(?:\\((\\d+)\\))?)?)?(?::(\\d+))?$");
	/**
	 * A threshold of 1 would make the PROGRESSIVE loop multiply by 1 and never pass the count.
	 */
	private static final int MIN_THRESHOLD = 2;
	private static final int MIN_PERIOD = 1;
	
	// --- private ---
	private String fName;
	private final Strategy fStrategy;
	private int fMaxKeys;
	private int fThreshold;
	private int fPeriod;
	private long fNextLogMillis;
	/**
	 * Null means there is no key limit. Otherwise it holds how many new keys may still be added.
	 */
	private AtomicInteger fAvailableSlots;
	// --- protected ---
	protected final InjectableLogger fLogger;
	protected ConcurrentMap<Object, Number> fCounts;
	/**
	 * Until the first log, elapsed times are measured from construction.
	 */
	protected long fLastEventLoggedMillis = System.currentTimeMillis();
	protected String fFormat;

	/**
	 * Default type for consumers of EventCountingLogger. Unnamed EVERY logger.
	 */
	public EventCountingLogger() { 
		this(null, null);
	}
	
	/**
	 * Alternate constructor for creating a counting logger.
	 * @param config
	 * 		Optional name followed by the log configuration, for example: name:THRESHOLD(10)
	 * 		A colon is required before the strategy.
	 * 
	 * This value may be suffixed by max keys as a colon followed by integer or blank.
	 */
	public EventCountingLogger(String config) {
		this(config, null);
	}
	
	/**
     * Alternate constructor for creating a counting logger.
     * @param config
     *    Optional name followed by the log configuration, for example: name:THRESHOLD(10)
     *    A colon is required before the strategy.
     * 
     * This value may be suffixed by max keys as a colon followed by integer or blank.
     * 
     * @param logger
     *    Logger to receive the messages.
     */
	public EventCountingLogger(String config, InjectableLogger logger) {
		
		fLogger = (logger == null ? new GlideLogLogger() : logger);
		// A null config is treated as empty, which gives an unnamed EVERY logger.
		if (config == null) {
			config = "";
		}

		// Create a matcher and check for matching protocol.
		final Matcher m = CONFIG_REGEX.matcher(config);
		if (!m.find()) {
			throw new IllegalArgumentException("Illegal config: " + config);
		}
		
		// Example: "db:THRESHOLD(10):50" gives name "db", strategy THRESHOLD, value 10 and max
		// keys 50. "db::50" gives an empty strategy, and so EVERY.
		fName = m.group(1);
		// fStrategy must be set before setThreshold and setPeriod, which do nothing for other
		// strategies.
		fStrategy = Strategy.getStrategyFor(m.group(2));
		
		// Update threshold or period.
		int prop = 0;
		switch (fStrategy) {
		case THRESHOLD:
		case PROGRESSIVE:
			try {
				prop = Integer.parseInt( m.group(3) );
			} catch (NumberFormatException | NullPointerException e) {
				// ignore (threshold is zero)
			}
			// A missing value, or digits too large for an int, leaves 0. setThreshold then raises
			// it to MIN_THRESHOLD.
			setThreshold(prop);
			break;
		case PERIODIC:
			try {
				prop = Integer.parseInt( m.group(3) );
			} catch (NumberFormatException | NullPointerException e) {
				// ignore (period is zero)
			}
			setPeriod(prop);
			break;
		// NONE, ONCE and EVERY take no value, so a config such as "ONCE(5)" is rejected.
		default:
			// Other strategies take no value.
			if (m.group(3) != null) {
				throw new IllegalArgumentException("Illegal config: " + config);
			}
			break;
		}
		
		// Max key count as part of the name, strategy settings.
		try {
			// With no max-keys part, fMaxKeys stays 0, meaning unlimited.
			fMaxKeys = Integer.parseInt( m.group(4) );
		} catch (NumberFormatException | NullPointerException e) {
			// ignore (max keys is zero)
		}
		
		// Must run last, because it reads fMaxKeys and the period set above.
		resetCounts(); 
	}

	public EventCountingLogger(String name, Strategy strategy, int maxKeys) {
		this(name, strategy, maxKeys, null);
	}
	
	/**
	 * Constructor for creating a counting logger.
	 * 
	 * @param name
	 * 	  	   This name will be displayed in the log as [name].
	 * @param strategy
	 * 		   Desired strategy
	 * @param maxKeys
   	 * 		   Maximum number of keys (unique events) (&le;0 for unlimited)
	 * @param logger
	 * 		   Logger to receive the messages.
	 */
	public EventCountingLogger(String name, Strategy strategy, int maxKeys, InjectableLogger logger) {
		fName = name;
		fStrategy = strategy;
		fMaxKeys = maxKeys;
		fLogger = (logger == null ? new GlideLogLogger() : logger);
		// Only the setter matching the strategy has an effect. It gives the minimum, and the other
		// setting stays 0.
		setThreshold(0);
		setPeriod(0);
		resetCounts();
	}
	
	/**
	 * Returns the name as provided in the constructor.
	 */
	public String getName() {
		return fName;
	}
	
	/**
	 * Updates the name.
	 */
	public void setName(String name) {
		fName = name;
	}
	
	/**
	 * Returns the maximum number of keys to count.
	 * Will always be less than or equal to zero if having no restriction on count of keys.
	 */
	public int getMaxKeys() {
		return fMaxKeys;
	}

	/**
	 * Updates the maximum number of keys to count (&le;0 for unlimited).  This also resets the counter.
	 */
	public void setMaxKeys(int maxKeys) {
		fMaxKeys = maxKeys;
		resetCounts();
	}

	/**
	 * Returns the threshold, a setting used with the THRESHOLD and PROGRESSIVE strategies.
	 */
	public int getThreshold() {
		return fThreshold;
	}
	
	/**
	 * Updates the threshold to track &gt;= {@value #MIN_THRESHOLD}.
	 */
	public void setThreshold(int threshold) {
		if (getStrategy() == Strategy.THRESHOLD || getStrategy() == Strategy.PROGRESSIVE) {
			fThreshold = (threshold < MIN_THRESHOLD ? MIN_THRESHOLD : threshold);
		}
	}

	/**
	 * Returns the period, a setting used with the PERIODIC strategy.
	 */
	public int getPeriod() {
		return fPeriod;
	}

	/**
	 * Updates the period to track &gt;= {@value #MIN_PERIOD}.
	 */
	public void setPeriod(int period) {
		if (getStrategy() == Strategy.PERIODIC) {
			fPeriod = (period < MIN_PERIOD ? MIN_PERIOD : period);
		}
	}
	
	/**
	 * Returns the log strategy as indicated during construction.
	 */
	public Strategy getStrategy() {
		return fStrategy;
	}
	
	/**
	 * Returns the format string to apply against each log.
	 * 
	 * Default string includes positional parameters ( &#37;1$s = name ... &#37;5$d = milliseconds).
	 * See {@link EventCountingLogger}
	 */
	public String getFormatString() {
		// A null name and the name that StringUtil.nil accepts both choose the format without the
		// bracketed name.
		return fFormat != null
				? fFormat
				: StringUtil.nil( getName() )
					? DEFAULT_FORMAT_STRING_NO_NAME
					: DEFAULT_FORMAT_STRING;
	}
	
	/**
	 * Set the message format.
	 * See {@link EventCountingLogger}
	 */
	public void setFormatString(String format) {
		fFormat = format;
	}
	

	@Override
	public void error(String message) {
		fLogger.error(message);
	}

	@Override
	public void error(String message, Throwable t) {
		fLogger.error(message, t);
	}

	@Override
	public void error(Throwable t) {
		fLogger.error(t);
	}

	public void error(Object key, String message) {
		String s = logEvent(key, message);
		if (s != null) {
			fLogger.error(s);
		}
	}

	@Override
	public void warn(String message) {
		fLogger.warn(message);
	}

	@Override
	public void warn(String message, Throwable t) {
		fLogger.warn(message, t);
	}

	@Override
	public void warn(Throwable t) {
		fLogger.warn(t);
	}

	public void warn(Object key, String message) {
		String s = logEvent(key, message);
		if (s != null) {
			fLogger.warn(s);
		}
	}

	@Override
	public void info(String message) {
		// The message is used as the event key, so identical messages are counted together.
		info(message, "");
	}

	@Override
	public void info(String message, Throwable t) {
		// The exception class name becomes the key, so events are counted per exception type. With
		// no throwable, the message itself is the key.
		info((t == null ? message : t.getClass().getName()), message);
	}

	@Override
	public void info(Throwable t) {
		if (t != null) {
			info(t.getClass().getName(), t.getMessage());
		}
	}

	@Override
	public void infoNoBroadcast(String message) {
		infoNoBroadcast(message, "");
	}
	
	public void info(Object key, String message) {
		String s = logEvent(key, message);
		if (s != null) {
			fLogger.info(s);
		}
	}

	public void infoNoBroadcast(Object key, String message) {
		String s = logEvent(key, message);
		if (s != null) {
			fLogger.infoNoBroadcast(s);
		}

	}

	/**
	 * Reset and re-initialize the count map.
	 */
	public void resetCounts() {
		if (fMaxKeys > 0) {
			// Example: maxKeys 3 lets three distinct keys be counted. Further new keys are dropped
			// until the next reset.
			fAvailableSlots = new AtomicInteger(fMaxKeys);
		} else {
			fAvailableSlots = null;
		}
		// A new map replaces the old one, so a map already handed out by getCountsAndReset is no
		// longer written by later events.
		fCounts = new ConcurrentHashMap<Object, Number>();
		if (getPeriod() > 0) {
			// The period is in seconds. A period of 5 schedules the next log 5000 ms ahead.
			fNextLogMillis = System.currentTimeMillis() + (1000 * getPeriod());
		}
	}

	/**
	 * Returns the current counts and resets the count map.
	 */
	public Map<Object, Number> getCountsAndReset() {
		Map<Object, Number> counts = fCounts;
		resetCounts();
		return counts;
	}

	/**
	 * Logs counts at INFO level and resets the counter.
	 */
	public void logCountsAndReset() {
		logCounts(getCountsAndReset());
	}

	/**
	 * Logs counts at INFO level.
	 */
	public void logCounts() {
		logCounts(fCounts);
	}

	/**
	 * Logs supplied counts at INFO level (and does &lt;B&gt;not&lt;/B&gt; reset the counts).
	 * @param counts
	 * 		The counts to log
	 */
	public void logCounts(Map<Object, Number> counts) {
		fLogger.info(getCountsLog(counts));
	}

	/**
	 * Returns the compound log message for the supplied counts and records the time of this log.
	 * 
	 * @param counts
	 * 		The map supplied by keys and counts which is used to create the formatted string.
	 * 		The intention here would be that {@link #getCountsAndReset()} would be passed here.
	 * @return
	 * 		String constructed from the supplied map and the current elapsed time.
	 */
	public String getCountsLog(Map<Object, Number> counts) {
		String s = getLogCountsMessage(counts);
		fLastEventLoggedMillis = System.currentTimeMillis();
		if (getPeriod() > 0) {
			fNextLogMillis = fLastEventLoggedMillis + (1000 * getPeriod());
		}
		return s;
	}

	/**
	 * Counts the supplied event and returns a formatted string if it should be logged, otherwise null. 
	 * @param key
	 * 		The key to record.
	 * @param message
	 * 		The message to incorporate (optional this may contain additional non-tracked data).
	 */
	protected synchronized String logEvent(Object key, String message) {
		// New keys are only counted while slots remain (when a key limit is set).
		final Function<Object,AtomicLong> mappingFunction = (k) -> (
			fAvailableSlots != null && fAvailableSlots.getAndDecrement() <= 0
				? null
				: new AtomicLong());

		// The mapping function runs only for absent keys. When it returns null nothing is stored,
		// so a key over the limit is neither counted nor logged. Each such attempt drives the slot
		// counter further below zero.
		final AtomicLong count = (AtomicLong) fCounts.computeIfAbsent(key, mappingFunction);
		if (count != null) {
			long v = count.incrementAndGet();
			if ( shouldLogEvent(key, v) ) {
				long now = System.currentTimeMillis();
				String s;
				
				if (getStrategy() == Strategy.PERIODIC) {
					// PERIODIC returns a summary of every key, including this event, and starts a
					// fresh map.
					s = getLogCountsMessage( getCountsAndReset() );
				} else {
					s = getLogEventMessage(getName(), key, message, v, (now-fLastEventLoggedMillis));
				}

				fLastEventLoggedMillis = now;
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Indicates if the supplied key should be logged.  
	 * This supports the threshold, period and progressive strategies 
	 */
	protected boolean shouldLogEvent(Object key, long count) {
		boolean match = false;
		switch (fStrategy) {
		case THRESHOLD:
			// Example: with threshold 10, counts 1, 10, 20, 30 … are logged.
			match = (count == 1 || count % getThreshold() == 0);
			break;
		case PROGRESSIVE:
			if (count == 1) {
				match = true;
			} else {
				long t = getThreshold();
				// Example: with threshold 10, counts 1, 10, 100, 1000 … are logged. This ends only
				// because the threshold is at least 2.
				for(long i = t; i <= count; i *= t) {
					if (i == count) {
						match = true;
						break;
					}
				}
			}
			break;
		case PERIODIC:
			// The decision ignores the key and count. The first event after the deadline triggers
			// the summary and moves the deadline forward.
			if (System.currentTimeMillis() >= fNextLogMillis) {
				fNextLogMillis = System.currentTimeMillis() + (1000 * getPeriod());
				match = true;
			}
			break;
		case EVERY:
			match = true;
			break;
		case ONCE:
			match = (count == 1);
			break;
		case NONE:
		default:
			break;
		}
		return match;
	}
			
	/**
	 * Returns a formatted string containing parameters as positional parameters. 
	 * @param name
	 * 		Name.
	 * @param key
	 * 		The key to record.
	 * @param message
	 * 		The message to incorporate (optional this may contain additional non-tracked data). 
	 * @param count
	 * 		The number of times this particular key has been tracked since being reset.
	 * @param milliseconds
	 * 		The number of milliseconds that have elapsed since the last event was logged.
	 */
	protected String getLogEventMessage(String name, Object key, String message, long count, long milliseconds) {
		return String.format(getFormatString(), 
				name, 
				key, 
				(message == null ? "" : message), 
				count, 
				milliseconds);
	}
	
	/**
	 * Returns a formatted compound message for all events that have been logged.
	 * @param counts
	 * 		The map supplied by keys and counts which is used to create the formatted string.
	 * 		The intention here would be that {@link #getCountsAndReset()} would be passed here.
	 * @return
	 * 		String constructed from the supplied map and the current elapsed time.
	 */
	protected String getLogCountsMessage(Map<Object, Number> counts) {
		int eventCount = counts.size();
		// With no events there is no message, and null is returned.
		if (eventCount == 0) {
			return null;
		}
		// All lines in the summary share one elapsed time, measured since the last log.
		long ms = (System.currentTimeMillis() - fLastEventLoggedMillis);
		String nl = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder(200);
		if (! StringUtil.nil( getName() )) {
			sb.append('[').append( getName()).append("] ");
		}
		sb.append("uniqueEvents=").append(eventCount);
		for(Map.Entry<Object, Number> e : counts.entrySet()) {
			sb.append(nl).append( getLogEventMessage(getName(), e.getKey(), "", e.getValue().longValue(), ms));
		}
		return sb.toString();
	}

	/**
	 * EventCountingLogger log strategies:<br/>
	 * <ul>
	 * <li>NONE: Does not log</li>
	 * <li>ONCE: Only log the first request</li>
	 * <li>EVERY: Log each request individually</li>
	 * <li>THRESHOLD: Log the first request and every threshold per key</li>
	 * <li>PROGRESSIVE: Log the first request and every count that is a power of the threshold</li>
	 * <li>PERIODIC: Shows totals for multiple event keys across time</li>
	 * </ul>
	 */
	public enum Strategy {
		/**
		 * Does not log
		 */
		NONE, 
		
		/**
		 * Only log the first request
		 */
		ONCE, 
		
		/**
		 * Log each request individually
		 */
		EVERY, 
		
		/**
		 * Log the first request and every threshold per key
		 */
		THRESHOLD, 
		
		/**
		 * Log the first request and every count that is a power of the threshold
		 */
		PROGRESSIVE,
		
		/**
		 * Shows totals for multiple event keys across time
		 */
		PERIODIC;
		
		/**
		 * Matching is case-insensitive. Null or unknown names give EVERY.
		 */
		public static Strategy getStrategyFor(String s) {
			try {
				return valueOf(s.toUpperCase());
			} catch (IllegalArgumentException | NullPointerException e) {
				return EVERY;
			}
		}
	}
}
