/*
 * Collects string keys and a few fixed values for the scripting layer: the Rhino global, sandbox,
 * temporary and package scope names, names of objects exposed to scripts, property and field
 * names, offering names and messages. Classes that implement or refer to this interface share
 * these names, so the same scope or property is always looked up by one spelling.
 */
package com.glide.script;

import com.glide.util.IConstants;

public interface IScriptConstants extends IConstants {
    String RHINO_GLOBAL = "rhino.global";
    String RHINO_SANDBOX = "rhino.sandbox";
    String RHINO_TEMP = "rhino.temp";
    String RHINO_MID = "rhino.mid";
    String ROOT_RHINO_SCOPE = "ROOT_RHINO_SCOPE";
    String PACKAGE_PARENT = "package.parent";
    String PACKAGE_VARIABLES = "package.variables";
    /**
     * Ends with a colon, so it reads as a prefix placed before a reference rather than a whole
     * key.
     */
    String RESOLVEREF = "resolveref:";
    String GS = "gs";
    String MS = "ms";
    String FILE_UTIL = "fileUtil";
    String PM = "pm";
    String SESSION = "session";
    String CACHE = "zz_transaction_cache";
    String GLOBAL_NS = "global";

    int INSERTED_RECORD = -1;

    String UNDEFINED = "undefined";
    String ERROR = "error";

    String DEFAULT_LOCK_MESSAGE = "Security does not permit writing to this field";

    String NULL_OVERRIDE = "NULL_OVERRIDE";

    String ENFORCE_SECURITY = "enforceSecurity";
    String CLIENT_CALLABLE = "client_callable";
    String ACCESS = "access";
    String CALLER_ACCESS = "caller_access";
    String USE_SANDBOX = "glide.script.use.sandbox";
    String DOING_INCLUDE = "doingInclude";
    String COM_GLIDE_OFFERING = "com.glide.offering";
    String BUSINESS = "business";
    String ENTERPRISE = "enterprise";
    /**
     * Holds the same text as ENTERPRISE, so a comparison against either constant gives the same
     * result.
     */
    String DEFAULT_OFFERING = "enterprise";
    String PAAS = "paas";
    String COM_GLIDE_EXPRESS_TO_ENTERPRISE = "com.glide.express_to_enterprise";
    String COM_GLIDE_EXPRESS_TO_ITSM = "com.glide.express_to_itsm";
    String SYS_FILTER_OPTION_DYNAMIC = "sys_filter_option_dynamic";
    String AVAILABLE_FOR_FILTER = "available_for_filter";

    String INPUT = "input";

    String LAST_INDEX = "lastIndex";
    String LENGTH = "length";
    String TABLE_CONTAINING_FILTER = "table_containing_filter";

}
