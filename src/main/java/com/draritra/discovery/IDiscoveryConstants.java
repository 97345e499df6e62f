/*
 * Collects the shared constants of discovery code as one set of names: table names, record field
 * names, probe parameter keys, system property keys, status and level labels, and port numbers. As
 * an interface, every field is implicitly public static final and is reached by qualified name or
 * by implementing or extending the interface, which also brings in everything from IConstants.
 * Most values are plain literals; the port strings near the end are built from the integer port
 * fields declared just above them. There are no methods and no mutable state, so there is no call
 * order to keep; the only links are constants defined in terms of other constants.
 */
package com.draritra.discovery;

import com.glide.util.IConstants;

/**
 * Each literal String and int field here is a compile-time constant, so classes that use it copy
 * the value into their own bytecode; changing a value means recompiling those classes too, or they
 * keep using the old value.
 */
public interface IDiscoveryConstants extends IConstants {
	String CMDB_DISCOVERY = "cmdb_discovery";
	/**
	 * Most table-name constants below begin with this same five-character text, so
	 * CMDB_TABLE_NAME_PREFIX + "ci_disk" equals CMDB_CI_DISK; a renamed table that drops the
	 * prefix would no longer match code that builds names this way.
	 */
	String CMDB_TABLE_NAME_PREFIX = "cmdb_";
	String CMDB_CI_CLOUD_SERVICE_ACCOUNT = "cmdb_ci_cloud_service_account";
	String CMDB_CI_LB_SERVICE = "cmdb_ci_lb_service";
	String CMDB_CI_STORAGE_HBA = "cmdb_ci_storage_hba";
	String CMDB_CI_STORAGE_DEVICE = "cmdb_ci_storage_device";
	String CMDB_CI_FILE_SYSTEM ="cmdb_ci_file_system";
	String CMDB_CI_STORAGE_VOLUME = "cmdb_ci_storage_volume";
	String CMDB_CI_STORAGE_POOL = "cmdb_ci_storage_pool";
	String CMDB_CI_STORAGE_CONTROLLER = "cmdb_ci_storage_controller";
	String CMDB_CI_STORAGE_FC_PORT = "cmdb_ci_fc_port";
	String CMDB_CI_STORAGE_FC_EXPORT = "cmdb_ci_fc_export";
	String CMDB_CI_STORAGE_ISCSI_EXPORT = "cmdb_ci_iscsi_export";
	String CMDB_CI_STORAGE_FILESHARE = "cmdb_ci_storage_fileshare";
	String CMDB_CI_DISK = "cmdb_ci_disk";
	String CMDB_RUNNING_PROCESS = "cmdb_running_process";
	String CMDB_SERIAL_NUMBER = "cmdb_serial_number";
	String CMDB_CI_MEMORY_MODULE = "cmdb_ci_memory_module";
	String CMDB_CI_LB_POOL = "cmdb_ci_lb_pool";
	String CMDB_CI_LB_POOL_MEMBER = "cmdb_ci_lb_pool_member";
	String CMDB_CI_LB_INTERFACE = "cmdb_ci_lb_interface";
	String CMDB_CI_LB_VLAN = "cmdb_ci_lb_vlan";
	String CMDB_CI_NETWORK_ADAPTER = "cmdb_ci_network_adapter";
	String CMDB_CI_IP_ADDRESS = "cmdb_ci_ip_address";
	String CMDB_CI_DNS_NAME = "cmdb_ci_dns_name";
	String CMDB_IP_ADDRESS_DNS_NAME = "cmdb_ip_address_dns_name";
	String CMDB_MODEL = "cmdb_model";
	String CMDB_HARDWARE_PRODUCT_MODEL = "cmdb_hardware_product_model";
	String CMDB_CONSUMABLE_PRODUCT_MODEL = "cmdb_consumable_product_model";
	String CMDB_SOFTWARE_PRODUCT_MODEL = "cmdb_software_product_model";
	String CMDB_APPLICATION_PRODUCT_MODEL = "cmdb_application_product_model";
	String CMDB_METADATA_CONTAINMENT = "cmdb_metadata_containment";
	String CMDB_METADATA_HOSTING = "cmdb_metadata_hosting";
	String DISCOVERY_LOG = "discovery_log";
	String DISCOVERY_DEVICE_HISTORY = "discovery_device_history";
	
