package com.glide.util;

import com.glide.collections.StringList;
import com.glide.script.api.GlideScriptable;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Collection of security utility methods.
 */
@GlideScriptable(name = "GlideSecurityUtils")
public class SecurityUtils implements IConstants
{
 
   /** Glide system properties related to this class */
   private static final int DFLT_MAX_URL_LENGTH = 8192;
   private static final String PROP_MAX_URL_LENGTH = "glide.security.input.max.url.length";
   private static final String PROP_SECURITY_REJECT_URI_JAVASCRIPT = "glide.security.reject.uri.javascript";
   private static final String PROP_INPUT_REPLACEMENT_PATTERNS = "glide.security.input.replacement.patterns";
   static final String PROP_OUTPUT_REPLACEMENT_PATTERNS = "glide.security.output.replacement.patterns";

   private static final GlideProperty fSecurityRejectUriJavascript = new GlideProperty(PROP_SECURITY_REJECT_URI_JAVASCRIPT, true);
   
   /** Patterns to check for xss attacks */
   private static final String CHAR_X00_X08_PATTERN               = "[\\x00-\\x08]=, ";
   /**
    * Matches "%00" through "%1F" in either hex case and replaces it with nothing.
    */
   private static final String CHAR_00_1F_PATTERN                = "%[0-1][0-9a-fA-F]=, ";
   /**
    * Turns an encoded slash into a literal "/", so the closing-script rule listed after it also
    * sees "</script" written as "%3c%2Fscript".
    */
   private static final String CHAR_2F_PATTERN                    = "%2F=/, ";
   private static final String SCRIPT_ELEMENT_PATTERNS =
      "(%3c|<|&lt;)[\r\n]*s[\r\n]*c[\r\n]*r[\r\n]*i[\r\n]*p[\r\n]*t.*?(%3e|>|&gt;)=&lt;script&gt;, "+
      "(%3c|<|&lt;)[\r\n]*\\/[\r\n]*s[\r\n]*c[\r\n]*r[\r\n]*i[\r\n]*p[\r\n]*t.*?(%3e|>|&gt;)=&lt;/script&gt;, ";


   private static final String JEXL_ESCAPE_SCRIPT_PATTERN = 
      "\\$%00\\{=\\$\u2060\\{, ";

   private static final LinkedHashMap<Pattern,String> CHAR_SET1_PATTERNS_MAP = loadReplacementPatterns(CHAR_X00_X08_PATTERN + CHAR_00_1F_PATTERN + CHAR_2F_PATTERN);
   private static final LinkedHashMap<Pattern,String> SCRIPT_ELEMENT_PATTERNS_MAP = loadReplacementPatterns(SCRIPT_ELEMENT_PATTERNS);
   private static final LinkedHashMap<Pattern,String> JEXL_ESCAPE_SCRIPT_PATTERN_MAP = loadReplacementPatterns(JEXL_ESCAPE_SCRIPT_PATTERN);
   
   /**
    * This list mirrors the character and script-element rules above. Newlines may appear between
    * the letters of "script", and the brackets may be raw, percent-encoded or entity-encoded, in
    * any mix.
    */
   private static final String DFLT_OUTPUT_REPLACEMENT_PATTERNS = 
      CHAR_X00_X08_PATTERN + CHAR_00_1F_PATTERN + CHAR_2F_PATTERN + 
      "(%3c|<|&lt;)[\r\n]*s[\r\n]*c[\r\n]*r[\r\n]*i[\r\n]*p[\r\n]*t.*?(%3e|>|&gt;)=&lt;script&gt;, "+
      "(%3c|<|&lt;)[\r\n]*\\/[\r\n]*s[\r\n]*c[\r\n]*r[\r\n]*i[\r\n]*p[\r\n]*t.*?(%3e|>|&gt;)=&lt;/script&gt;, ";     
   private static final GlideProperty fGlideSecurityInputMaxUrlLength = new GlideProperty(PROP_MAX_URL_LENGTH, DFLT_MAX_URL_LENGTH);

   /** Glide system property for input replacement pattern. */
   private static final GlideProperty fGlideSecurityInputReplacementPatterns = new GlideProperty(PROP_INPUT_REPLACEMENT_PATTERNS, "") {
      public void notify(String propertyName, String changedFrom, String changedTo)
      {
         super.notify(propertyName, changedFrom, changedTo);
         // Only user-supplied input patterns are used; there are no defaults, so the map is empty
         // while the property is blank.
         fInputMatcherMap = loadReplacementPatterns(fGlideSecurityInputReplacementPatterns.getValue());
      }
   };
   
