/*
 * Holds shared String and int constants for any class that implements or references this
 * interface: query operators, include-directive prefixes, file extensions, directory names, field
 * and table names, attribute keys, states, property keys and date formats. The interface declares
 * no methods and extends IAttributes, so an implementing class sees both sets of names without
 * qualification. Each value is a compile-time constant, so the Java compiler copies it into every
 * class that uses it, and changing one means recompiling those users. A few values are built from
 * others, such as the wizard view page and the default load mode.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

/**
 * The annotation gives a scriptable name that differs from the Java type name; exactly five fields
 * below (SOURCE, SYS_SCRIPT_INCLUDE_SECURE, STATE, XML_TAG_NAME and XML_TEXT_NAME) carry the same
 * annotation as well.
 */
@GlideScriptable(name = "GlideIConstants")
public interface IConstants extends IAttributes
{
   /**
    * Interface fields are implicitly public, static and final, so the modifiers written on later
    * lines change nothing, and the ones left off here change nothing either. Operator strings are
    * compared verbatim, including the single space inside NOT IN.
    */
   public String EQUALS = "=";
   /**
    * EQUALS is the second character of this value, so a plain contains("=") test is true for both
    * "!=" and "=" and cannot tell them apart.
    */
   public String NOT_EQUALS = "!=";
   /**
    * IN is the tail of this value after a space, so both "NOT IN".contains(IN) and endsWith(IN)
    * are true; a test for NOT_IN has to run before a test for IN.
    */
   public String NOT_IN = "NOT IN";
   public String IN = "IN";
   public String LIKE = "LIKE";
   /**
    * LESS_THAN is a prefix of LESS_THAN_OR_EQUALS, and GREATER_THAN of GREATER_THAN_OR_EQUALS, so
    * matching operators at the start of text must try the two-character form first: matching "<"
    * against "<=5" would leave "=5" as the operand.
    */
   public String LESS_THAN = "<";
   public String LESS_THAN_OR_EQUALS = "<=";
   public String GREATER_THAN = ">";
   public String GREATER_THAN_OR_EQUALS = ">=";
   public String DESC = "DESC";

   public String COMMA = ",";
   /**
    * This is the prefix for include files
    */

   public static final String INCLUDE_FILE_PREFIX = "//include ";
   /**
    * This is the prefix for include conditional files
    * */

   public static final String INCLUDE_CONDITIONAL_FILE_PREFIX = "//include_conditional ";

   /**
    * The two include prefixes above end in a space, but this key and the two below do not.
    * "//include_conditional " does not start with "//include ", because an underscore, not a
    * space, follows "include", so a startsWith test keeps those two apart; "//plugins", though,
    * does start with "//plugin".
    */
   public static final String INCLUDE_PLUGINS_KEY = "//plugin";

   public static final String INCLUDE_UI_SCRIPTS_KEY = "//ui_scripts";
   public static final String INCLUDE_EXTENSION_KEY = "//extension";
 /**
   * This is the directory where cached scripts are located
   */

    public static final String SCS_PATH = "/scs";

  /**
   * This is the name of the directory under {pluginhome} where
   * scripts are located.
   */
   public static final String SCRIPTS_DIRNAME = "scripts";

  /**
   * This is the name of the directory under {pluginhome} where
   * stylesheets are located.
   */
   public static final String STYLES_DIRNAME = "styles";

  /**
   * This is the name of the directory under {pluginhome} where
   * the static-content is located
   */

   public static final String HTML_DIRNAME = "ui.html";

   /**
    * A single letter with no leading dot, unlike the extensions below; it holds the same string as
    * X, so the two compare equal.
    */
   public static final String STATIC_CONTENT_SUFFIX = "x";
   /**
    * This is the extension for Record Interface XML files.
    */

   public static final String XML_EXTENSION = ".xml";
   /**
    * This is the extension for Transaction Scripts
    */

   public static final String DO_EXTENSION = ".do";

   /**
    * This is the extension for CSS files
    */

   public static final String CSS_EXTENSION = ".css";
   /**
    * This is the extension for Script Include files
    */

   public static final String JS_EXTENSION = ".js";
   /**
    * This is the extension for Test Script files.
    */

   public static final String JSDB_EXTENSION = ".jsdb";
   /**
    * This is the extension for log files
    */

   public static final String LOG_EXTENSION = ".log";
   /**
    * This is the filter path for report queries coming through SysReportDisplay
    */

   public static final String PATH_SYS_REPORT_DISPLAY = "sys_report_display";

   /**
    * Both path names are bare words with no leading slash, unlike SCS_PATH.
    */
   public static final String PATH_LOGOUT_REDIRECT    = "logout_redirect";

   /**
    * Ends in a colon, so the text after the prefix starts at index 3; for "IO:abc",
    * substring(ITEM_OPTION_FIELD.length()) gives "abc".
    */
   public static final String ITEM_OPTION_FIELD = "IO:";

   /**
    * This prefix and QUESTION_VARIABLE_EDITOR_PREFIX share the first three characters, so
    * startsWith("ni.") matches both and only the full five-character prefix separates them.
    */
   public static final String QUESTION_SET_PREFIX = "ni.QS";

   public static final String QUESTION_VARIABLE_EDITOR_PREFIX = "ni.VE";

   /**
    * This is the javascript: URL scheme text with its colon; it is lower case, so a case-sensitive
    * startsWith misses "JavaScript:" or "JAVASCRIPT:".
    */
   public static final String JAVASCRIPT = "javascript:";

