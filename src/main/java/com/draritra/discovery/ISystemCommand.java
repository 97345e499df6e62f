/*
 * Defines the command names and parameter keys that discovery code compares against, all as string
 * constants. Any class that implements this interface can use them unqualified, together with
 * whatever it inherits from IConstants. The values mix camelCase, snake_case and PascalCase, and
 * some differ from their constant names, so a received string matches only when it equals the
 * stored value exactly, case included.
 */
package com.draritra.discovery;

import com.glide.util.IConstants;

/**
 * The //$NON-NLS-1$ markers tell Eclipse that a literal is not user-facing text to externalize.
 * Lines without them behave the same at run time.
 */
public interface ISystemCommand extends IConstants {
    String CMD_RESTART = "restart"; //$NON-NLS-1$
    String CMD_RESTART_SERVICE =  "restartService";
    String CMD_STOP = "stop"; //$NON-NLS-1$
    String CMD_THREAD_DUMP = "threaddump"; //$NON-NLS-1$
    String CMD_GARBAGE_COLLECT = "gc"; //$NON-NLS-1$
    String CMD_GRAB_LOG = "grabLog"; //$NON-NLS-1$
    String CMD_GET_RESOURCE_STATE = "getResourceState"; //$NON-NLS-1$
    String CMD_DELETE_LOG = "deleteLog"; //$NON-NLS-1$
    String CMD_PAUSE_MONITOR = "pause"; //$NON-NLS-1$
    String CMD_UPGRADE_NOW = "upgradeNow"; //$NON-NLS-1$
    String CMD_UNPAUSE_MONITOR = "unpause"; //$NON-NLS-1$
    /**
     * From here the values switch to snake_case. Code that builds or parses these names has to
     * reproduce that casing, because "clear_queue" and "clearQueue" are different strings.
     */
    String CMD_CLEAR_QUEUE = "clear_queue";  //$NON-NLS-1$
    String CMD_LOAD_PROPERTIES = "load_properties";  //$NON-NLS-1$
    String CMD_LOAD_IPACCESS = "load_ip_access";  //$NON-NLS-1$
    String CMD_CANCEL_DISCOVERY = "cancel_discovery"; //$NON-NLS-1$
    String CMD_UPDATE_CONFIG = "updateConfig";  //$NON-NLS-1$
    String CMD_SEND_STATUS = "status";  //$NON-NLS-1$
    String CMD_INVALIDATE_CACHE = "invalidate_cache"; //$NON-NLS-1$
    String CMD_SCRIPT = "script"; //$NON-NLS-1$
    String CMD_CREDENTIALS_RELOAD = "credentials_reload"; //$NON-NLS-1$
    String CMD_PRIV_COMMAND_RELOAD = "privileged_command_reload";
    String CMD_CERT_POLICY_RELOAD = "cert_policy_reload";
    String CMD_AUTOMATION_ENCRYPTION_KEYS_RELOAD = "automation_encryption_keys_reload"; //$NON-NLS-1$
    String CMD_SIGNATURE_VALIDATION_CERTS_RELOAD = "signature_validation_certs_reload"; //$NON-NLS-1$
    String CMD_PROBE_CACHE = "probe_cache"; //$NON-NLS-1$
    String CMD_RANGE_CACHE = "range_cache"; //$NON-NLS-1$
    String CMD_DELETE_MID_KEYPAIR = "delete_mid_keypair"; //$NON-NLS-1$
    String CMD_INSTANCE_ACLS_CHANGE = "acls_change"; //$NON-NLS-1$
    String CMD_MIBS_RELOAD = "mibs_reload"; //$NON-NLS-1$
    String CMD_FILE_CHANGE = "FileChange"; //$NON-NLS-1$
    String CMD_RESET_QUERY_WINDOW = "resetQueryWindow"; //$NON-NLS-1$
    String CMD_CIT_CHANGED = "CitChanged"; //$NON-NLS-1$

    /**
     * These change notices drop the CMD_ prefix and use PascalCase values, so a lookup based on
     * the prefix would not find them.
     */
    String CUSTOM_OPERATION_CHANGED = "CustomOperationChanged"; //$NON-NLS-1$
    String CUSTOM_PARSING_STRATEGY_CHANGED = "CustomParsingStrategyChanged";  //$NON-NLS-1$
    String LIBS_APPL_CATEGORY_CHANGED = "LibsApplCategoryChanged";  //$NON-NLS-1$
    String LIBS_DEVICE_INFO_CATEGORY_CHANGED = "LibsDeviceInfoCategoryChanged";  //$NON-NLS-1$
    String SA_PATTERN_EXTENSION_CHANGED = "PatternExtensionChanged";  //$NON-NLS-1$
    String METADATA_RULES_CHANGED = "MetadataRulesChanged";  //$NON-NLS-1$


    String CMD_SW_EXT_COMMAND_CHANGED = "ExtCommandChanged";  //$NON-NLS-1$
    String CMD_PAUSE_MID = "pauseMid";  //$NON-NLS-1$
    String CMD_RESUME_MID = "resumeMid";  //$NON-NLS-1$
    String CMD_AUTO_UPGRADE = "autoUpgrade";  //$NON-NLS-1$
    String CMD_GRAB_PATTERN_NDL = "grabNdl";  //$NON-NLS-1$
    String CMD_TRACKED_FILE_DEFINITION_CHANGED = "trackedFileDefinitionChanged"; //$NON-NLS-1$

    String CMD_CLEAR_COOKIES = "clear_cookies";
    String CMD_INSTALL_NMAP = "installNmap";
    String CMD_UNINSTALL_NMAP = "uninstallNmap";
    
    String CMD_SERVICE_ACCOUNT_RELOAD = "service_account_reload";

    /**
     * The value "file_discovery_whitelist" does not follow the constant's name. Searching by
     * constant name and searching by value give different results.
     */
    String CMD_FILE_DISCOVERY_SYNC = "file_discovery_whitelist";
    String CMD_FILE_DISCOVERY_REFRESH = "file_discovery_refresh";
    String CMD_CONNECTION_CACHE_UPDATE = "connection_cache_update";   
    String CMD_ENVIRONMENT_CLEAR = "environment_clear";
    String CMD_MID_STATUS_CHANGE = "mid_status_change";
    
    String CMD_ACTIVATE_PLUGIN = "activatePlugin";
    String CMD_DEACTIVATE_PLUGIN = "deactivatePlugin";    
    
    /**
     * The two values here are class names rather than commands, and PARAM_DIRECTORY is a parameter
     * key.
     */
    String CLASS_ECC_SENDER = "ECCSender";
    String PARAM_DIRECTORY = "directory";
    String ECC_QUEUE_MONITOR = "ECCQueueMonitor";
    String UPDATE_CONFIG = "update_config";
    String SENSOR = "sensor";
    /**
     * NOOP holds a complete statement of script text, not a command name.
     */
    String NOOP = "var noop;";
    
    
    /**
     * Keys under which connection information is added to or removed from a cache, as their names
     * indicate. Both sides must use the same literal.
     */
    String NEW_CONNECTION_INFO_CACHE_KEY = "new_connection_info_cache_key";
    String REMOVE_CONNECTION_INFO_CACHE_KEY = "remove_connection_info_cache_key";
    
    String CONNECTION_INFO = "connection_resolver";
    
    String MID_STATUS = "mid_status";
    
    String MID_NAME = "mid_name";
    
    /**
     * Cluster node start and stop commands, in snake_case like most of the later entries.
     */
    String CMD_START_CLUSTER_NODE = "start_cluster_node";
    String CMD_STOP_CLUSTER_NODE = "stop_cluster_node";
}