   /** Glide system property for output replacement pattern. */
   private static final GlideProperty fGlideSecurityOutputReplacementPatterns = new GlideProperty(PROP_OUTPUT_REPLACEMENT_PATTERNS, "") {
      public void notify(String propertyName, String changedFrom, String changedTo)
      {
         super.notify(propertyName, changedFrom, changedTo);
         // Rebuild the output matchers from the default patterns plus the custom ones
         String patterns = DFLT_OUTPUT_REPLACEMENT_PATTERNS+","+fGlideSecurityOutputReplacementPatterns.getValue();
         fOutputMatcherMap = loadReplacementPatterns(patterns);
         // fOutputMatcherMap holds defaults plus custom patterns. This map holds only the custom
         // ones, for escapeScriptIfDetected.
         fCustomOutputMatcherMap = loadReplacementPatterns(fGlideSecurityOutputReplacementPatterns.getValue());
      }
   };

   private static final GlideProperty GLIDE_USE_SANDBOX_PROPERTY = new GlideProperty("glide.script.use.sandbox");
   /*
    * regex to capture javascript string inside uri
    */
   private static final Pattern fMatcherJavascript = Pattern.compile("javascript:|javascript%3A", Pattern.CASE_INSENSITIVE);
   private static final Pattern fMatcherStartsWithJavascript = Pattern.compile("^(javascript:|javascript%3A|vbscript:|vbscript%3A)", Pattern.CASE_INSENSITIVE);
   private static final Pattern fMatcherFilePath = Pattern.compile("[\\\\/:]");

   private static LinkedHashMap<Pattern, String> fInputMatcherMap = loadReplacementPatterns(fGlideSecurityInputReplacementPatterns.getValue());
   /**
    * The default list ends in ", " and the joining "," adds one more separator. The resulting
    * blank token is skipped by loadReplacementPatterns. When the custom property is empty, this
    * map holds only the defaults.
    */
   private static LinkedHashMap<Pattern, String> fOutputMatcherMap = loadReplacementPatterns(DFLT_OUTPUT_REPLACEMENT_PATTERNS+","+
                                                                                             fGlideSecurityOutputReplacementPatterns.getValue());
   private static LinkedHashMap<Pattern, String> fCustomOutputMatcherMap = loadReplacementPatterns(fGlideSecurityOutputReplacementPatterns.getValue());
   
   private static final Pattern URL_PATTERNS_TO_TRIM = Pattern.compile("(('|\")\\s*\\+)|(\\+\\s*('|\"))");
   private static final Pattern URL_PATTERNS_TO_LTRIM = Pattern.compile("(^\\s*('|\")\\s*\\+)|(^\\s*\\+\\s*('|\"))");

   /** Glide system property for fields to be obfuscated in JSON data. */
   private static final String DFLT_JSON_FIELDS_TO_OBFUSCATE = "password";
   private static final String GLIDE_SECURITY_JSON_FIELDS_TO_OBFUSCATE = "glide.security.json.fields.to.obfuscate";
   private static final String GLIDE_SECURITY_OBFUSCATION_STRING = "glide.security.obfuscation.string";
   private static final GlideProperty fGlideSecurityJSONFieldsToObfuscate = new GlideProperty(GLIDE_SECURITY_JSON_FIELDS_TO_OBFUSCATE, "") {
      public void notify(String propertyName, String changedFrom, String changedTo)
      {
         super.notify(propertyName, changedFrom, changedTo);
         fJSONFieldsToObfuscate = loadFieldsToObfuscate();
      }
   };

   // Fields to obfuscate in JSON data
   private static String fJSONFieldsToObfuscate = loadFieldsToObfuscate();
   
   private static String loadFieldsToObfuscate() {
       // "password" is always included. For example, a property value "token" gives
       // "password,token".
       String fieldsToObfuscate = StringUtil.nil(fGlideSecurityJSONFieldsToObfuscate.getValue()) ? DFLT_JSON_FIELDS_TO_OBFUSCATE : DFLT_JSON_FIELDS_TO_OBFUSCATE + ","
               + fGlideSecurityJSONFieldsToObfuscate.getValue();
       return fieldsToObfuscate;
   }