   /**
    * Starts with SYSTEM_ATTRIBUTE, so a bare startsWith("sys_") check classes this field with the
    * other sys_ columns.
    */
   public static final String SYS_ID = "sys_id";
   public static final String NAME = "name";
   public static final String SYS_NAME = "sys_name";
   public static final String SYS_UPDATE_NAME = "sys_update_name";
   public static final String SYS_CUSTOMER_UPDATE = "sys_customer_update";
   public static final String SYS_REPLACE_ON_UPGRADE = "sys_replace_on_upgrade";
   public static final String SYS_POLICY = "sys_policy";
   public static final String ID = "id";
   public static final String NUMBER = "number";
   public static final String TYPE = "type";
   public static final String KEY = "key";
   public static final String LIST_ACTION = "list_action";
   public static final String COLLECTION = "collection";
   public static final String SYS_M2M = "sys_m2m";
   public static final String M2M_TABLE = "m2m_table";
   public static final String POSITION = "position";
   public static final String TITLE = "title";
   public static final String TITLE_SINGULAR = "title_singular";
   public static final String SECTION = "section";
   public static final String USER_NAME = "user_name";
   public static final String FIRST_NAME = "first_name";
   public static final String LAST_NAME = "last_name";
   public static final String USER = "user";
   public static final String ELEMENT = "element";
   public static final String COLUMN_LABEL = "column_label";
   public static final String VALUE = "value";
   public static final String LABEL = "label";
   public static final String X = "x";
   public static final String Y = "y";
   public static final String TABLE = "table";
   public static final String SCRIPT = "script";
   public static final String TAGS = "tags";
   public static final String CONDITION_SCRIPT = "condition_script";
   public static final String FILTER_CONDITION = "filter_condition";
   public static final String CHANGE_FIELDS = "change_fields";
   public static final String ABORT_ACTION = "abort_action";
   public static final String ADD_MESSAGE = "add_message";
   public static final String MESSAGE_FIELD = "message";
   public static final String ROLE_CONDITIONS = "role_conditions";
   public static final String TABLE_NAME = "table_name";
   public static final String FIELD_NAME = "field_name";
   public static final String COALESCE = "coalesce";
   public static final String ACTIVE = "active";
   public static final String WEBSVCACCESSONLY = "web_service_access_only";
   public static final String SCALE = "scale";
   public static final String NUMERIC_SCALE = "numericscale";
   public static final String TOTAL = "total";
   public static final String GLOBAL = "global";
   /**
    * A single slash, a different string from GLOBAL and from PUBLIC, so a comparison has to use
    * whichever of the three forms the value was stored in.
    */
   public static final String GLOBAL_DOMAIN_PATH = "/";
   public static final String QUERY = "query";
   public static final String POPULATE_VIEW = "populate_view";
   public static final String VIEW_NAME = "view_name";
   public static final String VIEW = "view";
   public static final String HEADER = "header";
   public static final String WHEN = "when";
   public static final String CONDITION = "condition";
   public static final String LINK = "link";
   public static final String LINK_TYPE = "link_type";
   public static final String IMAGE = "image";
   public static final String VIDEO = "video";
   public static final String LANGUAGE = "language";
   public static final String ORDER = "order";
   public static final String SYS_CLASS_NAME = "sys_class_name";
   public static final String SYS_TABLE_NAME = "sys_table_name";
   /**
    * The value has no _id ending despite the constant name. SYS_DOMAIN_NUMBER shares its leading
    * text, so startsWith(SYS_DOMAIN_ID) is also true for that field name.
    */
   public static final String SYS_DOMAIN_ID = "sys_domain";
   public static final String SYS_DOMAIN_NUMBER = "sys_domain_number";
   public static final String SYS_OVERRIDES = "sys_overrides";
   /**
    * Holds the same string as SYS_OVERRIDES, so either name reads or writes the same field and
    * equals() between the two is true.
    */
   public static final String SOURCE_SYS_ID = "sys_overrides";
   public static final String INACTIVE = "inactive";
   public static final String INACTIVITY = "inactivity";
   public static final String SEQUENCE = "sequence";
   public static final String APPLICATION = "application";
   public static final String CAPTION = "caption";
   public static final String PLURAL = "plural";
   public static final String DEPENDENT_VALUE = "dependent_value";
   public static final String JOIN_FIELD = "join_field";
   public static final String PARENT = "parent";
   public static final String GRAND_PARENT = "grandparent";
   public static final String CHILD = "child";
   public static final String QUESTION = "question";
   public static final String QUESTION_TEXT = "question_text";
   /**
    * This value is a prefix of MANDATORY_POPULATED, so a startsWith test on it matches both field
    * names.
    */
   public static final String MANDATORY = "mandatory";
   /**
    * Equal to ATTRIBUTE_PLACEHOLDER, so a field name and an attribute name spelled this way cannot
    * be told apart by their text.
    */
   public static final String PLACEHOLDER = "placeholder";
   public static final String MANDATORY_POPULATED = "mandatory_populated";
   public static final String INTERCEPTS = "intercepts";
   public static final String TARGET_URL = "target_url";
   public static final String ANSWER = "answer";
   public static final String MATCH_CONDITIONS = "match_conditions";
   public static final String GROUP = "group";
   public static final String ASSIGNMENT_GROUP = "assignment_group";
   public static final String ASSIGNED_TO = "assigned_to";
   /**
    * DISPLAYVALUE is a prefix of DISPLAYVALUE_HEADER, as PAYLOAD is of PAYLOAD_HASH and
    * UPDATE_GUID is of UPDATE_GUID_HISTORY; any prefix match on these has to check the longer name
    * first.
    */
   public static final String DISPLAYVALUE = "displayvalue";
   public static final String DISPLAYVALUE_HEADER = "displayvalue_header";
   public static final String PAYLOAD = "payload";
   public static final String PAYLOAD_HASH = "payload_hash";
   public static final String UPDATE_GUID = "update_guid";
   public static final String UPDATE_GUID_HISTORY = "update_guid_history";
   public static final String CHANGED = "changed";
   public static final String ACTION = "action";
   public static final String EVENT_NAME = "event_name";
   public static final String API_NAME = "api_name";
   public static final String SHORT_DESCRIPTION = "short_description";
   public static final String TOP_TASK = "top_task";
   public static final String IP_ADDRESS = "ip_address";
   public static final String HINT = "hint";
   public static final String HINTS = "hints";
   public static final String HELP = "help";
   public static final String ITEM = "item";
   public static final String XML = "xml";
   /**
    * Equal to SCRIPT only under equalsIgnoreCase; equals() between them is false.
    */
   public static final String SCRIPT_TAG = "SCRIPT";
   public static final String TEMPLATE = "template";
   public static final String DEFAULT_VALUE = "default_value";
   public static final String EMAIL = "email";
   public static final String SMS = "sms";
   /**
    * SMS and SMSUPPERCASE differ only in case, so equals() gives false and equalsIgnoreCase gives
    * true.
    */
   public static final String SMSUPPERCASE = "SMS";
   public static final String VOICE = "voice";
   public static final String ROLES = "roles";
   public static final String VARIABLES = "variables";
   public static final String LABELS = "labels";
   /**
    * The first of the five fields that carry the annotation also used on the interface.
    */
   @GlideScriptable
   public static final String SOURCE = "source";
   public static final String SOURCE_TABLE = "source_table";
   public static final String PORT = "port";
   public static final String RANGE = "range";
   public static final String THEME = "theme";
   public static final String STATUS = "status";
   public static final String ATTRIBUTES = "attributes";
   public static final String DOCUMENTATION_FIELD = "documentation_field";
   public static final String TRANSLATED_FIELD = "translated_field";
   public static final String TRANSLATED_TEXT = "translated_text";
   public static final String TRANSLATED_HTML = "translated_html";
   public static final String ENCRYPTION_CONTEXT = "encryption_context";
   public static final String COMPRESSED = "compressed";
   public static final String SCP_PASSWORD = "scp_password";
   public static final String SCP_USER_NAME = "scp_user_name";
   public static final String CACHE_RESULTS = "cache_results";
   public static final String ANY = "ANY";
   public static final String ALL = "ALL";
   /**
    * Upper case with spaces, unlike the lower-case underscore field names around it, so it only
    * matches text written exactly the same way.
    */
   public static final String JOURNAL_FIELD_AUDIT = "JOURNAL FIELD ADDITION";
   public static final String ROW = "row";
   public static final String COLUMN = "column";
   public static final String FACT = "fact";
   public static final String BASE_TABLE = "base_table";
   public static final String SCHEMA = "schema";
   public static final String ATTRIBUTE = "attribute";
   public static final String STAGED = "staged";
   public static final String FUNCTION_FIELD = "function_field";
   public static final String FUNCTION_DEFINITION = "function_definition";
   public static final String CHOICE_SCRIPT = "choice_script";

