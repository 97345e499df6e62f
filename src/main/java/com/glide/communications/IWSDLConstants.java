/*
 * Shared string constants for producing and reading SOAP and WSDL documents: namespace URIs and
 * the prefixes written for them, the names of the built-in web service operations, suffixes that
 * are joined to a method name to form element and type names, table and field names, and dotted
 * property keys. Classes pick the names up by implementing the interface, as KeysStreamReader and
 * RecordsStreamReader do. Every field is implicitly public, static and final. Element names are
 * matched by exact string, so changing a value changes what every implementer writes or expects to
 * find.
 */
package com.glide.communications;

public interface IWSDLConstants {
    /**
     * Namespace URIs in this group are written into documents or compared with them character for
     * character, so a one-character change breaks namespace matching. Most have a prefix constant
     * further down with a matching name, such as SOAP for NS_SOAP and XSD for NS_XSD.
     */
    public static final String NS_HTTP = "http://schemas.xmlsoap.org/wsdl/http/"; // NON-NLS-1$
    public static final String NS_MIME = "http://schemas.xmlsoap.org/wsdl/mime/"; // NON-NLS-1$
    public static final String NS_XSD            = "http://www.w3.org/2001/XMLSchema"; // NON-NLS-1$
    public static final String NS_XSI            = "http://www.w3.org/2001/XMLSchema-instance"; // NON-NLS-1$
    public static final String NS_SOAP           = "http://schemas.xmlsoap.org/wsdl/soap/"; // NON-NLS-1$
    public static final String NS_SOAPENC        = "http://schemas.xmlsoap.org/soap/encoding/"; // NON-NLS-1$
    public static final String TRANSPORT_URI     = "http://schemas.xmlsoap.org/soap/http"; // NON-NLS-1$
    public static final String SERVICE_NOW_NS    = "http://www.service-now.com"; // NON-NLS-1$  targetNamespace for WSDL output
    public static final String SERVICE_NOW = "ServiceNow"; // NON-NLS-1$
    public static final String SERVICE_NOW_SOAP = "ServiceNowSoap"; // NON-NLS-1$
    /**
     * Local names of schema types, used without a namespace prefix; a prefix such as XSD or TNS
     * has to be joined on separately where one is needed.
     */
    public static final String XSD_GLIDE_LIST = "glideList"; // NON-NLS-1$
    public static final String XSD_GLIDE_ATTRIBUTE = "glideAttribute"; // NON-NLS-1$
    public static final String XSD_GLIDE_USER_INPUT = "glideUserInput"; // NON-NLS-1$
    // Predefined web service methods:
    
    public static final String INSERT               = "insert"; // NON-NLS-1$
    public static final String INSERT_MULTIPLE      = "insertMultiple"; // NON-NLS-1$
    public static final String UPDATE               = "update"; // NON-NLS-1$
    /**
     * KeysStreamReader expects this name plus Response, that is getKeysResponse, although it
     * spells that tag out in its own constant instead of building it from this one.
     */
    public static final String GET_KEYS                = "getKeys"; // NON-NLS-1$
    /**
     * With RESPONSE_SUFFIX or RESULT_SUFFIX appended, as RecordsStreamReader does with its method
     * name, this gives getRecordsResponse and getRecordsResult, the same strings held by
     * GET_RECORDS_RESPONSE and GET_RECORDS_RESULT.
     */
    public static final String GET_RECORDS = "getRecords"; // NON-NLS-1$
    public static final String GET                     = "get"; // NON-NLS-1$
    public static final String DELETERECORD            = "deleteRecord"; // NON-NLS-1$
    public static final String DELETEMULTIPLE          = "deleteMultiple"; // NON-NLS-1$
    public static final String IS_VALID                = "isValid"; // NON-NLS-1$
    public static final String PING                    = "ping"; // NON-NLS-1$
    public static final String GET_SCHEMA = "getSchema"; // NON-NLS-1$
    