   /**
    * return true if the input url is malformed or violates security config rules
    */
   public static boolean isUrlInsecure(String fullUrl)
   {
      // Null or empty input is reported as not insecure.
      if (StringUtil.nil(fullUrl))
      {
         return false;
      }
       
      // Reject URLs longer than the configured maximum length.
      if (fullUrl.length() > fGlideSecurityInputMaxUrlLength.getInt()) {
         Log.error("Insecure URL="+fullUrl+"\nThe length="+fullUrl.length()+" is exceeding the allowed max="+fGlideSecurityInputMaxUrlLength.getInt());
         return true;
      }

      String path = "/";
      try
      {

         // Decoding happens before parsing, so an encoded scheme or path is checked in decoded
         // form. A bad % escape, or a URL with no scheme, throws and is reported as insecure.
         String urlD = URLDecoder.decode(fullUrl, "UTF-8");
         URL url = new URL(urlD);
         path = url.getPath();
         path = path.replaceAll("^/+","/");
      } catch (Exception ex2)
      {
         Log.error("Malformed URL: " + fullUrl + "; " + ex2.getMessage());
         return true;
      }
      
      // This check is on by default. It looks only at the decoded path; a javascript: scheme that
      // fails URL parsing has already been rejected above.
      if (fSecurityRejectUriJavascript.isTrue() && path.startsWith("/javascript:"))
      {
         Log.error("Insecure URL with direct javascript: " + fullUrl);
         return true;
      }

      return false;
   }

   /**
    * sanitize input url. This a very dangerous method -- it can change the entire
    * url including scheme and host. it should be only used to sanitize path and
    * query parameters.
    */
   public static String sanitizeUrl(String url)
   {
      return CoreSecurityUtils.sanitizeUrl(url, fInputMatcherMap);
   }
   
   
   /**
    * Escapes script by checking specific patterns that we need to escape first.
    * Mainly used for values under user control.
    * NOTE:You can escape by using patter/replacementPattern format
    * @param s String that we need to escape.
    * @return The script free string.
    */
   @GlideScriptable
   public static String escapeScriptIfDetected(String s)
   {
      if (StringUtil.nil(s))
         return s;
      
      s = replacePattern(s, JEXL_ESCAPE_SCRIPT_PATTERN_MAP);
      
      String s1 = replacePattern(s, CHAR_SET1_PATTERNS_MAP);
      String s2 = replacePattern(s1, SCRIPT_ELEMENT_PATTERNS_MAP);
  
      // The control-character and percent-code replacements (s1) are kept only when a
      // script-element pattern also changed the text; otherwise s keeps the value from the
      // previous step, and only the custom output patterns follow.
      if(!s2.equals(s1))
         s = s2;
      
      // Apply the custom output replacement patterns
      s = replacePattern(s, fCustomOutputMatcherMap);
      
      return s;
   }
   
   
   
   /**
    * This method should be called for text that will be inserted into HTML.
    * Text possibly generated by the user.
    * 
    * @param s String to escape.
    * @return Returns the escaped string.
    */
   @GlideScriptable
   public static String escapeScript(String s)
   {
      if (StringUtil.nil(s)) 
         return s;

      s = replacePattern(s, fOutputMatcherMap);
      
      return s;
   }

   
   public static boolean shouldEscapeScript(String s)
   {
      if (StringUtil.nil(s)) 
         return false;

      // True when any output pattern, default or custom, occurs anywhere in s. This holds even if
      // the replacement would not change the text.
      if(hasPattern(s, fOutputMatcherMap))
        return true;
      
      return false;
   }

   private static boolean hasPattern(String s, LinkedHashMap<Pattern, String> patternMap) {
      Iterator<Entry<Pattern, String>> itr = patternMap.entrySet().iterator();
      while (itr.hasNext())
      {
         Entry<Pattern, String> patternEntry = itr.next();
         Pattern pattern = patternEntry.getKey();
         Matcher mmatcher = pattern.matcher(s);
         if(mmatcher.find())
            return true;
      }
      return false;
   }