   /* Individual Field names from META table */
   public static final String SYS_MOD_COUNT = "sys_mod_count";
   public static final String SYS_CREATED_BY = "sys_created_by";
   public static final String SYS_CREATED_ON = "sys_created_on";
   public static final String SYS_ROWID = "sys_rowid";
   public static final String SYS_UPDATED_ON = "sys_updated_on";
   public static final String SYS_UPDATED_BY = "sys_updated_by";
   public static final String SUPER_CLASS = "super_class";
   public static final String SYS_VIEW_COUNT = "sys_view_count";

   /**
    * These are the strings Boolean.toString returns, and Boolean.parseBoolean reads TRUE back as
    * true and any other text, FALSE included, as false.
    */
   public static final String TRUE = "true";
   public static final String FALSE = "false";
   /**
    * Equal to String.valueOf(NEW_RECORD) and to MINUS_ONE, so the text and int forms of the
    * new-record marker convert into each other with Integer.parseInt and String.valueOf.
    */
   public static final String NEW_RECORD_STRING = "-1";
   /**
    * The four int markers are -2, -1, -10 and -20: all negative and all distinct, so a switch over
    * them has no clashing case labels.
    */
   public static final int LAST_RECORD = -2;
   public static final int NEW_RECORD = -1;
   public static final int SEARCH = -10;
   public static final int MULTIPLE_UPDATE = -20;
   /* TABLE NAMES */
   public static final String SYS_DICTIONARY = "sys_dictionary";
   public static final String SYS_DICTIONARY_OVERRIDE = "sys_dictionary_override";
   public static final String SYS_COLLECTION = "sys_collection";
   public static final String SYS_USER = "sys_user";
   public static final String SYS_CHOICE = "sys_choice";
   public static final String SYS_CHOICE_SET = "sys_choice_set";
   public static final String SYS_PROPERTIES = "sys_properties";
   public static final String SYS_PROPERTIES_CATEGORY_M2M = "sys_properties_category_m2m";
   public static final String SYS_TRIGGER = "sys_trigger";
   public static final String SYS_JOB = "sys_job";
   public static final String SYS_SCRIPT = "sys_script";
   /**
    * One of the few table-like names here without the sys_ prefix, so a SYSTEM_ATTRIBUTE prefix
    * test is false for it.
    */
   public static final String SCOPED_SCRIPT_EVALUATION = "scoped_script_evaluation";
   public static final String SYS_SCRIPT_INCLUDE = "sys_script_include";
   public static final String SYSEVENT_SCRIPT_ACTION = "sysevent_script_action";
   /**
    * The second annotated field. SYS_SCRIPT_INCLUDE is a prefix of this value, so
    * startsWith(SYS_SCRIPT_INCLUDE) is true for both tables.
    */
   @GlideScriptable
   public static final String SYS_SCRIPT_INCLUDE_SECURE = "sys_script_include_secure";
   public static final String SYS_UI_ACTION = "sys_ui_action";
   public static final String SYS_UI_ACTION_ROLE = "sys_ui_action_role";
   public static final String SYS_SCRIPT_AJAX = "sys_script_ajax";
   public static final String SYS_TRANSLATED = "sys_translated";
   public static final String SYS_TRANSLATED_TEXT = "sys_translated_text";
   public static final String SYS_USER_GRMEMBER = "sys_user_grmember";
   public static final String SYS_USER_GROUP = "sys_user_group";
   public static final String SYS_USER_ROLE = "sys_user_role";
   public static final String SYS_WIZARD = "sys_wizard";
   public static final String SYS_WIZARD_ANSWER = "sys_wizard_answer";
   public static final String SYS_WIZARD_CHOICE = "sys_wizard_choice";
   public static final String SYS_WIZARD_PAYLOAD = "sys_wizard_payload";
   /**
    * The value leaves out the word wizard that the constant name carries, so it matches a plain
    * "sysparm_parent" request parameter.
    */
   public static final String SYSPARM_WIZARD_PARENT = "sysparm_parent";
   public static final String SYSPARM_WIZARD_PAYLOAD = "sysparm_wizard_payload";
   public static final String SYSPARM_TEMPLATE = "sysparm_template";
   public static final String SYSPARM_NAMEOFSTACK = "sysparm_nameofstack";
   public static final String SYS_TIME_DIMENSION = "sys_time_dimension";
   public static final String SYS_FILTER = "sys_filter";
   public static final String SYS_MUTEX = "sys_mutex";
   public static final String CORE_COMPANY = "core_company";
   public static final String SYS_DASHBOARD_TEMPLATE = "sys_dashboard_template";
   public static final String SYS_REPORT_TEMPLATE = "sys_report_template";

