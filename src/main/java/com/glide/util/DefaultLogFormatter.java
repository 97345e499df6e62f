/*
 * java.util.logging Formatter that writes one line per record: timestamp, milliseconds in
 * parentheses, thread name, level and message, followed by the stack trace when the record carries
 * a throwable.
 */
package com.glide.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DefaultLogFormatter extends Formatter
{
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public DefaultLogFormatter()
  {
  }

  /**
   *  Format the given LogRecord.
   */
  @Override
  public String format(LogRecord m)
  {
	long logMillis = m.getMillis();
	
    Date dt = new Date(logMillis);
    // The MM/dd/yy HH:mm:ss.SSS text is split at its only dot: 03/04/21 13:05:09.042 gives
    // 03/04/21 13:05:09 and (042).
    String[] dateArray = DateUtil.getDateAndTimeAndMS(dt).split("\\.");
    
    // INFO records carry no level tag; every other level adds its name and a space.
    String level = m.getLevel().equals(Level.INFO) ? "" : m.getLevel().getName()+" ";
  
    String stack = "";
    Throwable t = m.getThrown();
    if (t != null)
    {
       StringWriter sWriter = new StringWriter();
       t.printStackTrace(new PrintWriter(sWriter));
       sWriter.flush();
       stack = sWriter.toString() + LINE_SEPARATOR;
    }
    StringBuffer result = new StringBuffer();
    result.append(dateArray[0]);
    result.append(" ("+dateArray[1]+") ");
    // Uses the name of the thread running format, not a thread stored in the record.
    result.append(Thread.currentThread().getName());
    result.append(" ");
    result.append(level);
    result.append(m.getMessage() + LINE_SEPARATOR);
    result.append(stack);
    return result.toString();
  }
}
