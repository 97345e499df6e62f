/*
 * Defines, as string constants, the exact key names under which configuration values are looked
 * up, plus a few default values for the security logger settings. Because it is an interface,
 * every field is implicitly public, static and final. It extends ICommonsProperties, so a class
 * implementing IProperties sees both sets of names unqualified, and a name declared here hides a
 * same-named field of the parent. Every field except the default log location is a compile-time
 * constant, which the compiler copies into each class that uses it, so editing a value here only
 * takes effect in callers once they are recompiled.
 */
package com.glide.util;

import java.io.File;

/**
 * Names of the well known system properties.
 */
public interface IProperties extends ICommonsProperties {
	/* ------------ reserved well known system properties ------------ */
	public static final String PROPERTY = "property";
	/**
	 * These two values are bare words with no dots, unlike the dotted keys below. GLIDE is the
	 * first segment of most keys, so GLIDE + ".db.url" gives the same text as DB_URL.
	 */
	public static final String GLIDE = "glide";
	
	/* DB related properties */
	public static final String DB_AUDITALL = "glide.db.auditall";
	/**
	 * LOGUSER, PRIMARY and BOOTSTRAP keys all sit directly under "glide.db.", so they share the
	 * prefix of the database keys further down despite the separate block.
	 */
	public static final String GLIDE_DB_LOGUSER = "glide.db.loguser";
	public static final String GLIDE_DB_PRIMARY = "glide.db.primary";
	public static final String GLIDE_DB_BOOTSTRAP = "glide.db.bootstrap";
	/**
	 * This key is a leading part of the .max key on the next line. A startsWith test on this text
	 * matches both entries, while an equals test matches only this one.
	 */
	public static final String DB_POOLER_CONNECTIONS = "glide.db.pooler.connections";
	public static final String DB_POOLER_CONNECTIONS_MAX = "glide.db.pooler.connections.max";
	public static final String DB_JDBC_TRACE = "glide.db.jdbc.trace";
	/**
	 * Both sweeper keys and the debug key below share "glide.db.sweeper.", so a prefix scan on
	 * that text returns exactly these three entries.
	 */
	public static final String DB_SWEEPER_SLEEPTIME = "glide.db.sweeper.sleeptime";
	public static final String DB_SWEEPER_DESTROY_LIMIT = "glide.db.sweeper.destroy_limit";
    public static final String GLIDE_DB_SWEEPER_DEBUG = "glide.db.sweeper.debug";
	public static final String DB_WARN_BACKGROUND = "glide.db.warn.background";
	
	/**
	 * This key starts with "com.glide." rather than "glide.", so a scan for keys starting with
	 * "glide." does not return it, unlike the database keys around it.
	 */
	public static final String GLIDE_JOURNAL_STRICT_ACL = "com.glide.journal.strict_acl";

	/* ------------ glide.db.* ------------ */
	public static final String DB_MAX_AGGREGATE_SIZE = "glide.db.max.aggregate.size";
	/**
	 * The key text is spelled "lazy.witer.max". Configuration entries are matched on that exact
	 * spelling, not on the constant's name.
	 */
	public static final String DB_LAZY_WRITER_MAX = "glide.db.lazy.witer.max";
	/**
	 * The constant names say DELETE, but the keys are "glide.db.nibble.size" and
	 * "glide.db.nibble.sleep" with no delete segment. A configuration entry must use the key text.
	 */
	public static final String DB_DELETE_NIBBLE_SIZE = "glide.db.nibble.size";
	public static final String DB_DELETE_NIBBLE_SLEEP = "glide.db.nibble.sleep";
	/**
	 * The key is "glide.db.optimize.threshold", without the delete wording of the constant name.
	 * It also shares the "glide.db.optimize." prefix with GLIDE_DB_OPTIMZE_COUNTS further down.
	 */
	public static final String DB_DELETE_OPTIMIZE_THRESHOLD = "glide.db.optimize.threshold";
	public static final String DB_PS_POOL = "glide.db.ps.pool";
	/**
	 * The key is "glide.db.ps.cache.pool", not DB_PS_POOL's text plus ".size". A prefix scan on
	 * "glide.db.ps.pool" therefore does not find it.
	 */
	public static final String DB_PS_POOL_SIZE = "glide.db.ps.cache.pool";
	public static final String DB_SOFT_JOIN_CAP = "glide.db.soft_join_cap";
	public static final String DB_STORE_STACK_TRACE = "glide.db.store_stack_trace";
	public static final String GLIDE_DB_DEBUG_LEVEL = "glide.db.debug_level";
	
	/**
	 * The retry count and sleep time form a pair under "glide.db.retry_". The sleep key is not an
	 * extension of the count key, so each must be read separately.
	 */
	public static final String GLIDE_DB_RETRY_COUNT = "glide.db.retry_count";
	public static final String GLIDE_DB_RETRY_SLEEP_TIME = "glide.db.retry_sleep_time";
	
	public static final String GLIDE_DB_MAX_CONNECT_HOLD_TIME = "glide.db.max_connection_hold_time";
	/**
	 * This key and GLIDE_DB_RECYCLE_TIME_MINUTES_ORACLE share the "glide.db.recycle.time_minutes."
	 * prefix. They differ only in the last segment, "minimum" versus the vendor word.
	 */
	public static final String GLIDE_DB_RECYCLE_TIME_MINUTES_MINIMUM = "glide.db.recycle.time_minutes.minimum";
	
	public static final String GLIDE_DB_MAX_DUMP_SQL_STRING = "glide.db.max.dump.sql_string";
	public static final String GLIDE_DB_FULLNESS_CHECK = "glide.db.fullness_check";
	/**
	 * The check flag and the threshold share "glide.db.fullness_". They are separate keys, and
	 * neither text is a leading part of the other.
	 */
	public static final String GLIDE_DB_FULLNESS_THRESHOLD_PERCENTAGE = "glide.db.fullness_threshold_percentage";