   private static String replacePattern(String s, LinkedHashMap<Pattern, String> patternMap)
   {

      Iterator<Entry<Pattern, String>> itr = patternMap.entrySet().iterator();
      while (itr.hasNext())
      {
         Entry<Pattern, String> patternEntry = itr.next();
         Pattern p = patternEntry.getKey();
         String replacement = patternEntry.getValue();
         // Each pattern runs on the previous one's result, in map insertion order, so a later rule
         // can match an earlier rule's output. For example, "%3c%2Fscript%3e" becomes
         // "%3c/script%3e" via the %2F rule, and then "&lt;/script&gt;" via the closing-tag rule.
         s = p.matcher(s).replaceAll(replacement);
      }
      return s;
   }

   
   private static final String[] WRITE_RESTRICTED_DIRS = {"overrides.d", "overrides.d.converge", "users.prod"};
   private static final String[] WRITE_RESTRICTED_FILES = {"glide.properties"};
   private static final Set<String> DEFAULT_WRITE_RESTRICTED_DIRECTORIES = new HashSet<String>(Arrays.asList(WRITE_RESTRICTED_DIRS));
   private static final Set<String> DEFAULT_WRITE_RESTRICTED_FILES = new HashSet<String>(Arrays.asList(WRITE_RESTRICTED_FILES));
   private static volatile Set<String> fWriteRestrictedDirectories = null;
   private static volatile Set<String> fWriteRestrictedFiles = null;

   public static boolean isWriteRestrictedDirectory(String dirName)
   {
      if (StringUtil.nil(dirName))
      {
         return false;
      }
      // The set is built on first use only, so later changes to the denylist property are not
      // seen. Matching is exact and case-sensitive.
      if (fWriteRestrictedDirectories == null)
      {
         Set<String> restrictedDirectories = new HashSet<String>(Arrays.asList(WRITE_RESTRICTED_DIRS));
         String[] additionalRestrictions = GlideProperties.getArray("glide.maint.write.directories.denylist");
         for (int i = 0; i < additionalRestrictions.length; i++)
         {
            restrictedDirectories.add(additionalRestrictions[i]);
         }
         fWriteRestrictedDirectories = restrictedDirectories;
      }
      return (fWriteRestrictedDirectories.contains(dirName));
   }

   public static boolean isWriteRestrictedFile(String fileName)
   {
      if (StringUtil.nil(fileName))
      {
         return false;
      }
      // Like the directory list, this is built once on first use and compared by exact name.
      if (fWriteRestrictedFiles == null)
      {
         Set<String> restrictedFiles = new HashSet<String>(Arrays.asList(WRITE_RESTRICTED_FILES));
         String[] additionalRestrictions = GlideProperties.getArray("glide.maint.write.files.denylist");
         for (int i = 0; i < additionalRestrictions.length; i++)
         {
            restrictedFiles.add(additionalRestrictions[i]);
         }
         fWriteRestrictedFiles = restrictedFiles;
      }
      return (fWriteRestrictedFiles.contains(fileName));
   }
   
  /**
    * Checks if the URL passed is valid AND if its in the whitelist (set in the
    * System Properties).
    * 
    * @param urlStr
    *           URL to check.
    * @return Returns TRUE if it's valid and in whitelist.
    * @see com.glide.util.SecurityURLUtil#isURLWhiteListed(java.lang.String)
    */
   @GlideScriptable
   public static boolean isURLWhiteListed(String urlStr)
   {
      return SecurityURLUtil.isURLWhiteListed(urlStr);
   }

  /**
    * Checks if the URL passed is valid AND if its in the whitelist (set in the
    * System Properties). Null value will result in false.
    * 
    * @param urlStr
    *           URL to check.
    * @return Returns TRUE if it's valid and in whitelist.
    * @see com.glide.util.SecurityURLUtil#isURLWhiteListedStrict(java.lang.String)
    */
   @GlideScriptable
   public static boolean isURLWhiteListedStrict(String urlStr)
   {
      return SecurityURLUtil.isURLWhiteListedStrict(urlStr);
   }

   @GlideScriptable
   public static String cleanURL(String uri)
   {
      return CoreSecurityUtils.cleanURL(uri, fInputMatcherMap);
   }
   
   @GlideScriptable
   public static String enforceRelativeURL(String uri) {
      uri = cleanURL(uri);
      if (StringUtil.nil(uri)) {
         return uri;
      }
      if (hasFullURI(uri)) {
         int forwardSlashIndex = uri.lastIndexOf("/");
         int backwardSlashIndex = uri.lastIndexOf("\\");
         uri = uri.substring(Math.max(forwardSlashIndex, backwardSlashIndex) + 1);
      }
      return uri;
   }

