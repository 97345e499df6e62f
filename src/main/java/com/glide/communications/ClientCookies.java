package com.glide.communications;

import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basically a set of client cookies from a response.
 */
public class ClientCookies
{
  /**
   * The group keeps only what follows the day name and its comma, so "Sun, dd-Mon-yyyy HH:mm:ss
   * GMT" becomes "dd-Mon-yyyy HH:mm:ss GMT". The comma split below then no longer cuts an Expires
   * value in two.
   */
  private static final String PAT_COOKIE_DATE_STR = "[A-Z][a-z][a-z], (\\d\\d-[A-Z][a-z][a-z]-\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d GMT)";
  /**
   * The lazy groups take the name up to the first "=" and strip one pair of surrounding double
   * quotes from the value, so a="b" gives name a and value b.
   */
  private static final Pattern PAT_COOKIE_BASE = Pattern.compile("^(.*?)=\"?(.*?)\"?$");
  /**
   * Matches the date form left behind by the munging in analyzeCookies.
   */
  private static final SimpleDateFormat SDF_COOKIE_DATE = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", Locale.US);
  /**
   * Lowercased attribute names that may appear without "=value" and still raise no warning.
   */
  private static final Set NO_VALUE_COOKIES = new HashSet(Arrays.asList(new String[] {"httponly", "secure"}));

  /**
   * Analyzes the cookies in the give set-cookie header. Messes with the data to make it not have the
   * day name withtout a comma after it which would wrongly help indicate where cookies begin/end. Non-parseable
   * Cookies are not returned.
   *
   * @param setCookieHeader the set-cookie header
   * @return ClientCookies a list of cookies in the response. Could be empty but not null.
   */
  public List analyzeCookies(String setCookieHeader)
  {
  	// always make a result
  	List result = new ArrayList();
  	// check if we have a header
    if (StringUtil.nil(setCookieHeader))
      return result;
    // change the date string so that there isn't a comma anywhere but after the month - makes parsing easier
    String mungedSCH = setCookieHeader.replaceAll(PAT_COOKIE_DATE_STR, "$1");
    // split at commas
    List cookieSpecs = StringUtil.split(mungedSCH);
    // check for "proper" (according to RFC2109) cookies
    for (Iterator it = cookieSpecs.iterator(); it.hasNext();)
    {
      String cookieSpec = (String) it.next();
      // split at semicolons
      List cookieParts = StringUtil.split(cookieSpec, ";");
      if (cookieParts.size() < 1)
      {
        logCookieProb("Cookie has no parts", setCookieHeader, mungedSCH, cookieSpec);
        continue;
      }
      // get base properties
      ClientCookie cookie = getBaseCookie(cookieParts, setCookieHeader, mungedSCH, cookieSpec);
      // getBaseCookie has already logged the reason, so the whole cookie is dropped.
      if (cookie == null)
        continue;
      // check for extra properties
      for (int i = 1; i < cookieParts.size(); i++)
      {
        String cookiePart = (String) cookieParts.get(i);
        if (StringUtil.nil(cookiePart))
        	continue;
        List nameValue = StringUtil.split((String) cookieParts.get(i), "=");
        String name = (String) nameValue.get(0);
        String value = "";
        if (nameValue.size() >= 2)
          value = (String) nameValue.get(1);
        // verify no value if necessary
        else
        {
        	// This only warns; the attribute is still handled below with an empty value.
        	if (!NO_VALUE_COOKIES.contains(name.toLowerCase()))
        		logCookieProb("Cookie part " + name + " has no value", setCookieHeader, mungedSCH, cookieSpec);
        }
        // handle some RFC2109-named properties
        if ("Expires".equalsIgnoreCase(name))
        {
          // An Expires value that does not parse leaves the cookie without an expiry, and the
          // cookie is still returned.
          try
          {
          	Date expires;
          	synchronized (SDF_COOKIE_DATE)
          	{
          	  expires = SDF_COOKIE_DATE.parse(value);
          	}
            cookie.setExpires(expires);
          }
          catch (ParseException e)
          {
            // ignore
          }
        }
        else if ("Path".equalsIgnoreCase(name))
        {
          cookie.setPath(value);
        }
        else if ("Domain".equalsIgnoreCase(name))
        {
          cookie.setDomain(value);
        }
        else if ("Secure".equalsIgnoreCase(name))
        {
          // Secure is set by its name alone, and any value given with it is ignored.
          cookie.setSecure(true);
        }
      }
      result.add(cookie);
    }
    return result;
  }

  /**
   * Gets the first value from a parts list - which are assumed to be in the same order as the original cookie
   * (RFC2109 req).
   *
   * @param cookieParts parts to extract name=value from
   * @param setCookieHeader original header
   * @param mungedSCH munged string
   * @param cookieSpec the cookie that has the parts
   * @return base client cookie
   */
  private ClientCookie getBaseCookie(List cookieParts, String setCookieHeader, String mungedSCH, String cookieSpec)
  {
    // The first part is the name=value pair, and the remaining parts are attributes.
    String cookieBase = (String) cookieParts.get(0);
    if (StringUtil.nil(cookieBase))
    {
      logCookieProb("Cookie base is nil", setCookieHeader, mungedSCH, cookieSpec);
      return null;
    }
    Matcher mat = PAT_COOKIE_BASE.matcher(cookieBase);
    if (!mat.matches())
    {
      logCookieProb("Cookie improperly formatted", setCookieHeader, mungedSCH, cookieSpec);
      return null;
    }
    String name = mat.group(1);
    String value = mat.group(2);
    if (StringUtil.nil(name))
    {
      logCookieProb("Cookie base has no name", setCookieHeader, mungedSCH, cookieSpec);
      return null;
    }
    // An empty value such as a= or a="" rejects the whole cookie.
    if (StringUtil.nil(value))
    {
      logCookieProb("Cookie base has no value", setCookieHeader, mungedSCH, cookieSpec);
      return null;
    }
    return new ClientCookie(name, value);
  }

  /**
   * Default logging method for cookie problems.
   *
   * @param msg message to log
   * @param origHeader original string passed to cookie analyzer
   * @param mungedHeader munged header (the actuall string analyzed)
   * @param cookieSpec the problem cookie spec
   */
  private void logCookieProb(String msg, String origHeader, String mungedHeader, String cookieSpec)
  {
    Log.warn(msg + "\n    Original Header: " + origHeader + "\n    Munged Header: " + mungedHeader
		+ "\n    This Cookie Header: " + cookieSpec);
  }

}