	/* ------------ glide.* others ------------ */
	public static final String GLIDE_UI_CHART_HEIGHT = "glide.ui.chart.height";
	/**
	 * Height and width differ only in the last segment, under the same "glide.ui.chart." prefix as
	 * the colors, background and bar keys further down.
	 */
	public static final String GLIDE_UI_CHART_WIDTH = "glide.ui.chart.width";
	public static final String GLIDE_UI_FORM_TRACE = "glide.ui.form.trace";
    public static final String GLIDE_UI_FIRST_FIELD_REFERENCE = "glide.ui.first.field.reference";
	public static final String GLIDE_UI_CLIENT_MANDATORY_CHECK = "glide.ui.client.mandatory.check";
	public static final String GLIDE_UI_SERVER_MANDATORY_CHECK = "glide.ui.server.mandatory.check";
	public static final String GLIDE_UI_CLIENT_NUMERIC_CHECK = "glide.ui.client.numeric.check";
	public static final String GLIDE_UI_CLIENT_INTEGER_CHECK = "glide.ui.client.integer.check";
	public static final String GLIDE_UI_CHART_COLORS = "glide.ui.chart.colors";
	public static final String GLIDE_UI_OPTIMIZE_LISTS = "glide.ui.optimize.lists";
	/**
	 * This key uses an underscore after "ui" ("form_multiple_splits"), as does the annotations
	 * key, while other form keys use "glide.ui.form.". A prefix scan on "glide.ui.form." returns
	 * only the trace and enforce_required_fields keys.
	 */
	public static final String GLIDE_UI_FORM_MULTIPLE_SPLITS = "glide.ui.form_multiple_splits";
	public static final String GLIDE_UI_FORM_ANNOTATIONS = "glide.ui.form_annotations";
	public static final String GLIDE_UI_FORM_ENFORCE_REQUIRED_FIELDS = "glide.ui.form.enforce_required_fields";
	public static final String GLIDE_UI_LABEL_ENABLE = "glide.ui.label.enable";
	public static final String GLIDE_UI_TABLE_LABELS = "glide.ui.table.labels";
	public static final String GLIDE_UI_AUDIT_DELETED_TABLES = "glide.ui.audit_deleted_tables";
	public static final String GLIDE_UI_CHOICES_SHOW_MISSING = "glide.ui.choices.show_missing";
	/* Optional styling used when glide.ui.choices.show_missing is enabled */
	public static final String GLIDE_UI_CHOICES_SHOW_MISSING_STYLE = "glide.ui.choices.show_missing_style";
	public static final String GLIDE_UI_MAX_REF_DROPDOWN = "glide.ui.max_ref_dropdown";
	public static final String GLIDE_UI_REFERENCES_SHOW_MISSING = "glide.ui.references.show_missing";
	public static final String GLIDE_UI_STACKING = "glide.ui.stacking";
	public static final String GLIDE_UI_MAX_TRANSACTIONS = "glide.ui.max.transactions";
	public static final String GLIDE_UI_RECORD_COUNT = "glide.ui.record.count";
	public static final String GLIDE_UI_UPDATE_ON_ITERATE = "glide.ui.update_on_iterate";
	public static final String GLIDE_UI_LIST_ALLOW_EXTENDED_FIELDS = "glide.ui.list.allow_extended_fields";
	/**
	 * The constant name reads SIMILATED while the key reads "simulated_latency". Lookups match the
	 * key text.
	 */
	public static final String GLIDE_UI_SIMILATED_LATENCY = "glide.ui.simulated_latency";
	/**
	 * Despite sitting among UI keys, this key begins "glide.system.". The following cache and
	 * separation keys begin "glide.debug." and "glide.db.", so this block is not one prefix group.
	 */
	public static final String GLIDE_SYSTEM_LOG_UPDATES = "glide.system.log.updates";
	public static final String GLIDE_UI_JS_CAN_DEBUG = "glide.ui.js_can_debug";
	public static final String GLIDE_DEBUG_CACHE = "glide.debug.cache";
	public static final String GLIDE_DB_SEPARATION_FIELD = "glide.db.separation.field";
	/**
	 * The exception key is the field key with ".exception" inserted before ".field", so it does
	 * not extend GLIDE_DB_SEPARATION_FIELD's text and a prefix test on one does not match the
	 * other.
	 */
	public static final String GLIDE_DB_SEPARATION_EXCEPTION_FIELD = "glide.db.separation.exception.field";
	public static final String GLIDE_DB_HINT_ORDER = "glide.db.hint.order";
	/**
	 * The constant name reads OPTIMZE while the key reads "glide.db.optimize.counts".
	 */
	public static final String GLIDE_DB_OPTIMZE_COUNTS = "glide.db.optimize.counts";
	public static final String GLIDE_DB_IO_STATS = "glide.db.io.stats";
    