   public static String enforceRelativeUrlAndCleanJavascript(String uri) {
      if (StringUtil.nil(uri)) {
         return uri;
      }
      uri = enforceRelativeURL(uri);
      return cleanJavascript(uri);
   }
   
   public static boolean hasFullURI(String uri) {
      int slashIndex = uri.indexOf(":/");
      int sysParmQueryIndex = uri.indexOf(SYSPARM_QUERY);
      if (slashIndex > -1 && (sysParmQueryIndex == -1 || slashIndex < sysParmQueryIndex)) {
         return true;
      }
      
      String uriTrimmed = uri.trim();
      // Protocol-relative forms, including backslash mixes such as "\\host" or "/\host", count as
      // full URIs.
      if (uriTrimmed.startsWith("//") || 
            uriTrimmed.startsWith("\\\\") || uriTrimmed.startsWith("/\\") || uriTrimmed.startsWith("\\/")) {
         return true;
      }
      
      return false;
   }
   

   public static boolean hasFilePath(String fileName)
   {
      // True if the name contains any "/", "\" or ":".
      return fMatcherFilePath.matcher(fileName).find();
   }

   public static String cleanJavascript(String url)
   {
      // Null is returned, instead of a stripped URL, when the value starts with javascript: or
      // vbscript:, in any case, with the colon literal or as %3A. An empty value also returns
      // null.
      if (StringUtil.nil(url) || fMatcherStartsWithJavascript.matcher(url).find())
         return null;

      // With the sandbox property true, embedded (non-leading) javascript: text is left in place.
      if (GLIDE_USE_SANDBOX_PROPERTY.isTrue())
         return url;

      return removeJavaScriptLink(url);
   }

   public static String removeJavaScriptLink(String url)
   {
      Matcher m = fMatcherJavascript.matcher(url);

      // This repeats until no match is left, because removing one occurrence can join its
      // neighbours into a new one. For example, "javajavascript:script:" becomes "javascript:",
      // which is then removed in turn.
      while (m.find())
      {
         url = m.replaceAll("");
         m = fMatcherJavascript.matcher(url);
      }

      return url;
   }

   /**
    * A new pattern format is used when creating this map based on the passed
    * string. Ex. pattern1=replacement1, pattern2=replacement2
    * 
    * @param patterns
    *           A comma separated string contatining the RegEx patterns and their
    *           associated replace patterns.
    * @return map of compiled case-insensitive patterns to their replacements
    */
   private static LinkedHashMap<Pattern, String> loadReplacementPatterns(String patterns)
   {
      // Tokens split on ",", so a pattern cannot contain a comma. Each token splits at its first
      // "=", so a key cannot contain "=" either. A token with no "=", or one starting with "=",
      // becomes a key with an empty replacement. A token that fails to compile is logged and
      // dropped, leaving the rest in place. All patterns are case-insensitive.
      LinkedHashMap<Pattern, String> matcherMap = new LinkedHashMap<Pattern, String>();

      // Entries are separated by ','
      StringTokenizer st = new StringTokenizer(patterns, ",", false);

      String p;
      while (st.hasMoreTokens())
      {
         p = st.nextToken().trim();

         int idx = p.indexOf("=");
         String key = idx > 0 ? p.substring(0,idx).trim() : p;
         String value =  idx > 0 ? p.substring(idx+1).trim() : "";
         
         if (StringUtil.nil(p))
            continue;

         try
         {
            matcherMap.put(Pattern.compile(key, Pattern.CASE_INSENSITIVE), value);
         } catch (Throwable th)
         {
            Log.error("Failed to parse/compile the following escape pattern: " + "key="+key+ ", value="+value);
         }
      }

      return matcherMap;
   }

   /**
    * Escape only HTML tags in order to avoid javascript inserted through page
    * name parameter. We also allow spaces in the page name.
    * 
    * @param pageName
    *           Suspect page name to escape.
    * @return A page name where HTML tags are escaped.
    */
   public static String escapePageName(String pageName)
   {
      if (pageName == null)
      {
         return pageName;
      }
      // Only angle brackets are percent-encoded. Spaces and all other characters are kept.
      pageName = pageName.replaceAll("<", "%3C");
      pageName = pageName.replaceAll(">", "%3E");
      return pageName;
   }
   