	/**
	 * These three table names share the "sn_disco_certmgmt_" start rather than "discovery_", so
	 * any prefix test for "discovery_" does not match them.
	 */
	String DISCOVERY_CERTIFICATE_HISTORY = "sn_disco_certmgmt_certificate_history";
	String DISCOVERY_CERT_URL = "sn_disco_certmgmt_cert_url";
	String DISCOVERY_CERT_URL_SCHED_M2M = "sn_disco_certmgmt_cert_url_sched_m2m";

	/**
	 * Unlike the snake_case keys around it, this value contains capitals and spaces, and String
	 * equality is exact, so "private ip addresses" would not match it.
	 */
	String PRIVATE_IPS = "Private IP Addresses";

	String DISCOVERY_RANGE = "discovery_range";
	String DISCOVERY_IP_ADDRESS = "discovery_ip_address";
	String DISCOVERY_RANGE_ITEM = "discovery_range_item";
	String DISCOVERY_RANGE_ITEM_EXCLUDE = "discovery_range_item_exclude";
	String DISCOVERY_RANGE_ITEM_IP = "discovery_range_item_ip";
	String DISCOVERY_RANGE_ITEM_ZONE = "discovery_range_item_zone";
	String DISCOVERY_CREDENTIALS = "discovery_credentials";
	String DISCOVERY_CLASS_CRITERIA = "discovery_class_criteria";
	String DISCOVERY_CLASSY = "discovery_classy";
	String DISCOVERY_CLASSY_PROC = "discovery_classy_proc";
	String DISCOVERY_CLASSY_OPERSYS = "discovery_classy_opersys";
	String DISCOVERY_SNMP_OID_CLASSIFIER = "discovery_snmp_oid_classifier";
	String DISCOVERY_PORT_PROBE = "discovery_port_probe";
	String DISCOVERY_SCHEDULE = "discovery_schedule";
	String DISCOVERY_SCHEDULE_MID = "discovery_schedule_mid";
	String DISCOVERY_SCHEDULE_RANGE = "discovery_schedule_range";
	String DISCOVERY_STATUS = "discovery_status";
	String DISCOVERY_STATUS_ECC_AGENT_M2M = "discovery_status_ecc_agent_m2m";
	String DISCOVERY_STATUS_HTHD = "discovery_status_hthd";
	String DISCOVERY_STATUS_LOG = "discovery_status_log";
	String PRIV_COMMAND_MID_SERVER = "priv_command_mid_server";
	String PRIVILEDGED_COMMAND = "privileged_command";
	String SUBNET_DISCOVERY_QUEUE = "subnet_discovery_queue";
	String MID_SERVER_AUTO_CONFIG_QUEUE = "mid_server_auto_config_queue";
	String DISCOVERY_STATUS_SUBNET_M2M = "ip_address_subnet_dscy_status_m2m";
	String DISCOVERY_QUEUE = "discovery_queue";
    String AUTOMATION_STATUS_SET = "automation_status_set";
	String DISCOVERY_CATEGORY_DEVICE_INFO = "discovery_category_device_info";
	String DISCOVERY_CATEGORY_APPL = "discovery_category_appl";
	String SA_PATTERN = "sa_pattern";
	String SA_PATTERN_EXTENSION = "sa_pattern_extension";
	String SA_CUSTOM_OPERATION = "sa_custom_operation";
	String SA_CUSTOM_PARSING_STRATEGY = "sa_custom_parsing_strategy";
    String DISCOVERY_DEVICE_DUPLICATE_IPS = "discovery_device_duplicate_ips";

	String LOADBALANCER = "load_balancer";
	String DNS_NAME = "dns_name";
	String DNS_DOMAIN = "dns_domain";
	String ROUTER_IP = "router_ip_address";
	