	/**
	 * This key and the later GLIDE_SECURITY_POLICY and security logger keys all begin
	 * "glide.security.", so a scan on that prefix returns all of them together.
	 */
	public static final String GLIDE_SECURITY_MANAGER = "glide.security.manager";
	public static final String GLIDE_UI_CACHE_CONTROL_MODERN_ENABLED = "glide.ui.cache_control.modern.enabled";
	/**
	 * GLIDE_HTTP_CACHE's text is a leading part of GLIDE_HTTP_CACHE_CONTROL's ("glide.http.cache"
	 * plus "_control"). A startsWith test on the shorter one matches both.
	 */
	public static final String GLIDE_HTTP_CACHE = "glide.http.cache";
	public static final String GLIDE_HTTP_CACHE_CONTROL = "glide.http.cache_control";
	public static final String GLIDE_HTTP_DIR = "glide.http.dir";
	public static final String GLIDE_HTTP_EXPIRE_DAYS = "glide.http.expire.days";
	public static final String GLIDE_STYLES_DIR = "glide.styles.dir";
	public static final String GLIDE_SERVLET_URI = "glide.servlet.uri";
	public static final String GLIDE_PRODUCT_DEFAULT_FORM = "glide.product.default.form";
	public static final String TRANSLATE_LEARN = "glide.translate.learn";
	public static final String PROXY_HOST = "glide.proxy.host";
	public static final String PROXY_PATH = "glide.proxy.path";
	public static final String PROXY_SSL = "glide.proxy.ssl";
	public static final String GLIDE_PROPERTIES_DB = "glide.properties.db";
	public static final String GLIDE_UPDATE_NAME = "glide.update.name";
	public static final String GLIDE_UPDATE_IGNORE_NAMES = "glide.update.ignore.names";
	public static final String GLIDE_UPGRADE_OPTIMIZE_ENABLED = "glide.upgrade.optimize.enabled";
	public static final String GLIDE_UPGRADE_OPTIMIZE_IN_FAMILY = "glide.upgrade.optimize.in_family";
	public static final String GLIDE_UPGRADE_OPTIMIZE_BETWEEN_FAMILIES = "glide.upgrade.optimize.between_families";
	/**
	 * The constant name ends NO_DB_OVERRIDE, but the key is
	 * "glide.upgrade.optimize.always.should.run". The custom key on the next line is this key plus
	 * ".custom".
	 */
	public static final String GLIDE_UPGRADE_OPTIMIZE_ALWAYS_SHOULD_RUN_NO_DB_OVERRIDE = "glide.upgrade.optimize.always.should.run";
	public static final String GLIDE_UPGRADE_OPTIMIZE_ALWAYS_SHOULD_RUN_CUSTOM = "glide.upgrade.optimize.always.should.run.custom";
	/**
	 * All keys from GLIDE_UPGRADE_OPTIMIZE_ENABLED to the plugin scripts key share
	 * "glide.upgrade.optimize.". The in_family/between_families pair and the dictionary, scripts,
	 * updates and plugin keys differ only in their trailing segments.
	 */
	public static final String GLIDE_UPGRADE_OPTIMIZE_USE_PRECALCULATED_MD5S = "glide.upgrade.optimize.use_precalculated_md5s";
	public static final String GLIDE_UPGRADE_OPTIMIZE_DICTIONARY = "glide.upgrade.optimize.dictionary";
	public static final String GLIDE_UPGRADE_OPTIMIZE_SCRIPTS = "glide.upgrade.optimize.scripts";
	public static final String GLIDE_UPGRADE_OPTIMIZE_UPDATES = "glide.upgrade.optimize.updates";
	public static final String GLIDE_UPGRADE_OPTIMIZE_PLUGIN_SCRIPTS = "glide.upgrade.optimize.plugin.scripts";
	
	public static final String GLIDE_ALLOW_UNSAFE_UPGRADE_APIS = "glide.allow.unsafe.upgrade.apis";
	
	/**
	 * The change list keys share "glide.upgrade.change_list.". The manifest keys share
	 * "glide.upgrade.manifest.", each with save_to_db or load_from_db before ".enabled".
	 */
	public static final String GLIDE_UPGRADE_CHANGE_LIST_ENABLED = "glide.upgrade.change_list.enabled";
	public static final String GLIDE_UPGRADE_CHANGE_LIST_TO_MANIFEST = "glide.upgrade.change_list.to_manifest";
	public static final String GLIDE_UPGRADE_MANIFEST_SAVE_TO_DB_ENABLED = "glide.upgrade.manifest.save_to_db.enabled";
	public static final String GLIDE_UPGRADE_MANIFEST_LOAD_FROM_DB_ENABLED = "glide.upgrade.manifest.load_from_db.enabled";
	public static final String GLIDE_INSTALLATION_PRODUCTION = "glide.installation.production";
	public static final String GLIDE_INSTALLATION_DEVELOPER = "glide.installation.developer";
	public static final String GLIDE_UPDATE_DEMO_SYSTEM = "glide.update.demo_system";
	public static final String GLIDE_WF_ENABLED = "glide.wf.enabled";
	public static final String GLIDE_LOG_FILE = "glide.log.file";
	public static final String GLIDE_LOG_APPEND_FILE = "glide.log.append_file";
	public static final String GLIDE_LOG_DIRECTORY = "glide.log.directory";
	/**
	 * The key is "glide.logfile.template". A prefix scan on "glide.log." does not match it,
	 * because the character after "glide.log" here is "f", not a dot.
	 */
	public static final String LOGFILE_NAME_TEMPLATE = "glide.logfile.template";
	
	/* Security logger properties */
	public static final String SEC_LOG_FILE_MAX_SIZE = "glide.security.logger.max_file_size_mb";
	/**
	 * This default is a byte count, 100 × 1024 × 1024 = 104,857,600, unlike the key above whose
	 * name ends in "_mb". It is evaluated in int arithmetic at compile time and fits below
	 * Integer.MAX_VALUE; a value of 2048 megabytes would wrap to -2,147,483,648.
	 */
	public static final int SEC_LOG_DEFAULT_MAX_SIZE = 100 * 1024 * 1024; // 100 meg
	public static final String SEC_LOG_FILE_MAX_COUNT = "glide.security.logger.max_file_count";
	public static final String SEC_LOG_FILE_APPEND = "glide.security.logger.append";
	public static final String SEC_LOG_FILE_NAME = "glide.security.logger.file_name";
	/**
	 * This is a default file name, not a key. With the extension constant below it forms "seclog"
	 * + ".txt" = "seclog.txt".
	 */
	public static final String SEC_LOG_FILE_DEFAULT_NAME = "seclog";
	public static final String SEC_LOG_FILE_LOCATION = "glide.security.logger.file_location";
	/**
	 * File.separator is read at run time, so this field is not a compile-time constant. Callers
	 * see the value computed when the interface is initialised: "../logs" where the separator is
	 * "/", and "..\logs" where it is "\". The path is relative and carries no drive or root.
	 */
	public static final String SEC_LOG_FILE_DEFAULT_LOCATION = ".." + File.separator + "logs";
	/**
	 * The extension includes its leading dot, so appending it directly to a base name gives a
	 * proper file name without adding a separator.
	 */
	public static final String SEC_LOG_FILE_EXTENSION = ".txt";
	/**
	 * This is an int value, not a key. Its name starts with SECL_ like the authentication key
	 * further down, so a search for the SEC_LOG_ prefix misses both.
	 */
	public static final int SECL_LOG_DEFAULT_SESSION_PARAM_TRIM = 6;
	public static final String SEC_LOG_TABLE_NAMES = "glide.security.logger.tables";
	/**
	 * The trailing dot lets a caller append a suffix directly: the prefix plus "x" gives
	 * "glide.security.logger.watch.x". This text is not a complete key on its own.
	 */
	public static final String SEC_LOG_WATCH_PREFIX = "glide.security.logger.watch."; 
	/**
	 * A single colon with no regular-expression metacharacters, so it behaves the same whether
	 * used as a literal separator or passed to String.split.
	 */
	public static final String SEC_LOG_COLWATCH_PARSER = ":";
	/* create, update and delete; no read */
	public static final String SEC_LOG_VALID_CRUD_OPERATIONS = "cud";
	/**
	 * An upper-case word with no dots, so it cannot collide with any of the dotted lower-case keys
	 * declared here.
	 */
	public static final String SECLOG_PREFIX = "SECLOG";
	