   private static final String SYSPARM_QUERY = "sysparm_query";

   // Jelly expression start tags escaped with a word joiner (\u2060)
   public static final String ESCAPED_JELLY_PHASE_1_EXPR_START_TAG = "$\u2060{";
   public static final String ESCAPED_JELLY_PHASE_2_EXPR_START_TAG = "$\u2060[";
   
   public static String sanitizeUrlParameter(String name, String value) {
      if (StringUtil.nil(value)) {
         return value;
      }

      Matcher trimMatcher;
      
      // CDATA removal runs first, for every parameter name, and blanks the whole value.
      value = removeCdataInUrlParam(value);
      
      // sysparm_query is escaped rather than blanked. Only its leading quote-plus fragment is
      // trimmed.
      if (SYSPARM_QUERY.equals(name)) {
         value = escapeSysParmQuery(value);
         trimMatcher = URL_PATTERNS_TO_LTRIM.matcher(value);
      } else {
         value = removeJellyExpressionFromURLParameter(value);
         trimMatcher = URL_PATTERNS_TO_TRIM.matcher(value);
      }
      
      // This strips quote/plus concatenation fragments. For example, "'+alert(1)+'" in a non-query
      // parameter becomes "alert(1)".
      return trimMatcher.replaceAll("");
   }
   
   public static String removeJellyExpressionFromURLParameter(String str) {
      // Unescaping twice catches a doubly entity-encoded start tag. For example, "&amp;#36;{" only
      // reads "${" after the second pass. When nothing is found, the original string is returned,
      // not the unescaped one.
      String unescaped = StringEscapeUtils.unescapeXml(str);
      if (containsJellyExpression(unescaped)) {
         return "";
      }
      
      unescaped = StringEscapeUtils.unescapeXml(unescaped);
      if (containsJellyExpression(unescaped)) {
         return "";
      }
      
      return str;
   }
   
   public static String escapeSysParmQuery(String queryString) {
      if (StringUtil.nil(queryString)) {
         return queryString;
      }
      
      queryString = queryString.replaceAll("&(?!\u2060)","&\u2060");
      // Escape the Jelly expression start tags
      queryString = queryString.replace("${","$\u2060{");
      queryString = queryString.replace("$[", "$\u2060[");
      
      return queryString;
   }
   
   public static String unescapeSysParmQuery(String queryString)
   {
   	if(StringUtil.nil(queryString)) {
   		return queryString;
   	}
   	
   	queryString = queryString.replace("$\u2060[", "$[");
   	queryString = queryString.replace("$\u2060{", "${");
   	queryString = queryString.replace("&\u2060", "&");
   	
   	return queryString;
   }

   public static boolean containsJellyExpression(String str) {
      return str.contains("${") || str.contains("$[");
   }

   private static final Pattern PATTERN_ANGULAR_EXPRESSION_START = Pattern.compile("\\{\\{");

   public static String escapeAngularExpressions(String s) {
      if (!containsAngularExpression(s))
         return s;
      return PATTERN_ANGULAR_EXPRESSION_START.matcher(s).replaceAll("{\u200B{");
   }
   
   public static boolean containsAngularExpression(String s) {
      return StringUtil.notNil(s) && s.contains("{{");
   }
   
   
   @GlideScriptable
   public static String obfuscateJSONFields(String jsonData) {
      return obfuscateJSONFields(jsonData, fJSONFieldsToObfuscate);
   }
   
   @GlideScriptable
   public static String obfuscateJSONFields(String jsonData, String fieldsToBeObfuscated) {
      if (StringUtil.nil(jsonData)) {
         return jsonData;
      }
      StringList fieldsList = StringUtil.split(fieldsToBeObfuscated, true);
      try {
         Object jsonObject;
         JSONTokener tokener = new JSONTokener(jsonData);
         // The first token decides the type, and then the whole string is parsed. A top-level
         // value that is neither object nor array, or any parse error, is logged, and the input is
         // returned unchanged.
         Object superObject = tokener.nextValue();
         if (superObject instanceof JSONArray) {
            jsonObject = new JSONArray(jsonData);
         } else if (superObject instanceof JSONObject) {
            jsonObject = new JSONObject(jsonData);
         } else {
            throw new JSONException("SecurityUtils: Invalid JSON format. JSON has to start with '{' or '['. JSON Data : "+jsonData);
         }
         jsonObject = obfuscateJSON(jsonObject, fieldsList);
         jsonData = jsonObject.toString();
      } catch (JSONException je) {
         Log.warn("SecurityUtils: Unable to obfuscate JSON fields : ", je);
      }
      return jsonData;
   }