	String IP_ADDRESS_COLLECTION = "ip_address_collection";
	String SUBNET_DISCOVERY_STATUS = "subnet_discovery_status"; 
	String RANGE_ASSIGN_STATUS = "range_assign_status";
	String MID_SERVER_LIST = "mid_server_list";
	String DO_SUBNET_DISCOVERY = "do_subnet_discovery";
	String DO_RANGE_ASSIGN = "do_range_assign";
	String DISCOVERY_PROBES = "discovery_probes";
	String DISCOVERY_PROBES_SNMP = "discovery_probes_snmp";
	String DISCOVERY_PROBES_WMI = "discovery_probes_wmi";
	String DISCOVERY_PROBES_CIM = "discovery_probes_cim";
	String DISCOVERY_PROBE_PARAMETER = "discovery_probe_parameter";
	String DISCOVERY_CLASSIFIER_PROBE = "discovery_classifier_probe";
	String PORT_PROBE = "port_probe";
	String DISCOVERY_PROBES_MULTI = "discovery_probes_multi";
	String DISCOVERY_PROBES_MULTI_PROBE = "discovery_probes_multi_probe";
	/**
	 * Topic values are mixed case ("SNMP", "WMIRunner", "CimProbe") and String.equals is
	 * case-sensitive, so a topic compared with these must match letter for letter.
	 */
	String DISCOVERY_TOPIC_SNMP = "SNMP";
	String DISCOVERY_TOPIC_WMI = "WMIRunner";
	String DISCOVERY_TOPIC_CIM = "CimProbe";	
	String HEARTBEAT_PROBE_TOPIC = "HeartbeatProbe";
	String AUTO_CONFIGURATION = "AutoConfiguration";
	String CLASSY = "classy";
	String CLASSIFIER = "classifier";
	String PATTERN = "pattern";
	String SUBNET = "Subnet";
	String PATTERN_NAME = "patternName";
	String PATTERN_ID = "patternId";
	String PROCESS = "process";
	/**
	 * A fixed record identifier held as a literal and paired by name with the topic on the next
	 * line; code matching on it needs the exact string, and it is not derived from any other
	 * constant.
	 */
	String HORIZONTAL_PATTERN_PROBE_SYS_ID = "4f64c6389f230200fe2ab0aec32e7068";
	String HORIZONTAL_PATTERN_PROBE_TOPIC = "HorizontalDiscoveryProbe";
	String CRED_AFFINITY = "credAffinity";
	String LOCALHOST = "localhost";
	String COMMAND = "command";
	String COMMAND_TO_RUN = "command_to_run";
	String PROBE_NAME = "probe_name";
	String OS_TYPE = "os_type";
	String OS_FAMILY = "os_family";
	String CONTENT = "content";
	String IGNORE_STDERR = "ignore_stderr";
	String EXCLUDE_SSH_INTERACTIVE_PATTERNS = "excludeSshInteractivePatterns";

	/**
	 * Built from SUBNET and AUTO_CONFIGURATION, so it holds "Subnet" then "AutoConfiguration" in
	 * that order; editing either constant changes this array too, and since an array is not a
	 * compile-time constant it is created when the interface is initialized.
	 */
	String[] DISCOVERY_QUEUE_TYPES = { SUBNET, AUTO_CONFIGURATION };
	String EVENT_DISCOVERY_COMPLETE = "discovery.complete";

	//Certificate Capture related Constants
	String CERTIFICATE_CAPTURE__CERTIFICATE_PAYLOAD = "certificate_payload";
	/**
	 * Holds the same text as DNS_NAME, "dns_name", so the two constants are equal by equals and as
	 * map keys refer to the same entry.
	 */
	String CERTIFICATE_CAPTURE__DNS_NAME = "dns_name";

	//Probe Parameters used by multi probe
	String PARAM_IP_COLLECTION_ID = "ip_collection_sys_id"; // IP address collection sys id
	String PARAM_AGENT_SYS_ID = "agent_sys_id"; // Full Agent Sys Id
	String PARAM_OUTPUT_ROUTER = "ip_output_router"; // router ip address used for admin
	String PARAM_INPUT_ROUTERS = "input_routers"; // list of routers for shazzam-routing
	String PARAM_SUBNET_ID = "subnet_id"; // ecc agent id in mid_subnet table
	String PARAM_SUBNETS = "subnets"; // protocol specific parameter to send target IP ranges to sensor
	String PARAM_IS_ACCESIBLE = "is_accesible"; // Indicates if the requesting mid server is part of discoverable range

	// common
	String DEBUG = "debug";
	String COMPLETED = "completed";	
	String LONG_RUNNER = "long_runner";
	String LONG_SENSOR = "long_sensor";
	String LONG_ERROR_HANDLER = "long_error_handler";
	
	// ssh
	String SSH_LONG_ID = "ssh_long_id";
	String SHORT_MESSAGE = "short_message";	
	String SET_PATH = "set_path";	

	//Secrets API	
	String CREDENTIAL_ID = "credential_id";
	String CREDENTIAL_TAG = "credential_tag";
	String FIXED_CREDENTIAL_ID = "fixed_credential_id";
	String CREDENTIAL_ALIAS_ID = "alias_sys_id";
	String TAG = "tag";
	String USE_HIGH_SECURITY = "use_high_security";
	