   /* PROCESSOR NAMES */
   public static final String CHART_DATA_PROCESSOR                     = "ChartDataProcessor";
   /**
    * Each Published processor name differs from its plain one only by "Published" before
    * "Processor", so the two share their leading stem and only the full name separates them.
    */
   public static final String SINGLE_SCORE_RUN_PUBLISHED_PROCESSOR     = "SingleScoreRunPublishedProcessor";
   public static final String SINGLE_SCORE_RUN_PROCESSOR               = "SingleScoreRunProcessor";
   public static final String REPORT_RUN_PROCESSOR                     = "ReportRunProcessor";
   public static final String PIVOT_RUN_PUBLISHED_PROCESSOR            = "PivotRunPublishedProcessor";
   public static final String PIVOT_RUN_PROCESSOR                      = "PivotRunProcessor";
   public static final String CALENDAR_RUN_PUBLISHED_PROCESSOR         = "CalendarRunPublishedProcessor";
   public static final String CALENDAR_RUN_PROCESSOR                   = "CalendarRunProcessor";

   /* misc */
   public static final String REPORT_VIEWER = "report_viewer";
   public static final String AUTH_REDIRECT = "auth_redirect";

   /**
    * Joining two compile-time constants gives another compile-time constant, so this is
    * "wizard_view.do", inlined like a literal; it follows DO_EXTENSION only after users are
    * recompiled.
    */
   public static final String WIZARD_VIEW = "wizard_view" + DO_EXTENSION;
   public static final String SYS_PLUGINS = "sys_plugins";
   public static final String SYS_ATTACHMENT = "sys_attachment";
   public static final String SYS_UI_SCRIPT = "sys_ui_script";
   public static final String SYS_PROCESSOR = "sys_processor";
   public static final String SYS_ENCRYPTION_CONTEXT = "sys_encryption_context";
   public static final String SYS_UI_STYLE = "sys_ui_style";
   public static final String SYS_UI_MESSAGE = "sys_ui_message";
   public static final String SYS_SCRIPT_EMAIL = "sys_script_email";
   public static final String SYS_SCHEMA_ATTRIBUTE = "sys_schema_attribute";
   public static final String SYS_SCHEMA_ATTRIBUTE_M2M = "sys_schema_attribute_m2m";
   public static final String KB_KNOWLEDGE = "kb_knowledge";
   public static final String CMDB = "cmdb";
   public static final String CMDB_CI = "cmdb_ci";
   /** The type of related list */
   public static final String RELATED_LIST = "related_list";
   public static final String LIST_TYPE_DEFAULT = "";
   public static final String LIST_TYPE_RELATED_1 = "12M";
   public static final String LIST_TYPE_RELATED_MANY = "M2M";
   public static final String LIST_TYPE_RELATIONSHIP = "REL";
   /**
    * Made of LIST_TYPE_RELATIONSHIP plus a colon; stripping REL_PREFIX.length(), which is 4,
    * characters from "REL:abc" leaves "abc".
    */
   public static final String REL_PREFIX = "REL:";

   /** The special 'task' table, parent of incident, problem, etc */
   public static final String TASK = "task";

   /** The property for awt headless */
   public static final String JAVA_AWT_HEADLESS = "java.awt.headless";

   /** The prefix for the CSS file cache */
   public static final String CSS_CACHE = "csscsscsscache";

   /**
    * A prefix of four other table names here (the _element, _control, _control_embedded and
    * _script_server forms), so a startsWith test on it does not single out one table.
    */
   public static final String SYS_UI_LIST = "sys_ui_list";
   public static final String SYS_UI_LIST_ELEMENT = "sys_ui_list_element";

   public static final String SYS_UI_VIEW = "sys_ui_view";
   public static final String SYS_UI_FORM = "sys_ui_form";
   public static final String SYS_UI_FORM_SECTIONS = "sys_ui_form_sections";
   /**
    * Differs from SYS_UI_FORM_SECTIONS only by the missing final s, so a one-character slip
    * selects the other table.
    */
   public static final String SYS_UI_FORM_SECTION = "sys_ui_form_section";
   public static final String SYS_UI_SECTION = "sys_ui_section";

   public static final String SYS_UI_ELEMENT = "sys_ui_element";

   public static final String SYS_UI_RELATED_LIST = "sys_ui_related_list";
   public static final String SYS_UI_RELATED_LIST_ENTRY = "sys_ui_related_list_entry";

   public static final String SYS_UI_LIST_CONTROL = "sys_ui_list_control";
   public static final String SYS_UI_LIST_CONTROL_EMBEDDED="sys_ui_list_control_embedded";