    /**
     * Binding style and body-use values; a document/literal binding uses DOCUMENT together with
     * LITERAL.
     */
    public static final String DOCUMENT         = "document"; // NON-NLS-1$ <soap:binding style="document"
    public static final String LITERAL          = "literal"; // NON-NLS-1$
    /**
     * Attribute name and its two allowed values for schema element qualification:
     * ELEMENT_FORM_DEFAULT takes either QUALIFIED or UNQUALIFIED.
     */
    public static final String ELEMENT_FORM_DEFAULT = "elementFormDefault"; // NON-NLS-1$
    public static final String QUALIFIED            = "qualified"; // NON-NLS-1$
    public static final String UNQUALIFIED          = "unqualified"; // NON-NLS-1$
    public static final String TARGET_NAMESPACE     = "targetNamespace"; // NON-NLS-1$
    public static final String GLIDE_WSDL_COMPLEXTYPENAMES = "glide.wsdl.complextypenames"; // NON-NLS-1$
    public static final String SYS_ = "sys_"; // NON-NLS-1$
    public static final String SOAP_ERROR_MESSAGE = "error_message"; // NON-NLS-1$
    public static final String STATUS_MESSAGE     = "status_message"; // NON-NLS-1$
    /*
     * BEGIN: WSDL against an existing table constants
     */
    public static final String GET_RECORDS_RESULT = "getRecordsResult"; // NON-NLS-1$
    
    public static final String GET_RECORDS_RESPONSE = "getRecordsResponse"; // NON-NLS-1$                                    
    
    /**
     * Suffixes are joined to a base name by plain concatenation with no separator, so a base of
     * get gives getResponse and getResult, and the casing of the base name is kept as it is.
     */
    public static final String RESPONSE_DETAIL_TYPE_SUFFIX = "ResponseDetailType"; // NON-NLS-1$
    public static final String COMPLEX_TYPE_SUFFIX = "Type"; // NON-NLS-1$
    public static final String DISPLAY_VALUE = "display_value"; // NON-NLS-1$
    /**
     * RecordsStreamReader builds both of the element names it looks for from these two suffixes,
     * so changing either one changes which tags it accepts.
     */
    public static final String RESPONSE_SUFFIX = "Response"; // NON-NLS-1$
    public static final String RESULT_SUFFIX = "Result"; // NON-NLS-1$
    public static final String SOAP_OUT = "SoapOut"; // NON-NLS-1$
    public static final String SOAP_IN = "SoapIn"; // NON-NLS-1$
    
    public static final String SERVICENOWNS = "sncns"; // NON-NLS-1$
    /*
     * These are the standard namespace prefixes used by WSDL.
     */   
    public static final String MIME             = "mime"; // NON-NLS-1$
    public static final String HTTP             = "http"; // NON-NLS-1$
    public static final String SOAPENC          = "soapenc"; // NON-NLS-1$
    public static final String SOAP             = "soap"; // NON-NLS-1$
    public static final String XSD              = "xsd"; // NON-NLS-1$
    public static final String XSI              = "xsi"; // NON-NLS-1$
    public static final String TNS              = "tns"; // NON-NLS-1$
    public static final String SERVICE_NOW_SERVICE = "ServiceNowService"; // NON-NLS-1$
    public static final String WSDL = "wsdl"; // NON-NLS-1$
    public static final String STATIC_WSDL = "static_wsdl"; // NON-NLS-1$  
    public static final String COM_GLIDE_STATIC_WSDL = "com.glide.static_wsdl"; // NON-NLS-1$
    /**
     * Names that begin with the same text as SYS_, so a startsWith test on SYS_ also matches each
     * of them.
     */
    public static final String SYS_WEB_SERVICE = "sys_web_service"; // NON-NLS-1$
    public static final String SYS_WEB_SERVICE_OUTPUT  = "sys_web_service_output"; // NON-NLS-1$
    public static final String SYS_WEB_SERVICE_INPUT  = "sys_web_service_input"; // NON-NLS-1$
    public static final String WEB_SERVICE = "web_service"; // NON-NLS-1$
    public static final String FUNCTION_NAME    = "function_name"; // NON-NLS-1$
    public static final String GENERATE_WSDL   = "generate_wsdl"; // NON-NLS-1$
    public static final String SCOPED_NAME = "scoped_name"; // NON-NLS-1$
    
    /**
     * Unlike the constants above, the ones from here to CHILDREN carry no NON-NLS marker.
     */
    public static final String GLIDE_WEB_SERVICE_HIERARCHICAL                 = "glide.web_service.hierarchical"; 
    public static final String GLIDE_WSDL_MAXIMUM_HIERARCHY                   = "glide.wsdl.maximum_hierarchy";
    public static final String GLIDE_WEB_SERVICE_HIERARCHICAL_EXCLUDED_TABLES = "glide.web_service.hierarchical.excluded_tables";
    public static final String HIERARCHICAL_URL_PARAM                         = "hierarchical";
    public static final String GLIDE_WSDL_DEFINITION_USE_UNIQUE_NAMESPACE     = "glide.wsdl.definition.use_unique_namespace";    
    public static final String GLIDE_WSDL_COMPATIBLE_INSERT_MULTIPLE          = "glide.wsdl.consistent_insert_multiple";
    public static final String CHILDREN = "children";

}
