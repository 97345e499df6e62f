package com.glide.util;

import com.glide.communications.IHTTPConstants;
import com.glide.communications.IHTTPResponse;
import com.draritra.commons.networks.IPAddressV4;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.InvalidRedirectLocationException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.params.HttpClientParams;

public class HTTPUtil implements IHTTPConstants, IProperties, IConstants, ICharsetConstants {

    public static final int NO_GZIP_LIMIT = 255;
    // buffer size used when wrapping a response body in a GZIPInputStream
    public static final int GZIP_BUFFER_SIZE = 65536;
    public static final String TRUNCATE_FORMAT = "%s...%s (length=%d)";

    public static final String NI_TRUNCATE_ = "ni.truncate.";
    public static final String NI_NOLOG_ = "ni.nolog.";
    public static final String NI_NOECHO = "ni.noecho.";

    static final String NOLOG_MASK = "********";
    static final String SYSPARM_CK = "sysparm_ck";

    static final String SYSPARM_XML = "sysparm_xml";

    private static final String PARAMETER_PAD = "    ";
    private static final String IGNORE = "ignore";
    private static final String HEADER_CLIENT_IP = "x-forwarded-for";

    private static final String DEFAULT_FILE_NAME = "download";

    private enum NoLogValue {
        NOT_SET, MASK, IGNORE, NOT_VALID
    }