	public static final String SECL_LOG_LOG_AUTHENTICATION_SUCCESS = "glide.security.logger.log_authentication_success";
	
	public static final String SEC_LOG_FILE_WRITE = "glide.security.logger.file.write";
	/**
	 * The file-write key and the local message key share "glide.security.logger." and are
	 * independent flags. Neither text extends the other.
	 */
	public static final String SEC_LOG_LOCAL_MSG_WRITE = "glide.security.logger.local.msg";
	public static final String GLIDE_USER_CLASS = "glide.user.class";

	public static final String GLIDE_DB_USE_SESSION_DBI = "glide.db.use.session.dbi";
	
	public static final String GLIDE_OLAP_CUBE = "glide.olap.cube";
	/**
	 * The ignore_subjects, ignore_senders and ignore_headers keys share "glide.pop3.ignore_". The
	 * separator and parse_start/parse_end keys follow under the same "glide.pop3." prefix.
	 */
	public static final String GLIDE_POP3_IGNORE_SUBJECTS = "glide.pop3.ignore_subjects";
	public static final String GLIDE_POP3_IGNORE_SENDERS = "glide.pop3.ignore_senders";
	public static final String GLIDE_POP3_IGNORE_HEADERS = "glide.pop3.ignore_headers";
	public static final String GLIDE_POP3_REPLY_SEPARATORS = "glide.pop3.reply_separators";
	public static final String GLIDE_POP3_PARSE_START = "glide.pop3.parse_start";
	public static final String GLIDE_POP3_PARSE_END = "glide.pop3.parse_end";
	/**
	 * This key's text is a leading part of the host, path, script, background script and validate
	 * keys below, so a startsWith test on it also returns those six.
	 */
	public static final String GLIDE_SYSTEM_UPDATE = "glide.system.update";
	public static final String GLIDE_SYSTEM_UPDATE_HOST = "glide.system.update.host";
	public static final String GLIDE_SYSTEM_UPDATE_PATH = "glide.system.update.path";
	public static final String GLIDE_SYSTEM_UPDATE_SCRIPT = "glide.system.update.script";
	public static final String GLIDE_SYSTEM_UPDATE_BACKGROUND_SCRIPT = "glide.system.update.background.script";
	public static final String GLIDE_SYSTEM_UPDATE_VALIDATE_WAR = "glide.system.update.validate_war";
	public static final String GLIDE_SYSTEM_UPDATE_VALIDATE_ZIP_SIGNATURE = "glide.system.update.validate_zip_signature";
	public static final String GLIDE_SYSTEM_LOCALE = "glide.system.locale";
	/**
	 * The test key is the locale key plus ".test", so a prefix match on the locale key also
	 * returns it.
	 */
	public static final String GLIDE_SYSTEM_LOCALE_TEST = "glide.system.locale.test";
	public static final String GLIDE_CSS_THEME = "glide.css.theme";
	public static final String GLIDE_BASEPATH = "glide.basepath";

	/* DB connection related constants */
	public static final String DB_RDBMS = "glide.db.rdbms";
	/**
	 * DB_URL_PARAMS is DB_URL's text plus ".params", so the two must be compared with equals, not
	 * startsWith, to be told apart.
	 */
	public static final String DB_URL = "glide.db.url";
	public static final String DB_URL_PARAMS = "glide.db.url.params";
	public static final String DB_USER = "glide.db.user";
	public static final String DB_PASSWORD = "glide.db.password";
	public static final String GLIDE_DB_NAME = "glide.db.name";	
	public static final String DB_TABLESPACE = "glide.db.tablespace";
	/**
	 * "glide.db.trace" is a leading part of both the ".wrapper" key and "glide.db.trace_to_file".
	 * A startsWith test without a trailing dot matches all three.
	 */
	public static final String GLIDE_DB_TRACE = "glide.db.trace";
	public static final String GLIDE_DB_TRACE_WRAPPER = "glide.db.trace.wrapper";
	public static final String GLIDE_DB_TRACE_TO_FILE = "glide.db.trace_to_file";
	
	/* other properties */
	public static final String DB_DEFAULT_TEXT_INDEX = "glide.db.default.text_index";
	public static final String DB_STATS = "glide.db.stats";
	public static final String DB_STATS_THRESHOLD = "glide.db.stats.threshold";
	/**
	 * The trailing dot marks this as a prefix rather than a full key. DB_SIZE + "small" gives
	 * exactly the text of DB_SIZE_SMALL on the next line.
	 */
	public static final String DB_SIZE = "glide.db.size.";
	public static final String DB_SIZE_SMALL = "glide.db.size.small";
	/**
	 * The deadlock retries and pause keys share "glide.db.deadlock.". The interrupt retries key
	 * between them sits under "glide.db.interrupt." instead.
	 */
	public static final String DB_DEADLOCK_RETRIES = "glide.db.deadlock.retries";
	public static final String DB_INTERRUPT_RETRIES = "glide.db.interrupt.retries";
	public static final String DB_DEADLOCK_PAUSE = "glide.db.deadlock.pause";
	public static final String DB_LARGE_THRESHOLD = "glide.db.large.threshold";
	public static final String GLIDE_DB_FIELD_TRUNCATE = "glide.db.field.truncate";
	public static final String GLIDE_DB_LOG_WARNINGS = "glide.db.log.warnings";
	