	// main stuff
	String SCRATCHPAD = "scratchpad";
	String PORTS = "ports";
	/**
	 * These are one-character Strings, not char values, so they work with String methods such as
	 * startsWith or concatenation but cannot be compared to a char with ==.
	 */
	String POUND_PREFIX = "#";
	String LEFT_CURLY_BRACE = "{";
	String RIGHT_CURLY_BRACE = "}";
	// error modes
	String DS_WARNING = "WARNING";
	String DS_ERROR = "ERROR";
	String DS_INFO = "INFO";	
	String START_PROBE = "start_probe";

	// results related
	String DSCHEDULER    = "dscheduler";	
	String MAX_RUN       = "max_run";
	/**
	 * CANCELED ("Canceled") and CANCEL ("cancel") differ in both spelling and case, so they are
	 * never equal and cannot stand in for each other.
	 */
	String CANCELED      = "Canceled";
	String SCHEDULER_JOB = "scheduler_job";
	String MID           = "mid";
	String DSTATUS       = "dstatus";
	String LOG           = "log";
	/**
	 * Probe names here contain a space and capitals ("SNMP Scanner"), so they match only text
	 * written exactly that way.
	 */
	String PING_PROBE = "Ping";
	String SNMP_SCANNER_PROBE = "SNMP Scanner";

	/**
	 * The value repeats the constant name in upper case, unlike the lower-case field keys near it.
	 */
	String MID_RUN_DIR   = "MID_RUN_DIR";
	/**
	 * FIRST_DISCOVERED and LAST_DISCOVERED hold the same text as CI_FIRST_DISCOVERED and
	 * CI_LAST_DISCOVERED further down, so either pair names the same field.
	 */
	String FIRST_DISCOVERED = "first_discovered";
	String LAST_DISCOVERED  = "last_discovered";
	String START_DATE    = "start_date";
	String MAJOR_VERSION = "major_version";
	String MINOR_VERSION = "minor_version";
	
	String G_DEVICE      = "g_device";
	String G_PROBE       = "g_probe";
	String PSYSID        = "psysid";
	String HOST_LIST     = "host_list";
	String CANCEL        = "cancel";
	String OID_STR       = "oid";
	String DISCOVER      = "discover";
	
	String DEVICES       = "Devices";
	String ADVANCED       = "Advanced";
	String NETWORKS       = "Networks";
	String LAST_REFRESHED       = "last_refreshed";
	String PORT_PROBES          = "port_probes";
	
	String MIBS = "mibs";
	String MIB = "mib";
	String ROUTER = "router";
	
	String IPADDRESS_PREFIX = "IPAddress@";
	String DOMAIN = "domain";
	String NAME_SERVER = "name_server";
	String PARAM_POWERSHELL_PID = "powershell_pid";
	
	// Discovery system properties
	
	// Toggle whether sensors save attachments
	String GLIDE_DISCOVERY_SENSORS_SAVE_ATTACHMENTS = "glide.discovery.sensors.save_attachments";
	
	// Toggle sensor debugging (logs additional messages for sensor to the event queue and record new entry (store_callback.pl) functionality
	String GLIDE_DISCOVERY_SENSORS_DEBUGGING = "glide.discovery.sensors.debugging";
	
	// Case for hostnames
	String GLIDE_DISCOVERY_HOSTNAME_CASE = "glide.discovery.hostname.case";
	
	// Include domain for hostnames
	String GLIDE_DISCOVERY_HOSTNAME_INCLUDE_DOMAIN = "glide.discovery.hostname.include_domain";
	
	// Always update hostname or only update if hostname is null or is an IP address
	String GLIDE_DISCOVERY_HOSTNAME_ALWAYS_UPDATE = "glide.discovery.hostname.always_update";
	
	// Discovery cache properties:
	String GLIDE_DISCOVERY_PROBE_RESULTS_CACHE_DEBUG = "glide.discovery.probe.results.cache.debug";
	
	// Log Message Length -- number of charachters that a log message can be before the MID sends the rest as a file (e.g. RETURN_FILE=true)
	String GLIDE_DISCOVERY_LOG_MESSAGE_LENGTH = "glide.discovery.log_message_length";
	
	String GLIDE_DISCOVERY_DISABLE_MID_PROBE_CACHE = "glide.discovery.disable_mid_probe_cache";
	