   public static final String SYS_UI_LIST_SCRIPT_SERVER="sys_ui_list_script_server";
   public static final String SYS_UI_FORMATTER = "sys_ui_formatter";

   public static final String SYS_UI_CONTEXT_MENU = "sys_ui_context_menu";

   /* Portal stuff */
   public static final String SYS_PORTAL="sys_portal";
   public static final String SYS_PORTAL_PAGE="sys_portal_page";
   public static final String SYS_PORTAL_PREFERENCES="sys_portal_preferences";

   public static final String SYS_PERSPECTIVE = "sys_perspective";

   /* Application Stuff */
   public static final String SYS_APP_MODULE = "sys_app_module";
   public static final String SYS_APP_APPLICATION = "sys_app_application";
   public static final String SYS_APP_CATEGORY = "sys_app_category";

   /* Reporting stuff */

   public static final String SYS_REPORT = "sys_report";

   public static final String SYS_REPORT_HDRFTR = "sys_report_hdrftr";

   public static final String SYS_REPORT_PAGE_HDRFTR = "sys_report_page_hdrftr";

   public static final String SYS_REPORT_HDRFTR_CONT_LAYOUT = "sys_report_hdrftr_cont_layout";
   public static final String SYS_REPORT_HDRFTR_CELL_LAYOUT = "sys_report_hdrftr_cell_layout";
   public static final String SYS_REPORT_HDRFTR_CELL_DATA = "sys_report_hdrftr_cell_data";

   public static final int HDRFTR_REPORT_ATTR = 0;
   public static final int HDRFTR_USER_TEXT = 5;
   public static final int HDRFTR_USER_IMG = 6;

   public static final String SYS_REPORT_CHART_COLOR = "sys_report_chart_color";

   public static final String FILTER = "filter";
   public static final String FIELD = "field";
   public static final String SEARCH_VARIABLE = "search_variable";
   public static final String CHART_SIZE = "chart_size";
   public static final String FIELD_LIST = "field_list";
   public static final String ORDERBY_LIST = "orderby_list";
   public static final String PAGE_HDRFTR = "page_hdrftr";
   public static final String EXP_REPORT_ATTRS = "exp_report_attrs";
   public static final String DATE_STUB="date_stub";
   public static final String TIMEZONE_STUB="timezone_stub";

   /* SQL stuff */
   public static final String LOAD_UPDATE = "UPDATE";
   public static final String LOAD_INSERT = "INSERT";
   public static final String LOAD_DELETE = "DELETE";
   public static final String LOAD_INSERT_OR_UPDATE = "INSERT_OR_UPDATE";
   /**
    * An alias, so it always equals LOAD_INSERT_OR_UPDATE. LOAD_INSERT is a prefix of that value,
    * so startsWith(LOAD_INSERT) also accepts the default mode, while equals() does not.
    */
   public static final String LOAD_DEFAULT = LOAD_INSERT_OR_UPDATE;

   /*sys_db_object drop down values */
   public static final String UPDATE_MULTIPLE = "update_multiple";
   public static final String DELETE_MULTIPLE = "delete_multiple";
   /**
    * Shares the "delete_" stem with DELETE_MULTIPLE, so only the full value tells the two
    * drop-down choices apart.
    */
   public static final String DELETE_RECLASSIFY = "delete_reclassify";

   /*   string used by server and client to reclassify a query */
   public static final String RELATIVE_DATE = "relative_date";
   /**
    * The three reclassify keys share the "reclassify_" stem, and two of them end with CURRENT and
    * PREVIOUS, so endsWith(CURRENT) is also true for RECLASSIFY_CURRENT.
    */
   public static final String RECLASSIFY_PREVIOUS = "reclassify_previous";
   public static final String RECLASSIFY_CURRENT = "reclassify_current";
   public static final String RECLASSIFY_ID = "reclassify_id";
   public static final String CURRENT = "current";
   public static final String PREVIOUS = "previous";
   public static final String WF_VARIABLE = "wf_variable";

   /** The sys_domain value that means the record is global */
   public static final String PUBLIC = "public";
   /** The domain ID of the admin domain */
   public static final String ADMIN = "admin";
   /** The literal value representing Nobody's Sys ID. */
   public static final String NOBODY = "nobody";
   /**
    * A full MIME type with a charset parameter rather than the bare type, so an equality test
    * against a header without the parameter, or with different spacing, is false.
    */
   public static final String TEXT_HTML_UTF8 = "text/html; charset=UTF-8";
   /** Prefix given to temporary series when we generate it. TBD == To Be Defined */
   public static final String TBD_PREFIX = "TBD-";
   /**
    * These suffixes join directly onto a name: TASK + LIST_SUFFIX + PAGE_SUFFIX gives
    * "task_list.do".
    */
   public static final String LIST_SUFFIX = "_list";
   public static final String SEARCH_SUFFIX = "_search";
   public static final String CHART_SUFFIX = "_chart";
   public static final String UPDATE_SUFFIX = "_update";
   /**
    * Holds the same string as DO_EXTENSION; they are two separate constants, so changing one does
    * not change the other.
    */
   public static final String PAGE_SUFFIX = ".do";
   /* Internal node created by the platform containing related items. Additional restrictions
    * are placed on its display and configuration, but it should have the same access restrictions
    * as its contained items wrt attributes, expamples, etc.
    */
   public static final String RELATED_ITEMS_NODE = "related_items_node";
   public static final String _UPDATE = ".update";
   /**
    * Holds the same string as XML_EXTENSION, and like _UPDATE it begins with a dot, so it can be
    * appended to a bare name.
    */
   public static final String _XML = ".xml";
   /**
    * NULL is the tail of this value, so "NOT_NULL".endsWith(NULL) and contains(NULL) are true;
    * test NOT_NULL first.
    */
   public static final String NOT_NULL = "NOT_NULL";
   public static final String NULL = "NULL";
   public static final String NIL = "NIL";