    private static final Pattern VALID_PATTERN = Pattern.compile("[a-zA-Z0-9-\\.\\*]*");
    private static final Pattern DNS_AND_PORT_PATTERN = Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}(\\:[0-9]{2,5})?$");
    private static final Pattern LOCALHOST_PATTERN = Pattern.compile("^localhost(\\:[0-9]{2,5})?$");
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("^([0-9]{1,3}\\.){3}[0-9]{1,3}(\\:[0-9]{2,5})?$");

    private static final int[] CURRENT_IE = { 8, 9, 10, 11 };

    // human readable fields that should not be logged as HTTP parameters
    private static final GlideProperty fNoLogHttpParams =
            new GlideProperty("glide.transaction.no_log_http_params");

    //User agent keywords
    private static final String UA_LIKE_GECKO = "like Gecko";
    private static final String UA_FIREFOX = "Firefox/";
    private static final String UA_TRIDENT_7 = "Trident/7";
    private static final String UA_EDGE = "Edge/";
    private static final String UA_MSIE = "MSIE ";

    /*
     * User agents that must not be sent gzipped content when zipping is forced for clients
     * that did not declare gzip support
     */
    private static String fExcludeAgents = GlideProperties.get("glide.ui.gzip_exclude", "perl,gozilla,traviata,Jakarta,Perl,MS Web Services,Wget");

    private static ArrayList fExcludeAgentList  = StringUtil.split(fExcludeAgents);

    private static final GlideProperty fModernCacheControlEnabled = new GlideProperty("glide.ui.cache_control.modern.enabled", false);

    public static boolean isModernCacheControlEnabled() {
        return fModernCacheControlEnabled.isTrue();
    }

    public static void setNoCache(HttpServletResponse response) {
        setNoCache(response, false);
    }
    /**
     * Set the "no cache" headers
     */
    public static void setNoCache(HttpServletResponse response, boolean isModernBrowser) {
        response.setHeader("Pragma", "no-store,no-cache");

        // modern browsers only need no-store when the modern cache control property is enabled
        String cacheControlValue = "no-cache,no-store,must-revalidate,max-age=-1";

        if(isModernCacheControlEnabled() && isModernBrowser) 
            cacheControlValue = "no-store";

        response.setHeader("Cache-Control", cacheControlValue);
        response.setHeader("Expires", "0");
    }

    /**
     * @return the path of the servlet
     */
    public static String getServletPath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        if (StringUtil.notNil(servletPath)) {
            return servletPath;
        }

        servletPath = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (StringUtil.notNil(contextPath) && servletPath.startsWith(contextPath)) {
            servletPath = servletPath.substring(contextPath.length());
        }

        return servletPath;
    }

    public static void validateURI(List<IURIChecker> uRICheckers, URI uri) {
        for (IURIChecker checker : uRICheckers) {
            checker.validateURI(uri);
        }
    }

    public static void validateURI(List<IURIChecker> uRICheckers, java.net.URI uri) {
        URI apacheUri = null;
        try {
            apacheUri = new URI(uri.toASCIIString(), true, "UTF-8");
            apacheUri.setPath(apacheUri.getPath() == null ? "/" : apacheUri.getEscapedPath());
            HTTPUtil.validateURI(uRICheckers, apacheUri);
        } catch (URIException e) {
            Log.info("Invalid uri " + uri + ": " + e.getMessage());
            throw new SecurityException("Access to " + uri + " is blocked because the URI could not be validated.");
        }
    }

    /**
     * Determine whether or not we should use GZIP.
     * 
     * @param request the http request
     * @return True if we should use GZIP, false otherwise.
     */
    public static boolean shouldZip(HttpServletRequest request) {

        // if the client accepts gzip, allow it
        String encodings = request.getHeader("Accept-Encoding");
        if (encodings != null && encodings.contains("gzip"))
            return true;

        // an HTTP/1.1 client that did not accept gzip is not zipped
        String p = request.getProtocol();
        if ("HTTP/1.1".equals(p)) {
            Log.info("User agent with HTTP/1.1 and no encoding: " + request.getHeader("user-agent"));
            return false;
        }

        // if the user doesn't want to always use ZIP, and we are dealing with a non-gzip client, don't zip
        if (!GlideProperties.getBoolean("glide.ui.always.zip"))
            return false;

        boolean answer = true;
        // glide.ui.always.zip is set: zip unless the user agent is missing or excluded
        String agent = request.getHeader("user-agent");
        if (!StringUtil.nil(agent)) {
            for (Iterator iterator = fExcludeAgentList.iterator(); iterator.hasNext();) {
                Object o = iterator.next();
                String s = (String) o;
                if (agent.contains(s)) {
                    answer = false;
                    break;
                }
            }
        } else {
            answer = false;
        }

        return answer;
    }

    /**
     * Returns a representation of the parameters in the passed http servlet request.
     *
     * @param request The request to examine
     * @return The dumped representation as a string
     */
    public static String dumpParameters(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        Map params = getParameters(request);

        for (Object o : params.keySet()) {
            String name = (String) o;
            sb.append("\n");
            sb.append(PARAMETER_PAD);
            sb.append(name);
            sb.append("=");
            sb.append(params.get(name));
        }
        return sb.toString();
    }

    /**
     * Returns a map containing the parameter name to value mappings in the passed http servlet request.
     *
     * @param request The request to examine
     * @return the map of parameters
     */
    public static Map getParameters(HttpServletRequest request) {
        String[] names = getParameterNames(request);
        Map<String, Object> params = new LinkedHashMap<>();
        for (String name : names) {
            String[] parameterValues = request.getParameterValues(name);
            if (parameterValues != null) {
                String value = parameterValues[0];
                // skip configured no-log parameters and the ni.nolog./ni.noecho. control parameters themselves
                if (fNoLogHttpParams.getArrayList().contains(name) || (name.startsWith(NI_NOLOG_)) || (name.startsWith(NI_NOECHO)))
                    continue;

                // an ni.nolog.PARAMNAME parameter or attribute decides whether the value is masked or left out
                NoLogValue noLogValue = getNoLogValueForParameter(name, request);
                if(!NoLogValue.IGNORE.equals(noLogValue)) {
                    if("user_password".equalsIgnoreCase(name)) {
                        params.put(name, NOLOG_MASK);
                    } else if(NoLogValue.MASK.equals(noLogValue)) {
                        params.put(name,NOLOG_MASK);
                    } else if(null != value) {
                        if(parameterCanAndShouldBeElided(name, value, request)) {
                            params.put(name, formatElidedParameterValue(value));
                        } else {
                            params.put(name, formatParameterValueTruncateIfTooLong(value));
                        }
                    }
                }
            }
        }
        return params;
    }

    private static NoLogValue getNoLogValueForParameter(String name, HttpServletRequest request) {
        String[] noLogParameter = request.getParameterValues(NI_NOLOG_ + name);
        String noLogAttribute = (String) request.getAttribute(NI_NOLOG_ + name);
        if(noLogParameter == null && noLogAttribute == null) {
            return NoLogValue.NOT_SET;
        }

        String noLogValue = null;
        if(noLogParameter != null) {
            // prefer the zeroth parameter of the request parameter values over the attribute value
            noLogValue = noLogParameter[0];
        } else {
            // but allow the attribute to set the value if it is not also passed as a parameter named the same
            noLogValue = noLogAttribute;
        }

        if(IGNORE.equals(noLogValue)) {
            return NoLogValue.IGNORE;
        } else if("true".equals(noLogValue)) {
            return NoLogValue.MASK;
        }

        return NoLogValue.NOT_VALID;
    }

    private static boolean parameterCanAndShouldBeElided(String name, String value, HttpServletRequest request) {
        String ni_trunc_name = NI_TRUNCATE_ + name;
        // prefer the attribute over the request parameter value
        // but, allow one or the other
        Object attribute = request.getAttribute(ni_trunc_name);
        if (attribute == null) {
            attribute = request.getParameter(ni_trunc_name);
        }
        boolean truncationIsRequested = null != attribute && "true".equals(attribute.toString());

        boolean valueIsNotLongEnough = value.length() < 12;
        if(valueIsNotLongEnough)
            return false;

        return truncationIsRequested || SYSPARM_CK.equalsIgnoreCase(name);
    }

    private static String formatElidedParameterValue(String value) {
        // When truncated, take 5 characters off each end of the truncated parameter.
        String firstFiveCharacters = value.substring(0, 5);
        String lastFiveCharacters = value.substring(value.length()-5);
        return String.format(TRUNCATE_FORMAT, firstFiveCharacters, lastFiveCharacters, value.length());
    }

    private static String formatParameterValueTruncateIfTooLong(String value) {
        if(value.length() < 1000)
            return value;

        return value.substring(0, 999) + "...";
    }

    /**
     * @param request HttpServletRequest
     * @return instance of IPAddressV4
     */
    public static IPAddressV4 getClientIP(HttpServletRequest request) {
        String ip = request.getHeader(HEADER_CLIENT_IP);
        if(StringUtil.nil(ip)) {
            ip = request.getRemoteAddr();
        }
        return IPAddressV4.getIPAddressV4Instance(ip);
    }

    private static String[] getParameterNames(HttpServletRequest request) {
        Enumeration<String> en = request.getParameterNames();
        ArrayList<String> al = new ArrayList<>();
        if (null != en) {
            while (en.hasMoreElements()) {
                al.add(en.nextElement());
            }
        }
        String[] sorted = al.toArray(new String[al.size()]);
        boolean sort = GlideProperties.getBoolean("glide.system.sort.parameters", true);
        if (sort) {
            Arrays.sort(sorted);
        }
        return sorted;
    }

    /**
     * Convert a string received in a servlet so that it is friendly to the router
     * 
     * @param s The string
     * @return The converted string
     */
    public static String cleanupPath(String s) {
        if (s == null) {
            return null;
        }

        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        if (s.endsWith(".do")) {
            s = s.substring(0, s.length() - ".do".length());
        }
        return s;
    }

    /**
     * Remove ni.noecho.foo parameters from the URI
     * 
     * @param uri what to remove parameters from
     * @return the URI with the parameters removed
     */
    public static String removeNoEchoParameters(String uri) {
        final String prefix = "ni.noecho.";
        if ( !uri.contains(prefix) )
            return uri;

        int parmsIndex = uri.indexOf("?");
        if ( parmsIndex < 0 || uri.length() <= parmsIndex+1 )
            return uri;

        // build a list of params not to output
        String qs = uri.substring(parmsIndex+1);
        ArrayList args = StringUtil.split(qs, "&", false);
        ArrayList<String> noEcho = new ArrayList<String>();
        for ( Object o : args ) {
            if ( o == null )
                continue;
            String s = o.toString();
            int parmNameIndex = s.indexOf("=");
            if ( parmNameIndex > -1 ) {
                String parmName = s.substring(0, parmNameIndex);
                if ( parmName.startsWith(prefix) ) {
                    parmName = parmName.substring(prefix.length());
                    noEcho.add(parmName);
                }
            }
        }

        StringBuilder answer = new StringBuilder();
        answer.append(uri.substring(0, parmsIndex+1));

        int count = 0;
        for ( Object o : args ) {
            if ( o == null )
                continue;
            String parm = o.toString();

            String parmName = parm;
            int parmNameIndex = parmName.indexOf("=");
            if ( parmNameIndex > -1 )
                parmName = parmName.substring(0, parmNameIndex);

            if ( !noEcho.contains(parmName) ) {
                if ( count != 0 )
                    answer.append("&");
                count++;
                answer.append(parm);
            }
        }

        return answer.toString();
    }

    public static Map getAttributes(HttpSession session) {
        Map<String, Object> attributes = new HashMap<>();
        Enumeration e = session.getAttributeNames();
        while (e != null && e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object value = session.getAttribute(name);
            attributes.put(name, value);
        }
        return attributes;
    }

    public static void setAttributes(HttpSession session, Map attributes) {
        setAttributes(session, attributes, (ArrayList) null);
    }

    public static void setAttributes(HttpSession session, Map attributes, String[] excludeAttributeNames) {
        setAttributes(session, attributes, StringUtil.fromStringArray(excludeAttributeNames));
    }

    public static void setAttributes(HttpSession session, Map attributes, ArrayList excludeAttributeNames) {
        for (Object o : attributes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object val = entry.getValue();
            if (excludeAttributeNames != null && excludeAttributeNames.contains(key))
                continue;
            session.setAttribute(key, val);
        }
    }

    private static boolean isGecko(String ua)
    {
        return ua.contains(UA_LIKE_GECKO);
    }

    private static boolean isEdge(String ua){
        return getIEVersion(ua) > 11;
    }

    private static boolean isFirefox(String ua)
    {
        return ua.contains(UA_FIREFOX);
    }

    // IF current Gecko
    // IF it's IE
    // IF it's not older than IE8
    private static boolean is6266Complient(String ua)
    {
        return ((isGecko(ua) && !isEdge(ua)) || isIEInVersion(ua, CURRENT_IE));
    }

    private static  boolean isIEInVersion(String ua, int ... versions)
    {
        int ieVersion = getIEVersion(ua);
        return Arrays.stream(versions).anyMatch(x -> x == ieVersion);
    }

    private static int getIEVersion(String ua)
    {
        try
        {
            int edge = ua.indexOf(UA_EDGE);
            if(edge > 0)
                return Integer.parseInt(ua.substring(edge + UA_EDGE.length(), ua.indexOf('.', edge)));

            int trident = ua.indexOf(UA_TRIDENT_7);
            if(trident > 0)
                return 11;

            int msie = ua.indexOf(UA_MSIE);
            if(msie > 0)
                return Integer.parseInt(ua.substring(msie + UA_MSIE.length(), ua.indexOf('.', msie)));
        }catch(NumberFormatException e){
        }
        return 0;
    }

    public static String getAttachmentFileName(HttpServletRequest request, String fileName)
    {
        String ua = request.getHeader("user-agent");
        ua = ua == null ? "" : ua;

        final String FILENAME_PREFIX = "filename";

        if (is6266Complient(ua))
            return FILENAME_PREFIX + "*= UTF-8''" + percentEncode(fileName);

        if(isFirefox(ua))
        {
            fileName = percentEncode(fileName);
            return FILENAME_PREFIX + "*=utf-8''" + fileName;
        }
        if(isEdge(ua))
        {
            //Edge gets a percent encoded plain file name
            fileName = percentEncode(fileName);
            return FILENAME_PREFIX + "=" + "\"" + fileName + "\"";
        }

        // filename="abcd.txt"
        try { // if the file name contains non-ASCII character
            byte[] ba = fileName.getBytes("UTF-8");
            for (byte b : ba) {
                if (b < 0) {
                    String[] sa = fileName.split("[.]");
                    if (sa.length > 1)
                        fileName = DEFAULT_FILE_NAME + "." + sa[sa.length - 1];
                    else
                        fileName = DEFAULT_FILE_NAME;
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }

        return FILENAME_PREFIX + "=" + "\"" + fileName + "\"";
    }

    private static String percentEncode(String fileName)
    {
        fileName = StringUtil.urlEncode(fileName); //encoding ...
        fileName = fileName.replaceAll("[+]", "%20"); //...then replacing + with %20 (space)
        return fileName;
    }

    /**
     * Determines whether a given pattern matches a given host name.
     * The pattern can contain a wild card sign (*) matching any sequence of
     * host name characters, dots included.
     *
     * Example:
     * hostAddressMatch("sub1.corp.example", "*.corp.example") -> true
     * hostAddressMatch("sub2.sub1.corp.example", "*.corp.example") -> true
     * hostAddressMatch("sub1.corp.example", "sub.corp.example") -> false
     * hostAddressMatch("www.google.com", "*.gmail.com") -> false
     * @param hostAddress the host name or address to check
     * @param pattern the pattern to match against
     * @return true if and only if the given pattern matches the host name
     */
    public static boolean hostAddressMatch(String hostAddress, String pattern) {
        if (hostAddress == null || pattern == null)
            return false;

        pattern = pattern.trim();
        if (!VALID_PATTERN.matcher(pattern).matches())
            throw new IllegalArgumentException(
                    "Incorrect host name pattern (should only contain valid host name characters or * as wild card): "
                            + pattern);

        String regex = pattern.replace(".", "\\.").replace("*", "[a-zA-Z0-9-\\.]*");
        return Pattern.matches(regex, hostAddress);
    }

    /**
     * Determines whether a given host name is in one of the formats below: <ul> <li>Fully qualified non IP host name</li>
     * <li>IPv4 address</li> <li>localhost</li> <ul>
     *
     * @param hostAndOptionalPort the host name or address to check
     * @return true iff host name is in the format described above
     */
    public static boolean hostNameAndPortMatch(String hostAndOptionalPort) {
        if (DNS_AND_PORT_PATTERN.matcher(hostAndOptionalPort).matches())
            return true;
        if (LOCALHOST_PATTERN.matcher(hostAndOptionalPort).matches())
            return true;
        if (IP_ADDRESS_PATTERN.matcher(hostAndOptionalPort).matches())
            return true;

        return false;
    }

    /**
     * Determines if the request has been gzipped.
     * 
     * @param request The servlet request.
     * @return true if the Content-Encoding header indicates GZIP
     */
    public static boolean isGzipped(HttpServletRequest request) {
        String encoding = request.getHeader("Content-Encoding");
        return isGzipped(encoding);
    }

    /**
     * @param contentEncoding - The value of the Content-Encoding HTTP header
     * @return true if encoding indicates GZIP, false otherwise
     */
    public static boolean isGzipped(String contentEncoding) {
        if (StringUtil.notNil(contentEncoding) && contentEncoding.contains("gzip"))
            return true;
        return false;
    }


    /**
     * Build the URI to follow for a redirect response.
     *
     * @param method The method that received the redirect
     * @param locationHeader The header with the redirect URI
     * @param params The client params
     * @throws InvalidRedirectLocationException if location is invalid
     * @return the redirect URI, or null if a relative redirect is not allowed
     */
    public static URI buildRedirectUriWithAuth(HttpMethod method, Header locationHeader, HttpClientParams params) throws InvalidRedirectLocationException  {
        URI redirectUri = null;
        URI updatedRedirectUri = null;

        String location = locationHeader.getValue();
        try {
            String charset = method.getParams().getUriCharset();
            redirectUri = new URI(location, true, charset);

            if (redirectUri.isRelativeURI()) {
                if (params.isParameterTrue("http.protocol.reject-relative-redirect")) {
                    Log.warn("Relative redirect location '" + location + "' not allowed");
                    return null;
                }
                //location is incomplete, use current values for defaults
                URI currentUri = new URI(method.getURI().getScheme(), null, method.getURI().getHost(), method.getURI().getPort(), method.getPath());

                Log.debug("Redirect URI is not absolute - parsing as relative");
                updatedRedirectUri = new URI(currentUri, redirectUri);
            } else {
                //Redirect URI is absolute: take scheme, host, port, path and query only
                updatedRedirectUri = new URI(redirectUri.getScheme(), null, redirectUri.getHost(), redirectUri.getPort(), redirectUri.getPath(), redirectUri.getQuery());
            }
            return updatedRedirectUri;
        } catch (URIException ex) {
            throw new InvalidRedirectLocationException("Invalid redirect location: " + location, location, ex);
        }

    }

    public static InputStream getResponseInputStream(IHTTPResponse response) throws IOException
    {
        InputStream is = response.getBodyAsStream();
        if(isGzipped(response.getHeader("Content-Encoding"))) {
            try {
                is = new GZIPInputStream(is, GZIP_BUFFER_SIZE);
            } catch (IOException e) {
                is.close();
                throw e;
            }
        }

        return is;
    }
}