	/* ------------ Oracle related constants -----------  */
	public static final String DB_ORACLE_PS_QUERY = "glide.db.oracle.ps.query";
	public static final String DB_ORACLE_PS_INSERT = "glide.db.oracle.ps.insert";
	public static final String DB_ORACLE_PS_UPDATE = "glide.db.oracle.ps.update";
	public static final String DB_ORACLE_PS_DELETE = "glide.db.oracle.ps.delete";
	/**
	 * The four statement keys above and this pool size key share "glide.db.oracle.ps.". The pool
	 * size has two trailing segments, so a scan on the "ps.pool" prefix returns only it.
	 */
	public static final String DB_ORACLE_PS_POOL_SIZE = "glide.db.oracle.ps.pool.size";
	public static final String DB_ORACLE_SCHEMA = "glide.db.oracle.schema";
	public static final String GLIDE_DB_ORACLE_NLS_SORT = "glide.db.oracle.nls_sort";
	public static final String GLIDE_DB_ORACLE_INDEX = "glide.db.oracle.index";
	/**
	 * The constant name reads ASYNCHRONOUNS while the key reads "asynchronous.commit".
	 */
	public static final String GLIDE_DB_ORACLE_ASYNCHRONOUNS_COMMIT = "glide.db.oracle.asynchronous.commit";
	public static final String GLIDE_DB_ORACLE_FORCE_CASTING = "glide.db.oracle.force_casting";

	public static final String GLIDE_DB_RECYCLE_TIME_MINUTES_ORACLE = "glide.db.recycle.time_minutes.oracle";
	
	/**
	 * A single key with no group. It sits directly under "glide.db." and is spelled with
	 * underscores inside one segment.
	 */
	public static final String GLIDE_DB_ROTATION_LIFE_EXTENSION_WINDOW = "glide.db.rotation_life_extension_window";
	
	/* ------------ MS SQL related constants -----------  */
	public static final String DB_MSSQL_PS_QUERY = "glide.db.mssql.ps.query";
	/**
	 * This block mirrors the query/insert/update/delete keys of the previous vendor block under
	 * its own prefix. It ends with a pooling flag and other settings instead of a pool size key.
	 */
	public static final String DB_MSSQL_PS_INSERT = "glide.db.mssql.ps.insert";
	public static final String DB_MSSQL_PS_UPDATE = "glide.db.mssql.ps.update";
	public static final String DB_MSSQL_PS_DELETE = "glide.db.mssql.ps.delete";
	public static final String DB_MSSQL_PS_POOLING = "glide.db.mssql.ps.pooling";
	public static final String DB_MSSQL_STREAMING = "glide.db.mssql.streaming";
	public static final String DB_MSSQL_MAX_PLACEHOLDERS = "glide.db.mssql.max_placeholders";
	public static final String DB_MSSQL_FIX_SCIENTIFIC_NOTATION = "glide.db.mssql.fix_scientific_notation";

	/**
	 * The constant is named GLIDE_LANGUAGE but the key is "glide.sys.language", under the same
	 * "glide.sys." prefix as the time, date and scheduler keys.
	 */
	public static final String GLIDE_LANGUAGE = "glide.sys.language";
	public static final String GLIDE_WEB_HOME = "glide.web.home";
	public static final String GLIDE_UI_LOG_BROWSER_PARMS = "glide.ui.log.browser.parms";
	/**
	 * The key text is spelled "servlet_sufix", with one "f". Configuration entries must match that
	 * spelling.
	 */
	public static final String GLIDE_UI_SERVLET_SUFFIX = "glide.ui.servlet_sufix";
	public static final String GLIDE_UI_SESSION_TIMEOUT = "glide.ui.session_timeout";
	/**
	 * The max key is not an extension of the session timeout key, because "max_" comes before
	 * "session". Each is looked up on its own.
	 */
	public static final String GLIDE_UI_MAX_SESSION_TIMEOUT = "glide.ui.max_session_timeout";
	public static final String GLIDE_UI_OPTIONS_STYLE = "glide.ui.options_style";
	public static final String GLIDE_UI_ALWAYS_ZIP = "glide.ui.always.zip";
	public static final String GLIDE_UI_MAX_CALENDAR_DURATION = "glide.ui.max_calendar_duration";
	public static final String GLIDE_UI_SECURITY_ALLOW_CODETAG = "glide.ui.security.allow_codetag";
	public static final String GLIDE_UI_SANITIZE_FORMATTED_EXPRESSIONS = "glide.ui.sanitize_formatted_expressions";
	/**
	 * Two of the allow_codetag keys share "glide.ui.security.", but only one is
	 * "glide.ui.security.codetag." followed by "allow_script". The key on the line above this one
	 * has no "security" segment.
	 */
	public static final String GLIDE_UI_SECURITY_CODETAG_ALLOW_SCRIPT = "glide.ui.security.codetag.allow_script";
	public static final String GLIDE_UI_ALLOW_DEEP_HTML_VALIDATION = "glide.ui.allow_deep_html_validation";
	public static final String GLIDE_UI_SANITIZE_TIDY_INPUT = "glide.ui.sanitize_tidy_input";
	public static final String GLIDE_UI_SECURITY_UPLOAD_ROLES = "glide.ui.security.upload.roles";
	/**
	 * These five attachment keys all begin "glide.ui.attachment.", though most constant names omit
	 * the word ATTACHMENT. The first, download_mime_types, is a leading part of neither
	 * force_download_all_mime_types nor admin_scs_download_mime_types.
	 */
	public static final String GLIDE_UI_DOWNLOAD_MIME_TYPES = "glide.ui.attachment.download_mime_types";
	public static final String GLIDE_UI_FORCE_DOWNLOAD_ALL_MIME_TYPES = "glide.ui.attachment.force_download_all_mime_types";
	public static final String GLIDE_UI_TABLES_IGNORE_FORCE_DOWNLOAD = "glide.ui.attachment.tables_ignore_force_download";
	public static final String GLIDE_UI_ATTACHMENT_ALLOW_INLINEVIEW_MIME_TYPES = "glide.ui.attachment.allow.inlineview_mime_types";
	public static final String GLIDE_UI_ADMIN_SCS_DOWNLOAD_MIME_TYPES = "glide.ui.attachment.admin_scs_download_mime_types";
	
	public static final String GLIDE_CACHE_DISABLED = "glide.cache.disabled";
	/**
	 * The shared and private size keys and the disabled flag share "glide.cache.". Only the key
	 * text differs in its last segment.
	 */
	public static final String GLIDE_CACHE_SHARED_SIZE = "glide.cache.shared_size";
	public static final String GLIDE_CACHE_PRIVATE_SIZE = "glide.cache.private_size";
	
	public static final String GLIDE_SYS_TIME_FORMAT = "glide.sys.time_format";
	public static final String GLIDE_SYS_DATE_FORMAT = "glide.sys.date_format";
	
