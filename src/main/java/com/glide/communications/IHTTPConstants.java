/*
 * Shared constants for the HTTP code: header names and values, configuration property keys, client
 * error codes and messages, MIME types and socket factory class names. Classes that implement the
 * interface, such as HTTPResponse, use these names unqualified. Most entries are strings; the
 * error codes and BOUNDED_MAX_TIMEOUT are ints.
 */
package com.glide.communications;

public interface IHTTPConstants
{
    // request and response headers
    //----------------------------------------------------------------------------------------------
    String SET_COOKIE       = "Set-Cookie";
    String CONTENT_LENGTH   = "Content-Length";
    String CONTENT_TYPE     = "Content-Type";
    String ACCEPT_ENCODING  = "Accept-Encoding";
    String ACCEPT_RANGES    = "Accept-Ranges";
    /**
     * HTTPResponse treats a body as gzip when this text appears anywhere in the Content-Encoding
     * value. The indexOf check is case-sensitive, so "gzip, br" matches but "GZIP" does not.
     */
    String GZIP             = "gzip";
    String CONTENT_ENCODING = "Content-Encoding";
    /**
     * user-agent, referer and x-forwarded-host are lower case. They match real headers only where
     * names are compared ignoring case, as HTTPResponse.getHeader and getCookies do.
     */
    String USER_AGENT       = "user-agent";
    String REFERER          = "referer";
    String X_FORWARDED_HOST = "x-forwarded-host";
    String LAST_MODIFIED    = "Last-Modified";
    String IF_MODIFIED_SINCE= "If-Modified-Since";
    String CONTENT_RANGE    = "Content-Range";
    String BYTE_RANGE       = "Range";
    String IF_RANGE         = "If-Range";
    String CONNECTION       = "Connection";
    String COOKIE           = "Cookie";
    String CLOSE            = "Close";
    String CACHE_CONTROL            = "Cache-Control";
    String NO_STORE                 = "no-store";
    String NO_CACHE                 = "no-cache";
    String X_ATTACHMENT_CONTENT_TYPE = "x-attachment-content-type";
    String X_ATTACHMENT_SKIP_MIMETYPE_VALIDATION = "x-attachment-skip-mimetype-validation";
    String X_SNC_INSTANCE = "X-SNC-INTEGRATION-SOURCE";
    String X_CONTENT_TYPE_OPTIONS = "X-Content-Type-Options";
    
    String NOSNIFF =  "nosniff";

    /**
     * The carriage-return/line-feed pair that ends HTTP header lines.
     */
    String CRLF  = "\r\n";
    /**
     * HTTPResponse passes this to its disk-backed body buffer, with the class's simple name as
     * prefix; it carries no leading dot.
     */
    String TEMP_FILE_SUFFIX = "tmp";
    

    // HTTP proxy properties (property names should follow a consistent pattern such that they can be used in common code)
    //----------------------------------------------------------------------------------------------
    String GLIDE_HTTP_PROXY_HOST                = "glide.http.proxy_host";
    /**
     * These and the keys below are property names, not the settings themselves; the proxy ones all
     * share the glide.http.proxy_ prefix.
     */
    String GLIDE_HTTP_PROXY_PORT                = "glide.http.proxy_port";
    String GLIDE_HTTP_PROXY_BYPASSLIST          = "glide.http.proxy_bypass_list";
    String GLIDE_HTTP_PROXY_USERNAME            = "glide.http.proxy_username";
    String GLIDE_HTTP_PROXY_PASSWORD            = "glide.http.proxy_password";
    String GLIDE_HTTP_PROXY_NTUSERNAME          = "glide.http.proxy_ntusername";
    String GLIDE_HTTP_PROXY_NTPASSWORD          = "glide.http.proxy_ntpassword";
    String GLIDE_HTTP_PROXY_NTHOST              = "glide.http.proxy_nthost";
    String GLIDE_HTTP_PROXY_NTDOMAIN            = "glide.http.proxy_ntdomain";
    

    // HTTP redirect properties (property names should follow a consistent pattern such that they can be used in common code)
    //----------------------------------------------------------------------------------------------
    String GLIDE_HTTP_LOG_REDIRECT   = "glide.http.log_redirect";
    String GLIDE_HTTP_MAX_REDIRECTS  = "glide.http.max_redirects";	
    String GLIDE_REDIRECT_WITH_AUTH	 = "glide.http.redirect_with_auth";
	String GLIDE_HONOR_FOLLOW_REDIRECT_FLAG	  = "glide.http.honor.follow.redirect";

    // other HttpClient configurations (property names should follow a consistent pattern such that they 
    // can be used in common code)
    //----------------------------------------------------------------------------------------------
    String GLIDE_HTTP_LOG_DEBUG                         = "glide.http.log_debug";
    String GLIDE_HTTP_MAX_TIMEOUT                       = "glide.http.outbound.max_timeout";
    String GLIDE_HTTP_MAX_TIMEOUT_ENABLED               = "glide.http.outbound.max_timeout.enabled";
    /**
     * A plain int value, not a property key like its neighbours.
     */
    int    BOUNDED_MAX_TIMEOUT                          = 30;