	/**
	 * A property key; the int on the next line is paired with it by name as its default.
	 */
	String GLIDE_DISCOVERY_MAX_DISCOVERABLE_NETWORKS_BITS_PROPERTY = "glide.discovery.discoverable.network.max.netmask.bits";  
	/**
	 * Taken as a netmask bit count, 28 leaves 32 - 28 = 4 host bits, which is 2^4 = 16 IPv4
	 * addresses.
	 */
	int DEFAULT_MAX_DISCOVERABLE_NETWORKS_BITS = 28;
	
	// IP based shazzamming enabled
	String GLIDE_DISCOVERY_IP_BASED_ACTIVE = "glide.discovery.ip_based.active";
	String GLIDE_DISCOVERY_SHAZZAM_RANGES_JSON = "glide.discovery.shazzam_ranges_json";

	// IP based duplicate optimization
	String GLIDE_DISCOVERY_DEVICE_DUPLICATE_IP_OPTIMIZATION = "glide.discovery.device.duplicate.ip.optimization";
	String GLIDE_DISCOVERY_DEVICE_DUPLICATE_IP_DEBUGGING = "glide.discovery.device.duplicate.ip.debugging";
	String GLIDE_DISCOVERY_DEVICE_DUPLICATE_IP_STATUS_TYPES_SUPPORTED = "glide.discovery.device.duplicate.ip.status_types_supported";

	// Credentialless discovery
	String MID_DISCOVERY_CREDENTIALLESS_ENABLED = "mid.discovery.credentialless.enable";
	
	// topic sensor transaction fields
	
	String SENSOR_TRANSACTION_ATTRIBUTE_STATUS = "discovery_status_sys_id";
	String SENSOR_TRANSACTION_ATTRIBUTE_QUEUE = "ecc_queue_sys_id";
	String SENSOR_TRANSACTION_ATTRIBUTE_MULTIPAGE = "ecc_queue_multipage_responseto_sys_id";
	/**
	 * These values contain a space and a leading capital ("Lower case"), so a setting compared
	 * with them must be spelled exactly this way.
	 */
	String LOWER_CASE = "Lower case";
	String UPPER_CASE = "Upper case";
	String NO_CHANGE = "No change";

	/**
	 * Port numbers are kept as ints so they can be compared numerically and used in switch labels;
	 * the String forms below are derived from them.
	 */
	int SSH_PORT_INT = 22;
	int HTTP_PORT_INT = 80;
	int NETBIOS_NS_PORT_INT = 137;
	int NETBIOS_PORT_INT = 139;
	int SNMP_PORT_INT = 161;
	int MICROSOFT_DS_INT = 445;
	
	/**
	 * Each string is the decimal form of its int, e.g. SSH_PORT_INT 22 gives "22" and
	 * SNMP_PORT_INT 161 gives "161"; because they are built through new Integer(...).toString(),
	 * these fields are not compile-time constants, are computed when the interface is initialized,
	 * and cannot be used as switch case labels.
	 */
	String SSH_PORT = new Integer(IDiscoveryConstants.SSH_PORT_INT).toString();
	String HTTP_PORT = new Integer(IDiscoveryConstants.HTTP_PORT_INT).toString();
	String MICROSOFT_DS = new Integer(IDiscoveryConstants.MICROSOFT_DS_INT).toString();
	String NETBIOS_NS_PORT = new Integer(IDiscoveryConstants.NETBIOS_NS_PORT_INT).toString();
	String NETBIOS_PORT = new Integer(IDiscoveryConstants.NETBIOS_PORT_INT).toString();
	String SNMP_PORT = new Integer(IDiscoveryConstants.SNMP_PORT_INT).toString();
	
	String NMAP_INSTALLER_URL = "nmap_installer_url";
	String NMAP_SAFE_SCRIPTS = "nmap_safe_scripts";
	String NMAP_NPCAP_VERSION = "nmap_npcap_version";
	
	String OPEN = "open";
	
	String ALIVE = "alive";
	
	// Network Discovery - Start Network Config Items
	
	String CI_VENDOR = "vendor";
	String MANUFACTURER = "manufacturer";
	String MODEL = "model";
	String CLASSIFY_AS = "classify_as";
	String CI_DISCOVERY_SOURCE = "discovery_source";
	/**
	 * CI_FIRST_DISCOVERED and CI_LAST_DISCOVERED repeat the values of FIRST_DISCOVERED and
	 * LAST_DISCOVERED declared earlier.
	 */
	String CI_FIRST_DISCOVERED = "first_discovered";
	String CI_LAST_DISCOVERED = "last_discovered";
	String CPU_MANUFACTURER = "cpu_manufacturer";
	