   /**Prefix used for all System generated columns except sys_id namely (sys_*)
   /* These column names can not be used at dynamic columns */
   public static final String SYSTEM_ATTRIBUTE = "sys_";

   public static final String SYS_META = "sys_meta";
   /**
    * SYS_META is a prefix of this value, and the rest is upper case, so lower-casing this name
    * gives a string that no longer equals it.
    */
   public static final String SYS_META_BUILDER = "sys_meta_BUILDER";
   public static final String META_COMMENT = "System meta data";

   /**
    * The three list kinds are 1, 2 and 3, distinct so a switch can branch on them; none of them is
    * 0.
    */
   public static final int CHOICE_TYPE         = 1;
   public static final int PICK_LIST_TYPE     = 2;
   public static final int CHOICE_TYPE_NO_NONE = 3;

   /** Values for flattening foreign fields */
   public static final String FOREIGN_ENC_STR = "__ENC__";


  /**
   * constant values applied to the dictionary for dictionary loading from xml
   */
   public static final String MTMLIMITFIELD         = "mtmlimitfield";
   public static final String MTMLIMITTABLE         = "mtmlimittable";
   public static final String MTMQUERYGENERATOR     = "mtmquerygenerator";
   public static final String MTMQUERYSCRIPT        = "mtmqueryscript";
   public static final String OTMQUERYSCRIPT        = "otmqueryscript";
   /**
    * OTM is a prefix of OTMQUERYSCRIPT, just as MTM is of the mtm-prefixed keys, so startsWith on
    * the short form does not pick out one attribute.
    */
   public static final String OTM                   = "otm";

   //Constant for MTM handling
   public static final String MTM                   = "mtm";
   /**
    * The value is camel case while most attribute keys here are lower case with underscores;
    * matching is case-sensitive, so it must be written exactly.
    */
   public static final String M2MMAINTAINORDER      = "m2mMaintainOrder";
   public static final String M2MRESTRICTOR		   = "m2mRestrictor";
   public static final String UPDATEM2MONSAVE	      = "update_m2m_on_bucket_save";
   public static final String M2M_PARENT_UPDATE_SYNCH = "m2m_parent_update_synch";
   public static final String M2M_FORM_RELATED      = "m2m_form_related";
   public static final String MTMNAMER              = "mtmnamer";
   public static final String MTMNAMERSCRIPT        = "mtmnamerscript";
   public static final String MTMQUERYROLE         = "mtmqueryrole";
   public static final String REF_LIST_LABEL       = "ref_list_label";
   public static final String LISTEN               = "listen";
   public static final String SYS_TEMPLATE         = "sys_template";
   public static final String UPDATE_SYNCH         = "update_synch";
   public static final String UPDATE_SYNCH_CUSTOM  = "update_synch_custom";
   /**
    * Unlike UPDATE_SYNCH_CUSTOM, the value does not start with UPDATE_SYNCH, so a
    * startsWith(UPDATE_SYNCH) test misses this attribute.
    */
   public static final String UPDATE_SYNCH_ATTACHMENTS = "synch_attachments";
   public static final String SERIALIZER = "serializer";
   public static final String ORACLE_LOWER_SYSID   = "oracle_lower_sysid";
   
   /**
    * read_replica_blacklisted - Fields which should be queried from the Primary DB.
    */
   public static final String READ_REPLICA_BLACKLISTED = "read_replica_blacklisted";

   public static final String M2M_TRACK_DEPENDENCY = "m2m_track_dependency";
   
   /* constants applied to the sys_db_table when creating a schema attribute entry */
   public static final String ATTRIBUTE_TIME_DIMENSION               = "timeDimension";

   /* list includes: records, attachment, audit_history, labels */
   public static final String ATTRIBUTE_HAS_LISTENERS                = "hasListeners";

   public static final String ATTRIBUTE_HAS_WORKFLOW                 = "hasWorkflow";
   public static final String ATTRIBUTE_HAS_LABELS                   = "hasLabels";
   public static final String ATTRIBUTE_ITERATIVE_DELETE             = "iterativeDelete";
   public static final String ATTRIBUTE_ITERATIVE_UPDATE             = "iterativeUpdate";
   public static final String ATTRIBUTE_LARGE_TABLE               = "largeTable";
   public static final String ATTRIBUTE_SMALL_TABLE               = "smallTable";
   public static final String ATTRIBUTE_STATIC_DEPENDENT             = "staticDependent";
   public static final String ATTRIBUTE_REMOTE_DEPENDENT             = "remoteDependent";
   public static final String ATTRIBUTE_MODEL_DEPENDENT              = "modelDependent";
   public static final String ATTRIBUTE_SYS_ID_DEPENDENT             = "sysIdDependent";
   /**
    * Wraps SYS_ID in double underscores, so contains(SYS_ID) is true for this marker while
    * equals(SYS_ID) is false.
    */
   public static final String SYS_ID_MARKER                          = "__sys_id__";
   /**
    * Same string as PLACEHOLDER, so a schema attribute and a field of that name have identical
    * text.
    */
   public static final String ATTRIBUTE_PLACEHOLDER                   = "placeholder";
   public static final String ATTRIBUTE_EMIT_COUNT                   = "emit_count";
   public static final String ATTRIBUTE_GETKEYS_DIRECT               = "getkeys_direct";
   public static final String ATTRIBUTE_ONLINE_ALTER                 = "onlineAlter";


  /**
   * XML Document attributes.
   * - system_id - Servername of Transaction from which document is generated
   * - node_id   - DBID of the node
   * - document  - The name of the document to be displayed
   *
   */
   public static final String DOCUMENT_KEY = "document_key";
   public static final String DOCUMENT   = "document";
   public static final String SYSTEM_ID  = "system_id";
   public static final String NODE_ID    = "node_id";