	/**
	 * The keys here use three prefixes: "glide.sys.schedulers", "glide.schedulers." (wait keys)
	 * and "glide.scheduler." (all others). A scan on any one of them misses the rest.
	 */
	public static final String GLIDE_SYS_SCHEDULERS = "glide.sys.schedulers";
    public static final String GLIDE_SYS_SCHEDULERS_USER = "glide.sys.schedulers.user";
    public static final String GLIDE_SCHEDULER_WAIT_COUNT = "glide.schedulers.wait_count";
    public static final String GLIDE_SCHEDULER_WAIT_MS = "glide.schedulers.wait_ms";
    public static final String GLIDE_SCHEDULER_SLEEPTIME = "glide.scheduler.sleeptime";
    public static final String GLIDE_SCHEDULER_LOG_THRESHOLD = "glide.scheduler.log.threshold";
    /**
     * The constant name is singular, BURST_WORKER, but the key ends "max_burst_workers".
     */
    public static final String GLIDE_SCHEDULER_MAX_BURST_WORKER = "glide.scheduler.max_burst_workers";
    public static final String GLIDE_SCHEDULER_BURST_AFTER_SECONDS = "glide.scheduler.burst_after_seconds";
    public static final String GLIDE_SCHEDULER_BURST_PRIORITY_THRESHOLD = "glide.scheduler.burst_priority_threshold";
    public static final String GLIDE_SCHEDULER_STUCK_JOB_RECOVERY_INTERVAL = "glide.scheduler.stuck_job_recovery_interval";
    /**
     * The min and max per-claim keys differ only in their first word. Neither is a prefix of the
     * other, so both need exact lookups.
     */
    public static final String GLIDE_SCHEDULER_MAX_JOBS_PER_CLAIM = "glide.scheduler.max_jobs_per_claim";
    public static final String GLIDE_SCHEDULER_MIN_JOBS_PER_CLAIM = "glide.scheduler.min_jobs_per_claim";
    public static final String GLIDE_SCHEDULER_MAX_JOBS_PROCESSING = "glide.scheduler.max_jobs_processing";
    public static final String GLIDE_SCHEDULER_SCHEDULING_INTERVAL_MS = "glide.scheduler.scheduling_interval_ms";
    /**
     * The min interval key inserts "min_" before "scheduling", so it does not extend
     * GLIDE_SCHEDULER_SCHEDULING_INTERVAL_MS's text.
     */
    public static final String GLIDE_SCHEDULER_MIN_SCHEDULING_INTERVAL_MS = "glide.scheduler.min_scheduling_interval_ms";
    public static final String GLIDE_SCHEDULER_TRACKER_INTERVAL_MS = "glide.scheduler.tracker_interval_ms";
    public static final String GLIDE_SCHEDULER_TRACKER_SAMPLE_MAX = "glide.scheduler.tracker_sample_max";
    public static final String GLIDE_SCHEDULER_RELEASE_JOBS_FRACTION = "glide.scheduler.release_jobs_fraction";
    public static final String GLIDE_SCHEDULER_SLOW_RELEASE_JOBS_THRESHOLD = "glide.scheduler.slow_release_jobs_threshold";
    public static final String GLIDE_SCHEDULER_DEBUG = "glide.scheduler.debug";
    /**
     * The three high priority keys share "glide.scheduler.high_priority_" and differ in the
     * remaining words.
     */
    public static final String GLIDE_SCHEDULER_HIGH_PRIORITY_JOB_CLAIM_INTERVAL = "glide.scheduler.high_priority_job_claim_interval";
    public static final String GLIDE_SCHEDULER_HIGH_PRIORITY_MAX_JOBS_PER_CLAIM = "glide.scheduler.high_priority_max_jobs_per_claim";
    public static final String GLIDE_SCHEDULER_HIGH_PRIORITY_BURST_AFTER_QUEUE_TIME = "glide.scheduler.high_priority_burst_after_queue_time";
    public static final String GLIDE_SCHEDULER_APPLY_PARAMETERS_DELAY = "glide.scheduler.apply_parameters_delay";
    public static final String GLIDE_SCHEDULER_MAX_CACHED_JOBS_IN_QUEUE = "glide.scheduler.max_cached_jobs_in_queue";
    public static final String GLIDE_SCHEDULER_CLEAR_JOB_CACHE_INTERVAL = "glide.scheduler.clear_job_cache_interval";
	