	/**
	 * Status labels are capitalized words, and UPGRADE_FAILED contains a space, so they match only
	 * exactly cased text.
	 */
	String UP = "Up";
	String DOWN = "Down";
	String PAUSED = "Paused";
	String UPGRADING = "Upgrading";
	String UPGRADE_FAILED = "Upgrade Failed";
	
	String ADAPTER_MANUFACTURER = "adapter_manufacturer";
	String MAC_VENDOR = "mac_vendor";
	String MAC_MANUFACTURER = "mac_manufacturer";
	
	String IP_DOMAIN = "ip_domain";
	String IP_HOST = "ip_host";

	String CI_SERVER_HOST_NAME = "host_name";
	String ENDPOINT_TYPE = "endpointType";
	String ENDPOINT_ATTRIBUTES = "endpointAttributes";
	String ENDPOINTID = "endpointId";
	
	String CI_DEVICE_TYPE = "device_type";
	String CI_TYPE = "type";
	
	String DISCOVERER = "discoverer";
	String DISCOVERY = "discovery";
	String DISCOVERY_ADMIN = "discovery_admin";
	String TRIGGERS_PROBE = "triggers_probe"; 

	String RUN_TYPE = "run_type";
	String RUN_BY = "run_by";
	String DEFAULT = "default";
	String ALL = "all";
	String BEHAVIOR = "behavior";
	String FUNCTIONALITY = "functionality";

	String DISCOVERY_FUNCTIONALITY = "discovery_functionality";
	String DISCOVERY_FUNCTION_DEF = "discovery_function_def";
	String DISCOVERY_BEHAVIOR = "discovery_behavior";
		
	String SERVICE = "service";
	String PROTOCOL = "protocol";
	String PORTPROBE = "portprobe";		
	String SERVICE_NAME = "service_name";

	String INSTALL_COUNT = "install_count";
	String LICENSE_COUNT = "license_count";
	String LICENSE_AVAILABLE = "license_available";
	String INSTALLED_ON = "installed_on";
	
	// Software discovery
	String SOFTWARE = "software";
	String PRINTER = "printer";
	
	String VERSION = "version";
	/**
	 * VENDOR holds the same "vendor" text as CI_VENDOR, so the two are interchangeable wherever
	 * the string value is compared.
	 */
	String VENDOR = "vendor";
	String CATEGORY = "category";
	String PATH = "path";
	String PRODUCT_KEY = "product_key";
	String PRODUCT_ID = "product_id";
	String DIGITAL_PRODUCT_ID = "digital_product_id";
	
	String PART_OF = "part_of";
	
	//JMX
	String JMX_PORT = "port";
	String AUTHENTICATE = "authenticate";
	String URL = "url";
	String RMI = "rmi";
	String JMXMP = "jmxmp";
	String JNDI_PATH = "jndi_path";
	String OBJECT_NAME_QUERY = "object_name_query";
	String ERROR_MSG = "error_msg";
	String SCANNER = "scanner";

	String TCP = "tcp";
	String UDP = "udp";
	String UNINSTALL_STRING = "uninstall_string";
	String INSTALL_DATE = "install_date";
	String WILDCARD = "wildcard";
	String NETBIOS = "netbios";
	String WINDOWS = "Windows";
	/**
	 * The value already ends in "/", so appending a file name needs no separator: DIR_NAME + "a" +
	 * DOT_JS gives "work/a.js".
	 */
	String DIR_NAME = "work/";
	/**
	 * The leading dot is part of the value, so it is appended directly after a base name.
	 */
	String DOT_JS = ".js";
	/**
	 * Holds the IPv4 loopback address as text, separate from LOCALHOST, which holds the host name
	 * "localhost"; the two strings are not equal.
	 */
	String LOCALHOST_127_0_0_1 = "127.0.0.1";
	String JMX = "jmx";
	String SERVICE_NOW = "ServiceNow";
	String CUSTOM_OPERATION = "CUSTOM_OPERATION";
	String SCRIPT_INCLUDE = "script_include";
	String PATTERN_TYPE = "pattern_type";
	String NO_SOURCE = "No Source";

	/**
	 * The maximum discovery payload size in bytes, 5mb.
	 */
	int MAX_DISCOVERY_PAYLOAD_SIZE_VALUE = 5 * 1024 * 1024;  
	/**
	 * A key name under which paged attribute data is stored; its value is distinct from every
	 * other constant here, so it cannot collide with them.
	 */
	String PAGED_ATTRIBUTE_KEY = "paged_attribute_key_for_custom_operation";

	// Network Discovery - End
}