  /**
   * System Columns used to store parent field names
   */

   public static final String VARIABLE             = "VARIABLE";
   public static final String VARIABLE_LOWERCASE   = "variable";
   public static final String SYS_SCRIPT_CLIENT    = "sys_script_client";
   public static final String SYS_SCRIPT_VALIDATOR = "sys_script_validator";
   /**
    * catalog client script constants
    */
   public static final String ON_SUBMIT = "onSubmit";
   /**
    * The event names are camel case and compared as written, so "onchange" does not match
    * ON_CHANGE.
    */
   public static final String ON_CHANGE = "onChange";
   public static final String ON_CELL_EDIT = "onCellEdit";
   public static final String ON_LOAD ="onLoad";
   //Set to true if the execution is on user changed fields
   public static final String ISOLATE_SCRIPT = "isolate_script";

   //variables used in modal dialog window interface
   public static final String UPDATE_MAP = "update_map";
   public static final String LAZY = "lazy";
   public static final String VALUE_MAP = "value_map";
   public static final String CONTEXT = "context";

   //variables used in CTI components
   public static final String CTI_TEMPLATE = "cti_template";
   public static final String CTI_APPLY ="cti_apply";

  /**
   * constant values applied to determine the state of a request
   */
   public static final String APPROVAL            = "approval";

   public static final String STATE_REQUESTED     = "requested";
   public static final String STATE_REJECTED      = "rejected";
   /**
    * This state uses a space while STATE_NOT_REQUIRED uses an underscore, so each must be matched
    * in its own spelling.
    */
   public static final String STATE_NOT_REQUESTED = "not requested";
   public static final String STATE_APPROVED      = "approved";
   public static final String STATE_NOT_REQUIRED  = "not_required";
   /**
    * A two-letter ISO 639-1 language code with no region part.
    */
   public static final String DEFAULT_LANGUAGE = "en";
   public static final String SYS_POLL                   = "sys_poll";
   public static final String SESSION_ID = "session_id";
   public static final String JOB_ID = "job_id";

  /**
   * variables for breakpoint information
   */
   @GlideScriptable
   public static final String STATE                = "state";

   public static final String MAX        = "max";
   public static final String USER_ID              = "user_id";

  /*
   * Dictionary cache value
   */
   public static final String DEFAULT = "DEFAULT";
   /**
    * Equals DICTIONARY + XML_EXTENSION but is written as its own literal, so changing either of
    * those leaves this value as it is.
    */
   public static final String DICTIONARY_XML = "dictionary.xml";
   public static final String DICTIONARY = "dictionary";

  /**
   * userpreference constants
   */
   public static final String SYS_USER_PREFERENCE         = "sys_user_preference";

  //Constant used for naked advanced string
   public static final String ADVANCED_CONDITION         = "advanced_condition";

   public static final String SYS_UI_POLICY  = "sys_ui_policy";
   public static final String SYS_UI_POLICY_ACTION = "sys_ui_policy_action";
   public static final String SYS_UI_POLICY_RL_ACTION = "sys_ui_policy_rl_action";

   public static final String SCRIPT_SYS_ID = "script_sys_id";
   public static final String SCRIPT_NAME = "script_name";
   public static final String SCRIPT_IS_CONDITION = "script_is_condition";

   public static final String CONDITION_ID_PREFIX = "c:";
   /**
    * The suffix begins with a space: appending it to the name "x" gives "x (condition)". The ID
    * prefix is two characters, so substring(2) removes it.
    */
   public static final String CONDITION_NAME_SUFFIX = " (condition)";

   /**
    * All five timestamp keys share the "ts_" stem, so a prefix match on "ts_" selects them as a
    * group.
    */
   public static final String TIMESTAMP_SESSIONS = "ts_sessions";
   public static final String TIMESTAMP_SCRIPTS = "ts_scripts";
   public static final String TIMESTAMP_SOURCE = "ts_source";
   public static final String TIMESTAMP_STATE = "ts_state";
   public static final String TIMESTAMP_BREAKPOINTS = "ts_breakpoints";

   public static final String NO = "no";
   public static final String YES = "yes";
   public static final String UNKNOWN = "unknown";

   /**
    * Digit strings for 3 down to -1; Integer.parseInt(THREE) is 3, and MINUS_ONE equals
    * NEW_RECORD_STRING.
    */
   public static final String THREE = "3";
   public static final String TWO = "2";
   public static final String ONE = "1";
   public static final String ZERO = "0";
   public static final String MINUS_ONE = "-1";

   /** Used as the string representation of, to the user interface, the unbounded
    * value. */
   public static final String UNBOUNDED = "unbounded";
   public static final String SYSTEM = "system";

   public static final String TIMEOUT = "timeout";
   public static final String COUNT = "count";
   /**
    * Upper case while COUNT is lower case, so the aggregate names here do not share one case
    * convention and must be matched as written.
    */
   public static final String SUM = "SUM";
   public static final String SIZE = "size";
   /**
    * Has no closing parenthesis, so it works as a prefix. It starts with COUNT, and
    * COUNT_DISTINCT_EXACT starts with it, so tests must go longest first: EXACT, then this, then
    * COUNT.
    */
   public static final String COUNT_DISTINCT = "count(distinct";
   public static final String COUNT_DISTINCT_EXACT = "count(distinctEXACT";
   public static final String INDEX = "index";

   public static final String LANDSCAPE = "landscape";
   public static final String CALENDAR = "calendar";

   public static final String INSTRUCTIONS = "instructions";
   /**
    * The tail of both FULL_DESCRIPTION and SHORT_DESCRIPTION, so endsWith(DESCRIPTION) matches all
    * three field names.
    */
   public static final String DESCRIPTION = "description";
   public static final String FULL_DESCRIPTION = "full_description";

   public static final String SYS_REF_LIST = "sys_ref_list";

   public static final String SYS_PICK_LIST = "sys_pick_list";