	public static final String GLIDE_WF_SUPPRESS = "glide.wf.suppress";
	/**
	 * The internal and default zone keys differ only in their third segment, under "glide.sys.".
	 */
	public static final String GLIDE_SYS_INTERNAL_TZ = "glide.sys.internal.tz";
	public static final String GLIDE_SYS_DEFAULT_TZ = "glide.sys.default.tz";
	public static final String GLIDE_HOME = "glide.home";
	public static final String GLIDE_SYS_BOOT_SCRIPT = "glide.sys.boot_script";
	public static final String GLIDE_ESCALATION_STICKY = "glide.escalation.sticky";
	public static final String GLIDE_ESCALATION_VERBOSE = "glide.escalation.verbose";
	public static final String GLIDE_ESCALATION_NOTES = "glide.escalation.notes";
	/**
	 * The constant omits the word SYSTEM, but the key is "glide.system.sort.parameters".
	 */
	public static final String GLIDE_SORT_PARAMETERS = "glide.system.sort.parameters";
	public static final String GLIDE_WORKER_STARTUP = "glide.worker.startup";
	public static final String GLIDE_WORKER_TRACE = "glide.worker.trace";
	public static final String GLIDE_WORKER_TRACE_RECURRENCE = "glide.worker.trace_recurrence";
	public static final String GLIDE_WORKER_SHUTDOWN_TIMEOUT = "glide.worker.shutdown_timeout";
	public static final String GLIDE_SHORT_LABELS = "glide.short.labels";
	public static final String GLIDE_AUTHENTICATE_EXTERNAL = "glide.authenticate.external";
	/**
	 * The header key and header value form a pair under "glide.authenticate.header.". Each is read
	 * separately.
	 */
	public static final String GLIDE_AUTHENTICATE_HEADER_KEY = "glide.authenticate.header.key";
	public static final String GLIDE_AUTHENTICATE_HEADER_VALUE = "glide.authenticate.header.value";
	/* enable multiple sso */
	public static final String GLIDE_AUTHENTICATE_MULTISSO_ENABLED = "glide.authenticate.multisso.enabled";
	/**
	 * This key extends the "glide.authenticate.multisso." prefix of the enabled key above with
	 * "user.autoprovision".
	 */
	public static final String GLIDE_AUTHENTICATE_MULTISSO_USER_AUTOPROVISION = "glide.authenticate.multisso.user.autoprovision";
	public static final String GLIDE_UI_INCIDENT_ACTIVITY_FIELDS = "glide.ui.incident_activity.fields";
	public static final String GLIDE_CLUSTER_CACHE = "glide.cluster.cache";
	public static final String GLIDE_CLUSTER_NODE_NAME = "glide.cluster.node_name";
	public static final String GLIDE_CLUSTER_GENERATED_ID = "glide.cluster.generated_id";
	public static final String GLIDE_QUEUE_READER_ENABLE = "glide.queue.reader.enable";
	public static final String GLIDE_EMAIL_WATERMARK_VISIBLE = "glide.email.watermark.visible";
	public static final String GLIDE_EMAIL_HONOR_ENCODING = "glide.email.honor.encoding";
	public static final String GLIDE_UPDATE_OPTIMIZATION = "glide.update.optimization";
	public static final String GLIDE_LUCENE_DEBUG = "glide.lucene.debug";
	public static final String GLIDE_LUCENE_MAX_RESULTS = "glide.lucene.max.results";
	/**
	 * The constant ends in CACHE_SIZE, but the key is "glide.transaction.cache" with no size
	 * segment.
	 */
	public static final String GLIDE_TRANSACTION_CACHE_SIZE = "glide.transaction.cache";
	public static final String GLIDE_TRANSACTION_NO_LOG_HTTP_PARAMS = "glide.transaction.no_log_http_params";
	/**
	 * The key is "glide.ui.list.optimize", distinct from GLIDE_UI_OPTIMIZE_LISTS's
	 * "glide.ui.optimize.lists". The two are separate entries.
	 */
	public static final String GLIDE_UI_LIST_OPTIMIZE = "glide.ui.list.optimize";
	public static final String GLIDE_LUCENE_USE_MEMORY_DIRECTORY = "glide.lucene.use_memory_directory";
	public static final String GLIDE_UI_I18N_TEST = "glide.ui.i18n_test";
	public static final String GLIDE_RSS_MAX_ROWS = "glide.rss.max_rows";
	public static final String GLIDE_RHINO_SHOW_ORIGINAL_STACK = "glide.rhino.show_original_stack";
	/**
	 * The three override keys share one prefix and end in "_override". The stack and loop keys
	 * around them use other endings.
	 */
	public static final String GLIDE_RHINO_BOOLEAN_OVERRIDE = "glide.rhino.boolean_override";
	public static final String GLIDE_RHINO_EQUALITY_OVERRIDE = "glide.rhino.equality_override";
	public static final String GLIDE_RHINO_EVAL_OVERRIDE = "glide.rhino.eval_override";
	public static final String GLIDE_RHINO_LOOP_CANCELLATION_CHECK_INTERVAL = "glide.rhino.loop.cancellation_check_interval";
	public static final String GLIDE_UI_NO_TEXT_SEARCH = "glide.ui.no_text_search";
	public static final String GLIDE_UI_PERMITTED_TABLES = "glide.ui.permitted_tables";
	public static final String GLIDE_UI_SHOW_TABLE_NAMES = "glide.ui.show_table_names";
	/**
	 * The constant name ends TRACK, but the key ends "relations_trace".
	 */
	public static final String GLIDE_UI_RELATIONS_TRACK = "glide.ui.relations_trace";
	/**
	 * The build date, tag, name and type keys are single segments after "glide.", so "glide.build"
	 * is a leading part of all four. The last-plugin key follows the same one-segment pattern.
	 */
	public static final String GLIDE_BUILDDATE = "glide.builddate";
	public static final String GLIDE_BUILDTAG = "glide.buildtag";
	public static final String GLIDE_BUILDNAME = "glide.buildname";
	public static final String GLIDE_BUILDTYPE = "glide.buildtype";
	public static final String GLIDE_LASTPLUGIN = "glide.lastplugin";
	public static final String GLIDE_SYS_PERMISSIVE_IMPERSONATE = "glide.sys.permissive.impersonate";
	public static final String GLIDE_INSTANCE_DEBUG = "glide.instance.debug";
	public static final String GLIDE_INSTANCE_READONLY = "glide.instance.readonly";
		
	public static final String GLIDE_BUSINESSRULE_ASYNC_CONDITION_CHECK = "glide.businessrule.async_condition_check";	
	public static final String GLIDE_BUSINESSRULE_CALLSTACK = "glide.businessrule.callstack"; 
	
	public static final String GLIDE_UI_TEMPLATE_TRACE = "glide.ui.template.trace";
	public static final String GLIDE_TABLE_DEBUG = "glide.table.debug";
	/**
	 * The size, threshold, blocksize and prefetch keys share "glide.table.", together with the
	 * debug key above.
	 */
	public static final String GLIDE_TABLE_LARGE_QUERY_SIZE = "glide.table.large.query.size";
	public static final String GLIDE_TABLE_SPARSE_THRESHOLD = "glide.table.sparse.threshold";
	public static final String GLIDE_TABLE_BLOCKSIZE = "glide.table.blocksize";
	public static final String GLIDE_TABLE_PREFETCH_MAX = "glide.table.prefetch.max";
	public static final String GLIDE_UI_CHART_BAR_HORIZ_MAX_COL_SLANT_LABELS = "glide.ui.chart.bar.horiz.max_col_slant_labels";
	public static final String GLIDE_UI_CHART_BAR_MAXIMUM_CATEGORY_LABEL_WIDTH_RATIO = "glide.ui.chart.bar.maximum_category_label_width_ratio";
	
	/**
	 * The key is "glide.sys_reference_row_check" with an underscore after "sys", so a scan on
	 * "glide.sys." does not return it.
	 */
	public static final String GLIDE_SYS_REFERENCE_ROWCHECK = "glide.sys_reference_row_check";
	