    // Use connection manager properties
    //----------------------------------------------------------------------------------------------
    String GLIDE_HTTP_USE_CONNECTION_MGR                = "glide.http.use_connection_mgr";
    String GLIDE_HTTP_CONNECTION_MGR_TIMEOUT            = "glide.http.connection_mgr_timeout";
    String GLIDE_HTTP_CONNECTION_MGR_MAX_CONNECTIONS    = "glide.http.connection_mgr.max_connections";
    String GLIDE_HTTP_CONNECTION_MGR_MAX_CONNECTIONS_PER_HOST= "glide.http.connection_mgr.max_connections_per_host";
    
    /**
     * Scheme names in lower case.
     */
    String HTTPS = "https";
    String HTTP = "http";

    // Client success and error codes
    //----------------------------------------------------------------------------------------------
    int E_NONE                     = 0;            // OK
    /**
     * E_NONE (0) means success, and HTTPResponse.haveError treats any code above 0 as an error, so
     * each code from 1 to 8 reports a failure.
     */
    int E_CONNECTION_ERROR         = 1;
    int E_XML_ERROR                = 2;
    int E_BAD_AUTH                 = 3;
    int E_OOM_ERROR                = 4;
    int E_SOAP_FAULT               = 5;
    int E_FORBIDDEN                = 6;
    int E_SAVE_ATTACHMENT_FAILED   = 7;
    int E_PROTOCOL_ERROR           = 8;

    /**
     * Messages are strings kept apart from the int codes; nothing here ties a message to a code.
     */
    String E_UNKNOWN_HOST              = "Unknown host";
    String E_NO_RESPONSE_FROM_HOST     = "No response from host";
    String E_NO_ROUTE_TO_HOST          = "No route to host";
    String E_SOCKET_TIMEOUT            = "Socket timeout";
    String E_SOCKET_ERROR              = "Socket error";
    String E_AUTHENTICATION_ERROR      = "Authentication failed (Bad username/password?)";
    /**
     * Ends with ": " so the host's detail can be appended directly after it.
     */
    String E_PROTOCOL_ERROR_MSG_PREFIX = "Unexpected behavior from remote host: ";
    
    // Header for transaction time
    String X_TRANSACTION_TIME_MS = "X-TRANSACTION-TIME-MS";
    String X_TRANSACTION_TIME = "X-TRANSACTION-TIME";
	
    // Content Security Policy
    String HDR_NAME_CONTENT_SECURITY_POLICY = "Content-Security-Policy";
    /**
     * A directive name inside the Content-Security-Policy header value, not a header of its own.
     */
    String HDR_CSP_DIRECTIVE_FRAME_ANCESTORS = "frame-ancestors";
    
    // X-Frame-Options
    String HDR_NAME_X_FRAME_OPTIONS = "X-Frame-Options";
    String HDR_VALUE_SAMEORIGIN = "SAMEORIGIN";
    /**
     * The trailing space lets an origin be appended straight after it to form the header value.
     */
    String HDR_VALUE_ALLOW_FROM = "ALLOW-FROM ";

    // mime types
    //----------------------------------------------------------------------------------------------
    String MIME_TEXT_PLAIN            = "text/plain";
    String MIME_TEXT_JAVASCRIPT       = "text/javascript";
    String MIME_TEXT_CSS              = "text/css";
    String MIME_TEXT_XML              = "text/xml";
    String MIME_TEXT_HTML             = "text/html";
    String MIME_IMAGE_GIF             = "image/gif";
    String MIME_IMAGE_PNG             = "image/png";
    String MIME_IMAGE_JPG             = "image/jpeg";
    String MIME_IMAGE_ICO             = "image/x-icon";
    String MIME_IMAGE_SVG             = "image/svg+xml";
    String MIME_APP_HTA               = "application/hta";
    String MIME_APP_OGG               = "application/ogg";
    String MIME_AUDIO_MP3             = "audio/mpeg";
    String MIME_DEFAULT_FILE          = "application/octet-stream";
    String MIME_APP_ZIP		          = "application/unzip";
	String MIME_APP_UNKNOWN	          = "application/unknown";
    String MIME_APP_FLASH			  = "application/x-shockwave-flash";
    String MIME_FONT_WOFF             = "application/font-woff" ;  
    String MIME_FONT_TTF             =  "application/font-sfnt" ; 
    String MIME_FONT_EOT            =   "application/vnd.ms-fontobject" ;
    String MIME_APP_XML				  = "application/xml";
    String MIME_APP_JSON			  = "application/json";
    String MIME_APP_FORM_URLENCODED	  = "application/x-www-form-urlencoded";

    // Retrievable properties
    //----------------------------------------------------------------------------------------------
    String LOCATION = "location";

    // Other stuff
    //----------------------------------------------------------------------------------------------
    String BYPASS_LIST_DELIMITER = ";";
    /**
     * ".class" is the extension of compiled Java class files.
     */
    String DOT_PORT = ".port";
    String DOT_CLASS = ".class";
    /**
     * Ends with a dot so a protocol can be appended; this plus HTTPS gives
     * "glide.httpclient.protocol.https".
     */
    String GLIDE_HTTPCLIENT_PROTOCOL    = "glide.httpclient.protocol.";
    
    /**
     * Socket factory classes are named by fully qualified name in text rather than by class
     * literal.
     */
    String DEFAULT_SSL_SOCKET_FACTORY = "com.glide.communications.GlideSSLProtocolSocketFactory";
    String DEFAULT_HTTP_SOCKET_FACTORY = "com.glide.communications.GlideHttpProtocolSocketFactory";

}