   /**
    * Recursively looks for fieldsToBeObfuscated through JSON Data
    *
    * @param object           JSON Object or JSON Array
    * @param fieldsToBeObfuscated    Arrays of fields whose value needs to be obfuscated
    * @return the same object, obfuscated in place
    */
   private static Object obfuscateJSON(Object object, StringList fieldsToBeObfuscated){
      try {
         if(object == null || JSONObject.NULL.equals(object)) {
            return object;
         }
         if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            for (String key : jsonObject.keySet()) {
               if (fieldsToBeObfuscated.contains(key)) {
                  // Found key in fieldsToBeObfuscated, replace fields value
                  Log.debug("SecurityUtils: Obfuscating Key : "+key+" and all its children!");
                  Object childObject = jsonObject.get(key);
                  // A matched key holding an object or array keeps its structure, but every leaf
                  // inside it is masked, whatever its own key. A matched key holding a scalar is
                  // replaced outright.
                  if (isJSONObjectORArray(childObject)) {
                     obfuscateNestedJSONFields(jsonObject.get(key));
                  } else {
                     // The mask is read from the property on every replacement and defaults to
                     // "********".
                     jsonObject.put(key, GlideProperties.get(GLIDE_SECURITY_OBFUSCATION_STRING, "********"));
                  }
               } else {
                  // Key not found in fieldsToBeObfuscated, recurse search within key
                  Object childObject = jsonObject.get(key);
                  if (isJSONObjectORArray(childObject)) {
                     obfuscateJSON(childObject, fieldsToBeObfuscated);
                  }
               }
            }
         } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); i++) {
               obfuscateJSON(jsonArray.get(i), fieldsToBeObfuscated);
            }
         }
      } catch (JSONException je) {
         Log.warn("SecurityUtils: Failed to obfuscate JSON data", je);
      }
      return object;
   }

   /**
    * If provided Object is JSON Array then all its elements will be obfuscated.
    * If provided Object is JSON Object then all fields will be obfuscated.
    *
    * @param object JSON Object or Array
    */
   private static void obfuscateNestedJSONFields(Object object){
      try {
         if(object == null || JSONObject.NULL.equals(object)) {
            return;
         }
         if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            for (String key : jsonObject.keySet()) {
               Object childObject = jsonObject.get(key);
               if (isJSONObjectORArray(childObject)) {
                  obfuscateNestedJSONFields(childObject);
               } else {
                  jsonObject.put(key, GlideProperties.get(GLIDE_SECURITY_OBFUSCATION_STRING, "********"));
               }
            }
         } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); i++) {
               Object childObject = jsonArray.get(i);
               if (isJSONObjectORArray(childObject)) {
                  obfuscateNestedJSONFields(jsonArray.get(i));
               } else {
                  jsonArray.put(i, GlideProperties.get(GLIDE_SECURITY_OBFUSCATION_STRING, "********"));
               }
            }
         }
      } catch (JSONException je) {
         Log.warn("SecurityUtils: Failed to obfuscate JSON data", je);
      }
   }

   private static boolean isJSONObjectORArray(Object object) {
      return (object instanceof JSONObject) || (object instanceof JSONArray);
   }   
   
   private static final String GLIDE_SECURITY_ALLOW_CDATA_IN_URLPARAM = "glide.security.allow.cdata.in.urlparam";
   private static final GlideProperty fAllowCdataInUrlParam = new GlideProperty(GLIDE_SECURITY_ALLOW_CDATA_IN_URLPARAM, false);
   
   private static String removeCdataInUrlParam(String value) {
      // The whole value is dropped, not just the CDATA part. Keeping it requires the property,
      // which defaults to false.
      if (fAllowCdataInUrlParam.isFalse() && value.contains("![CDATA[")) {
         Log.securityWarn("Removed CDATA URL parameter value: "+value);
         return "";
      }
      return value;
   }
    
}