	public static final String GLIDE_SCRIPTCOMPILER_LOG_COMPILES = "glide.scriptcompiler.log_compiles";
	public static final String GLIDE_SCRIPTCOMPILER_STORE_STACK_TRACE = "glide.scriptcompiler.store_stack_trace";
	public static final String GLIDE_UI_CHART_BACKGROUND_COLOR = "glide.ui.chart.background_color";
	
	public static final String GLIDE_REPORT_SUMMARY_ENGINE = "glide.report_summary_engine";	
	public static final String GLIDE_PROCESSOR_LOG_COMPRESS = "glide.processor.log_compress";
	public static final String GLIDE_PROCESSOR_MAX_EXECUTION_TIME = "glide.processor.max_execution_time";
	
	/**
	 * These keys start with "com.glide." and contain capital letters. Java string equality is
	 * case-sensitive, so an entry written in lower case would not match. The max_record_count key
	 * does not extend the record_count key.
	 */
	public static final String COM_GLIDE_PROCESSORS_XMLPROCESSOR_RECORD_COUNT = "com.glide.processors.XMLProcessor.record_count";
	public static final String COM_GLIDE_PROCESSORS_XMLPROCESSOR_MAX_RECORD_COUNT = "com.glide.processors.XMLProcessor.max_record_count";
	public static final String COM_GLIDE_PROCESSORS_XMLPROCESSOR_STREAM = "com.glide.processors.XMLProcessor.stream";

	public static final String GLIDE_SERVLET_STATIC_CONTENT_TYPES = "glide.servlet.static_content_types";
	/**
	 * The secure key is "glide.servlet.static_content.secure". The types key above uses
	 * "static_content_types" with an underscore, so neither text extends the other.
	 */
	public static final String GLIDE_SERVLET_STATIC_CONTENT_SECURE = "glide.servlet.static_content.secure";
	public static final String GLIDE_IMAGE_PROVIDER_SECURITY_ENABLED = "glide.image_provider.security_enabled";
	
	public static final String GLIDE_IMAGE_PROVIDER_VALIDATE_CONTENT_TYPE  = "glide.image_provider.validate_content_type";

	public static final String GLIDE_SERVLET_PROTOCOL = "glide.servlet.protocol";
	public static final String GLIDE_SERVLET_PORT = "glide.servlet.port";
	public static final String GLIDE_TRANSACTION_MEASURE_ACTIVITY = "glide.transaction.measure_activity";
	public static final String GLIDE_SYS_LOG_IMPERSONATION = "glide.sys.log_impersonation";
	/**
	 * The exclusion key extends the non_interactive key, which in turn extends
	 * "glide.sys.log_impersonation". A startsWith test on the shortest key returns all three.
	 */
	public static final String GLIDE_SYS_LOG_IMPERSONATION_NONINTERACTIVE = "glide.sys.log_impersonation.non_interactive";
	public static final String GLIDE_SYS_LOG_IMPERSONATION_NONINTERACTIVE_EXCLUSION = "glide.sys.log_impersonation.non_interactive.exclusion";
	public static final String GLIDE_SYS_ALLOW_SCOPED_USER_IMPERSONATION = "glide.sys.allow_scoped_user_impersonation";
	
	/**
	 * The three cookie keys share "glide.cookies." and are independent, with no shared defaults
	 * declared here.
	 */
	public static final String GLIDE_COOKIES_ALWAYS_TOPLEVEL = "glide.cookies.always_toplevel";
	public static final String GLIDE_COOKIES_HTTP_ONLY = "glide.cookies.http_only";
	public static final String GLIDE_COOKIES_SECURE = "glide.cookies.secure";
	public static final String GLIDE_ROLLBACK_VERSION = "glide.rollback.version";
	/**
	 * The escape_text and escape_all_script keys share "glide.ui.escape_". The jelly key on the
	 * line below does not begin with that prefix.
	 */
	public static final String GLIDE_UI_ESCAPE_TEXT = "glide.ui.escape_text";
	public static final String GLIDE_UI_ESCAPE_ALL_SCRIPT = "glide.ui.escape_all_script";
	public static final String GLIDE_UI_JELLY_ESCAPE_NS_IF_SCRIPT_DETECTED = "glide.ui.jelly_escape_ns_if_script_detected";
	public static final String GLIDE_HTML_DOCTYPE_PAGES = "glide.html.doctype.pages";
	public static final String GLIDE_MONITOR_DEBUG = "glide.monitor.debug";
	public static final String GLIDE_MONITOR_DISABLED = "glide.monitor.disabled";
	public static final String GLIDE_SECURITY_POLICY = "glide.security.policy";
	public static final String GLIDE_UI_FORGETME = "glide.ui.forgetme";
	/**
	 * The blacklist, no_db_override and safe_overrides keys share "glide.properties.", as do
	 * GLIDE_PROPERTIES_DB and the uneditable and maint_write_roles keys further down.
	 */
	public static final String GLIDE_PROPERTIES_BLACKLIST = "glide.properties.blacklist";
	public static final String GLIDE_PROPERTIES_NO_DB_OVERRIDE = "glide.properties.no_db_override";
	public static final String GLIDE_PROPERTIES_SAFE_OVERRIDES = "glide.properties.safe_overrides";
	
	public static final String GLIDE_SCRIPT_BLOCK_CLIENT_GLOBALS = "glide.script.block.client.globals";

	/**
	 * Another key under "com.glide." rather than "glide.", so scans for the "glide." prefix skip
	 * it.
	 */
	public static final String COM_GLIDE_BUSINESS_RULE_OUTBOUND_REST = "com.glide.business_rule.outbound_rest";

	public static final String GLIDE_SCRIPT_ALLOW_UNSAFE_GS_SQL = "glide.script.allow_unsafe_gs_sql";
	/**
	 * The constant name does not match the key, which is "glide.properties.maint_write_roles".
	 * Configuration must use the key text.
	 */
	public static final String MAINT_PROTECTED_PROPERTIES = "glide.properties.maint_write_roles";
	public static final String GLIDE_PROPERTIES_UNEDITABLE = "glide.properties.uneditable";
	
	/**
	 * The last key declared, under "glide.system.error.". It is unrelated to the "glide.sys." keys
	 * despite the similar segment.
	 */
	public static final String GLIDE_SYSTEM_ERROR_URL = "glide.system.error.url";
	/* ------------ end reserved well known system properties ------------ */
}