   public static final String PROCESSING_DURATION = "processing_duration";

   public static final String TRANSACTION_CANCELLED = "Transaction cancelled";

   public static final String CLASS_NAME = "class_name";
   public static final String MAX_SIZE = "max_size";
   public static final String PAGE = "page";
   public static final String URI = "uri";

   public static final String USER_PASSWORD = "user_password";

   public static final String SYSPARM_EDIT_LINK = "sysparm_edit_link";

   /**
    * Despite the name this is seven visible characters, so isEmpty() on it is false and it cannot
    * be confused with a blank value.
    */
   public static final String EMPTY = "(empty)";

   /**
    * A SimpleDateFormat or DateTimeFormatter pattern: MM is month (mm would be minutes) and HH is
    * the 0-23 hour. Output is 19 characters with a space between date and time and no zone, so the
    * formatter's time zone decides the clock shown.
    */
   public static final String INTERNAL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

   /**
    * The quoted 'T' and 'Z' are literal text, so the Z is printed whatever zone the formatter
    * uses; the result says UTC only if the formatter is set to UTC. Output is 20 characters.
    */
   public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

   // Cluster constants
   public static final String QUOTA = "quota";
   /**
    * STARTED and STARTING share their first five characters, as STOPPED and STOPPING do, so these
    * cluster states need an exact comparison.
    */
   public static final String STARTED = "started";
   public static final String STOPPED = "stopped";
   public static final String RUNNING = "running";
   public static final String STARTING = "starting";
   public static final String STOPPING = "stopping";

   /**
    * Both prefixes start with # and end with a colon and a space; removing
    * FEED_JOURNAL_PREFIX.length() (11) or CONNECT_SUPPORT_JOURNAL_PREFIX.length() (17) characters
    * leaves the journal text.
    */
   public static final String FEED_JOURNAL_PREFIX = "#LiveFeed: ";
   public static final String CONNECT_SUPPORT_JOURNAL_PREFIX = "#ConnectSupport: ";

   public static final String GLIDE_SYSTEM_PAUSE_TRANSACTIONS = "glide.system.pause_transactions";
   /**
    * The pause-transactions key is a prefix of this handler key, so a prefix lookup on the shorter
    * key also returns this one.
    */
   public static final String GLIDE_SYSTEM_PAUSE_TRANSACTIONS_HANDLER = "glide.system.pause_transactions_handler";
   /**
    * These two keys start with a different dotted root from the glide.system keys around them, so
    * a lookup by the glide.system prefix does not find them.
    */
   public static final String GLIDE_SYSTEM_BASE64_IMPL = "com.glide.base64.use_apache_commons";
   public static final String GLIDE_SYSTEM_IS_BASE64_USE_REGEX = "com.glide.base64.isbase64.use_legacy_regex";
   public static final String GLIDE_SYSTEM_INITIALIZING_MESSAGE = "glide.system.initializing_message";
   public static final String INVALID_DATABASE = "Invalid Database";
   public static final String GLIDE_SYSTEM_DB_DROPPING = "glide.system.db.dropping";

   // Update constants
   public static final String GLIDE_UPDATE_FIND_CUSTOMER_UPDATE = "glide.update.find_customer_update";

   // Wiki constants
   public static final String WIKI_URL = "http://docs.servicenow.com/";
   /**
    * This is WIKI_URL followed by a query parameter with an empty value, so a topic appended to it
    * becomes the parameter value; a topic with spaces or ampersands needs URLEncoder first.
    */
   public static final String WIKI_URL_TOPIC = "http://docs.servicenow.com/?context=";

   /**
    * Additional properties added to objects in XML2JSON conversion.
    */
   @GlideScriptable
   public static final String XML_TAG_NAME = "__tag_name";
   /**
    * The fifth annotated field. Both XML2JSON keys begin with two underscores, and XML_TEXT_NAME
    * is not a prefix of XML_TAG_NAME, so startsWith checks keep them apart.
    */
   @GlideScriptable
   public static final String XML_TEXT_NAME = "__text";

   /**
    * Ends in a dot, so appending a name needs no separator: DB_ + "x" gives "db.x".
    */
   public static final String DB_ = "db.";
   public static final String READ_ONLY = "read_only";
   /**
    * DATABASE is a prefix of DATABASE_NAME, so startsWith(DATABASE) matches both keys.
    */
   public static final String DATABASE_NAME = "database_name";
   public static final String DATABASE = "database";
   
   /**
    * A "catalog" is an SQL term for "database"
    */
   public static final String CATALOG              = "catalog";
   public static final String UNIQUE = "unique";

   /*
   * Name of an SQL modifier or dictionary entry
   * that indicates its CREATE INDEX statements
   * should be flagged as sparse. 
   */
   public static final String SPARSE = "sparse";

   /*
   * Name of a system property of dictionary entry
   * that specifies the unique identifier for the status field,
   * which is filled in with the time, in seconds since the epoch,
   * when the task is moved, as the value, to its current state.
   */
   public static final String TIME_IN_ROTATION = "TIME_IN_ROTATION";
   
   /*
   * Name of a system property or dictionary
   * attribute in meta information for a
   * table specifying a comment or applying
   * a comment to a given column 
   */
   public static final String COMMENT = "comment";
   
   public static final String HELP_TEXT_WINDOW = "help_text_window";
   
   public static final String SERVICE_MAPPING = "service_mapping";
   public static final String HORIZONTAL = "horizontal";
   
   public static final String HTTP_TIMEOUT = "http_timeout";
   public static final String FOLLOW_REDIRECT = "follow_redirect";
   /**
    * Written in the INTERNAL_DATE_TIME_FORMAT layout, 19 characters with a space before the time,
    * so it parses with that pattern; it carries no zone, so the parser's time zone sets the
    * instant it stands for.
    */
   public static final String DEFAULT_EXPIRATION_TIME = "2229-12-30 23:59:59";
   
}
