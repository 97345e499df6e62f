/*
 * Defines a fixed catalogue of MID configuration parameters as static instances of this class.
 * Each instance carries a property name, a readable label and three flags: read-only, hidden and
 * listed. Every instance comes from the private constructor, which calls init() to add it to a
 * shared static map keyed by name, so byName and getAll can find any parameter once the class has
 * initialized. One pair of instances is linked as mutual aliases. The class holds no values
 * itself: isDefined asks GlideProperties about the name, and the numeric and string constants
 * either feed label text or are exposed for callers to read.
 */
package com.draritra.commons;

import com.glide.script.api.GlideScriptable;
import com.glide.util.GlideProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Preferred access to known MID configuration parameters.
 * When adding new parameters: classify them as read-write/read-only, hidden/visible and listed/unlisted
 */
@GlideScriptable(name="SncMIDConfigParameter")
public class MIDConfigParameter {
	
	// Read-only / Read-write, hidden / visible, listed / unlisted
	private static final boolean HIDDEN			= true;
	/**
	 * HIDDEN and VISIBLE are just true and false for the constructor's hidden argument. Every
	 * parameter built with VISIBLE stores fHidden = false, and isHidden() returns false for it.
	 * The names make the long argument lists below readable and carry no other meaning.
	 */
	private static final boolean VISIBLE		= false;
	/**
	 * Call sites pass these flags in the constructor's order: readOnly, hidden, listed. All six
	 * are plain booleans, so the compiler cannot catch a swapped slot. VISIBLE written where
	 * READ_ONLY belongs still compiles and quietly yields a read-write parameter, because VISIBLE
	 * is false.
	 */
	private static final boolean READ_ONLY		= true;
	private static final boolean READ_WRITE		= false;
	/**
	 * LISTED and UNLISTED set fListed, which isListed() reports. This flag is independent of the
	 * other two, so a parameter can be hidden yet listed, as the password entries are, or visible
	 * yet unlisted.
	 */
	private static final boolean LISTED  		= true;
	private static final boolean UNLISTED 		= false;
	
	/**
	 * These int defaults are compile-time constants, so any class that reads them gets the number
	 * inlined when that class is compiled. Three of them are appended to the Shazzam parameter
	 * labels further down; for example, SHAZZAM_REGULATOR_PACKETS_PER_INTERVAL's label ends in
	 * 'Default: 5'. The other two feed SHAZZAM_THREADS and SHAZZAM_MAX_SCANNERS_PER_THREAD near
	 * the end of the list.
	 */
	public static final int SHAZZAM_REGULATOR_MAX_PACKETS_DEFAULT = 5;
	public static final int SHAZZAM_REGULATOR_INTERVAL_MS_DEFAULT = 1;
	public static final int SHAZZAM_CHUNK_SIZE_DEFAULT = 100;	
	/**
	 * This constant and the next are read by labels declared much later. A static initializer may
	 * not use a field by its simple name before that field's declaration, so both must stay above
	 * SHAZZAM_THREADS and SHAZZAM_MAX_SCANNERS_PER_THREAD.
	 */
	public static final int SHAZZAM_THREADS_DEFAULT = 5;
	public static final int SHAZZAM_MAX_SCANNERS_PER_THREAD_DEFAULT = 500;
	/**
	 * Each *_CONF_NAME string is exactly the name a Shazzam parameter object below is registered
	 * under, so byName(SHAZZAM_CHUNK_SIZE_CONF_NAME) returns SHAZZAM_CHUNK_SIZE. Those parameters
	 * repeat the literal rather than reading these fields. Renaming a property therefore means
	 * changing both the constant and the constructor argument.
	 */
	public static final String SHAZZAM_REG_PKT_PER_INTERVAL_CONF_NAME = "mid.shazzam.regulator.packets_per_interval";
	public static final String SHAZZAM_REG_INTERVAL_MS_CONF_NAME = "mid.shazzam.regulator.interval_ms";
	public static final String SHAZZAM_CHUNK_SIZE_CONF_NAME = "mid.shazzam.chunk_size";
	public static final String SHAZZAM_THREADS_CONF_NAME = "mid.shazzam.threads";
	public static final String SHAZZAM_MAX_SCANNERS_PER_THREAD_CONF_NAME = "mid.shazzam.max_scanners_per_thread";

	
	/* Metric and Event tracing */
	public static final String METRIC_TRACER_NODE_NAME="em.metric.tracer.node";
	/**
	 * These em.metric.tracer.* strings are reused as the property names of the METRIC_TRACER_*
	 * parameters at the bottom of the list, so byName(METRIC_TRACER_NODE_NAME) finds
	 * METRIC_TRACER_NODE. They are declared this early so those later initializers can read them.
	 */
	public static final String METRIC_TRACER_METRIC_TYPE_NAME="em.metric.tracer.metricType";
	public static final String METRIC_TRACER_CI_SYS_ID_NAME="em.metric.tracer.ciSysId";
	public static final String METRIC_TRACER_METRIC_TYPE_SYS_ID_NAME="em.metric.tracer.metricTypeSysId";
	public static final String METRIC_TRACER_RESOURCE_ID_NAME="em.metric.tracer.resourceId";
	public static final String METRIC_TRACER_RESOURCE_NAME="em.metric.tracer.resource";		

	/**
	 * This is a bare name string. Nothing in this class wraps it in a MIDConfigParameter, so it
	 * never enters the map that byName and getAll read.
	 */
	public static final String MID_PROBE_COLLECT_DEBUG_INFO = "mid.probe.collect_debug_info";
	/**
	 * This is the first parameter object created during class initialization. Its init() call is
	 * therefore the one that finds fByName null and allocates the HashMap; every later constructor
	 * only adds to that map.
	 */
	public static final MIDConfigParameter USE_LEGACY_WMI                       = new MIDConfigParameter("Use legacy WMI discovery that does not require PowerShell. Default: false", "mid.use_legacy_wmi", READ_WRITE, VISIBLE, UNLISTED);
	
	// Max number of interactive working threads
	public static final MIDConfigParameter	MAX_INTERACTIVE_THREADS	    = new MIDConfigParameter("MID Server maximum number of interactive worker threads. Default: 10", "threads.interactive.max", READ_WRITE, VISIBLE, LISTED);

	// Max number of expedited working threads
	public static final MIDConfigParameter	MAX_EXPEDITED_THREADS	    = new MIDConfigParameter("MID Server maximum number of expedited worker threads. Default: 20", "threads.expedited.max", READ_WRITE, VISIBLE, LISTED);

	// Max number of working threads
	public static final MIDConfigParameter	MAX_THREADS	    = new MIDConfigParameter("MID Server maximum number of standard worker threads. Default: 25", "threads.max", READ_WRITE, VISIBLE, LISTED);

	// Refresh rate
	public static final MIDConfigParameter	REFRESH_RATE	    = new MIDConfigParameter("MID Server refresh rate (s). Default: 65", "refresh_rate", READ_WRITE, VISIBLE, LISTED);
	
	// Disable integration monitors
	public static final MIDConfigParameter	DISABLE_MONITORS  = new MIDConfigParameter("Disable integration monitors. Default: true", "disable_monitors", READ_WRITE, VISIBLE, LISTED);

	// Instance date format
	public static final MIDConfigParameter	INSTANCE_DATE_FORMAT  = new MIDConfigParameter("Instance date format. Default: yyyy-MM-dd HH:mm:ss", "instance.date.format", READ_WRITE, VISIBLE, LISTED);

	// MID Server details
	public static final MIDConfigParameter	MID_SYS_ID	                  = new MIDConfigParameter("MID Server ID. Assigned on first run.", "mid_sys_id", READ_ONLY, VISIBLE,	LISTED);
	/**
	 * MID_NAME is read-write, while MID_SYS_ID just above is READ_ONLY. Both are visible and
	 * listed, so isReadOnly() is the only flag that tells them apart.
	 */
	public static final MIDConfigParameter	MID_NAME	                    = new MIDConfigParameter("MID Server name. Required.", "name", READ_WRITE, VISIBLE, LISTED);
	/**
	 * This entry is UNLISTED, so isListed() returns false. Filtering getAll() by isListed() leaves
	 * it out, but byName("enforce_unique_name") still finds it, because registration ignores the
	 * flags.
	 */
	public static final MIDConfigParameter	ENFORCE_UNIQUE_MID_NAME	      = new MIDConfigParameter("Enforce unique MID Server name. Default: true", "enforce_unique_name", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * The declaration spans two lines. As in every five-argument call, the label comes first and
	 * the property name second.
	 */
	public static final MIDConfigParameter	ENFORCE_WINDOWS_FILE_PERMISSIONS	
                                                                        = new MIDConfigParameter("Enforce more secure file permissions on the agent folder on Windows hosts. Default: true", "mid.windows_host.file_permissions.enforce", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * The label ties this allow list to the enforcement flag above, but the registry records no
	 * link between the two entries. Each is registered under its own name, and its alias stays
	 * null.
	 */
	public static final MIDConfigParameter	WIN_FILE_PERM_ADDITIONAL_WHITELIST	
                                                                        = new MIDConfigParameter("When enforcing Windows file permissions, allow the following list of comma seperated groups or users to be additionally whitelisted.  Default: empty", "mid.windows_host.file_permissions.allow_list", READ_WRITE, VISIBLE, UNLISTED);

  // Secured Credentials Key-Pair provider
  public static final MIDConfigParameter  MID_SECURE_CREDENTIALS_KEY_PAIRS_PROVIDER = 
                  new MIDConfigParameter("The class that the MID server will use to generate secure key pairs. Default: com.service_now.mid.keypairs.provider.standard.StandardKeyPairsProvider", 
                            "mid.secure_credentials.key_pairs.provider", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is READ_ONLY and UNLISTED, unlike the key-pair provider above, which is read-write
   * and listed. The label names a default class, but this class stores only that text and loads
   * nothing.
   */
  public static final MIDConfigParameter  MID_SECURE_CONFIG_PARAMETER_PROVIDER = 
                  new MIDConfigParameter("The class that the MID server will use to secure sensitive configuration parameter values. Default: com.service_now.mid.services.config.DefaultSecuredConfigProvider", 
                            "mid.secure_config.provider", READ_ONLY, VISIBLE, UNLISTED);
  /**
   * Same flag combination as the config provider above: isReadOnly() is true, isHidden() is false
   * and isListed() is false.
   */
  public static final MIDConfigParameter  MID_SECURE_ENCRYPTER = 
      new MIDConfigParameter("The class that the MID server will use to encrypt sensitive data. Default: com.service_now.mid.services.config.DefaultMidServerEncrypter", 
                "mid.secure_encrypter", READ_ONLY, VISIBLE, UNLISTED);
  
  /**
   * Position in the source has no effect on getAll(). That method's order comes from the HashMap,
   * not from declaration order.
   */
  public static final MIDConfigParameter  MID_DISABLE_WINDOWS_DPAPI = 
      new MIDConfigParameter("Disable DPAPI support on a Windows MID server. Default: false", 
                "mid.disable_windows_dpapi", READ_WRITE, VISIBLE, LISTED);
	// Instance URL
	public static final MIDConfigParameter	URL	                          = new MIDConfigParameter("Instance URL. Required.", "url", READ_ONLY, VISIBLE, LISTED);

	// MID Server Debugging
	public static final MIDConfigParameter	DEBUG	                        = new MIDConfigParameter("Debug mode enable. Default: false", "debug", READ_WRITE, VISIBLE, LISTED);
	/**
	 * DEBUG_LEVEL is UNLISTED, though the debug entries around it are listed. Its label states two
	 * defaults, one for normal running and one for debug mode; this class keeps both as text and
	 * chooses neither.
	 */
	public static final MIDConfigParameter	DEBUG_LEVEL	                  = new MIDConfigParameter("Debug logging level. Default: 0. Default when debugging: 1", "debug.level", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter	DISABLE_REMOTE_LOGGING	      = new MIDConfigParameter("Remote logging disable. Default: false", "disable.remote.logging", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	DISABLE_STATUS	              = new MIDConfigParameter("Status sending disable. Default: false", "disable.status", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	DEBUG_LOGGING	                = new MIDConfigParameter("Debug logging enable. Default: false", "debug.logging", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The INFO default exists only in the label; no log level is parsed or checked here.
	 */
	public static final MIDConfigParameter	MID_LOG_LEVEL	                = new MIDConfigParameter("MID Server logging level. Default: INFO", "mid.log.level", READ_WRITE, VISIBLE, LISTED);


	// Auto-Upgrade Parameters
	public static final MIDConfigParameter	GLIDE_MID_AUTOUPGRADE_PROXY_PORT	        = new MIDConfigParameter("Upgrade proxy port. Default: 80", "glide.mid.autoupgrade.proxy_port", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	GLIDE_MID_AUTOUPGRADE_PROXY_HOST	        = new MIDConfigParameter("Upgrade proxy host. Default: none", "glide.mid.autoupgrade.proxy_host", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	GLIDE_MID_AUTOUPGRADE_PROXY_USER	        = new MIDConfigParameter("Upgrade proxy user name. Default: none", "glide.mid.autoupgrade.proxy_user", READ_WRITE, VISIBLE, LISTED);
	/**
	 * This is one of the few HIDDEN entries. isHidden() returns true here while the entry stays
	 * read-write and listed, which shows the three flags vary independently.
	 */
	public static final MIDConfigParameter	GLIDE_MID_AUTOUPGRADE_PROXY_PASSWORD      = new MIDConfigParameter("Upgrade proxy password. Default: none", "glide.mid.autoupgrade.proxy_password", READ_WRITE, HIDDEN, LISTED);
	public static final MIDConfigParameter	GLIDE_MID_FAST_RESPONSES	                = new MIDConfigParameter("MID Server immediate response enable. Default: false", "glide.mid.fast.responses", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The label states the limit as '0.5gb', and no numeric constant holds it. Unlike the Shazzam
	 * or REST entries, callers cannot read this default from the class.
	 */
	public static final MIDConfigParameter	GLIDE_MID_MAX_SENDER_QUEUE_SIZE	          = new MIDConfigParameter("Max transmission queue size. Default: 0.5gb", "glide.mid.max.sender.queue.size", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter MID_DISABLE_AMB_CLIENT                     = new MIDConfigParameter("Disable the AMB Client on the MID Server. Default: false", "mid.disable_amb", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * The interactive and standard poll times are UNLISTED. Their label defaults, 1 and 5 seconds,
	 * reappear in the formulas in the MAX_*_MESSAGES labels further down.
	 */
	public static final MIDConfigParameter	MID_INTERACTIVE_POLL_TIME	                = new MIDConfigParameter("MID Server poll time in seconds for interactive messages. Default: 1", "mid.poll.time.interactive", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter	MID_STANDARD_POLL_TIME	                  = new MIDConfigParameter("MID Server poll time in seconds for standard and expedited messages. Default: 5", "mid.poll.time.standard", READ_WRITE, VISIBLE, UNLISTED);

	/**
	 * mid.poll.time covers the case where the server is not busy and is listed, whereas the two
	 * poll times above are not.
	 */
	public static final MIDConfigParameter	MID_POLL_TIME	                  = new MIDConfigParameter("MID Server poll time in seconds when MID server is not busy. Default: 40", "mid.poll.time", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	MID_METRICS_INTERVAL	          = new MIDConfigParameter("MID Server interval in seconds for generating metrics. Default: 600", "mid.metrics.interval", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter	MID_PINNED_VERSION	            = new MIDConfigParameter("Fixed MID Server version. Default: none", "mid.pinned.version", READ_WRITE, VISIBLE, LISTED);

	// Instance Proxy Settings
	public static final MIDConfigParameter	MID_INSTANCE_USE_PROXY	        = new MIDConfigParameter("Instance proxy enable. Default: false. Default with mid.proxy.host: true", "mid.instance.use_proxy", READ_ONLY, VISIBLE, LISTED);
	/**
	 * This is the only six-argument construction. Passing MID_INSTANCE_USE_PROXY sets this
	 * object's fAlias to that object, and init() then sets MID_INSTANCE_USE_PROXY.fAlias back to
	 * this one. Both therefore report isAlias() true, and getAlias() on either returns its
	 * partner. The target must be declared first: above this line its field would still be null,
	 * so no link would form. Both names are registered separately, so byName finds each.
	 */
	public static final MIDConfigParameter	MID_PROXY_USE_PROXY	            = new MIDConfigParameter("Instance proxy enable (alias). Default: false. Default with mid.proxy.host: true", "mid.proxy.use_proxy", READ_ONLY, VISIBLE, LISTED, MID_INSTANCE_USE_PROXY);
  /**
   * This entry has no partner: its alias stays null and isAlias() returns false, unlike the two
   * entries just above.
   */
  public static final MIDConfigParameter	MID_PROXY_SECURE	              = new MIDConfigParameter("Instance proxy is a HTTPS proxy. Default: false", "mid.proxy.proxy_secure", READ_ONLY, VISIBLE, UNLISTED);

	/**
	 * This entry is READ_ONLY and visible, so isReadOnly() reports true and isHidden() reports
	 * false. The password entry on the next line differs only by being HIDDEN.
	 */
	public static final MIDConfigParameter	MID_INSTANCE_USERNAME	          = new MIDConfigParameter("Instance user name. Required.", "mid.instance.username", READ_ONLY, VISIBLE, LISTED);
	public static final MIDConfigParameter	MID_INSTANCE_PASSWORD	          = new MIDConfigParameter("Instance password. Required.", "mid.instance.password", READ_ONLY, HIDDEN, LISTED);
	/**
	 * This entry is read-write, unlike the read-only username and password above it.
	 */
	public static final MIDConfigParameter	MID_INSTANCE_SKIP_BASIC_AUTH	    = new MIDConfigParameter("MID will try to connect to instance using cookies instead of basic auth credential. Default: true", "mid.instance.skip_basic_auth", READ_WRITE, VISIBLE, LISTED);

	/**
	 * This label has no 'Default:' text, unlike most entries. Nothing in the class parses labels,
	 * so the missing text changes no behaviour here.
	 */
	public static final MIDConfigParameter	FILTER_MONITORING_EVENTS_BY_STATUS	= new MIDConfigParameter("Filter Monitoring events in case there is no status change", "mid.monitoring.filter_monitoring_events_by_status", READ_WRITE, VISIBLE, UNLISTED);

	// MID auto upgrade
	public static final MIDConfigParameter	MID_UPGRADE_USE_PROXY	          = new MIDConfigParameter("Upgrade proxy enable. Default: false", "mid.upgrade.use_proxy", READ_WRITE, VISIBLE, LISTED);
	/**
	 * This entry is read-write and listed. It sits next to MID_UPGRADE_USE_PROXY in the source,
	 * but the registry does not relate the two.
	 */
	public static final MIDConfigParameter	MID_UPGRADE_RUN_PRECHECK	      = new MIDConfigParameter("MID Pre-upgrade check enable. Default: true", "mid.upgrade.run_precheck", READ_WRITE, VISIBLE, LISTED);

	// Proxy Settings
	public static final MIDConfigParameter	MID_PROXY_HOST	                = new MIDConfigParameter("Instance proxy host. Default: none", "mid.proxy.host", READ_ONLY, VISIBLE, LISTED);
	/**
	 * The instance proxy host, port, user and password entries are all READ_ONLY. The upgrade
	 * proxy settings under glide.mid.autoupgrade.proxy_* earlier are read-write.
	 */
	public static final MIDConfigParameter	MID_PROXY_PORT	                = new MIDConfigParameter("Instance proxy port. Default: 80", "mid.proxy.port", READ_ONLY, VISIBLE, LISTED);
	public static final MIDConfigParameter	MID_PROXY_USERNAME	            = new MIDConfigParameter("Instance proxy user name. Default: none", "mid.proxy.username", READ_ONLY, VISIBLE, LISTED);
	/**
	 * The only HIDDEN entry in this proxy block. Like MID_INSTANCE_PASSWORD, it is both read-only
	 * and hidden.
	 */
	public static final MIDConfigParameter	MID_PROXY_PASSWORD	            = new MIDConfigParameter("Instance proxy password. Default: none", "mid.proxy.password", READ_ONLY, HIDDEN, LISTED);

  public static final MIDConfigParameter MID_JMX_ENABLED                 = new MIDConfigParameter("MID Server JMX enable. Default: false", "mid.jmx.enabled", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter MID_CONNECTION_CACHE             = new MIDConfigParameter("MID Server SSH connection cache. Default: true", "mid.connection_cache", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label gives two defaults, one per SSH library named in it. This class keeps both as plain
   * text and resolves neither.
   */
  public static final MIDConfigParameter SSH_CONNECTIONS_PER_HOST         = new MIDConfigParameter("MID Server SSH connections per host. Default: j2ssh - 3, sncssh - 7", "mid.ssh_connections_per_host", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	MID_SHOW_QUERIES	              = new MIDConfigParameter("MID Server query logging enable. Default: false", "mid.show.queries",	READ_WRITE, VISIBLE, LISTED);
	
	// Credential Settings
	public static final MIDConfigParameter	CREDENTIALS_PROVIDER	      = new MIDConfigParameter("Credentials provider. Default: com.service_now.mid.creds.provider.standard.StandardCredentialsProvider", "mid.credentials.provider", READ_WRITE, VISIBLE, LISTED);

	// Shazzam Settings
	public static final MIDConfigParameter	SHAZZAM_CHUNK_SIZE	                    = new MIDConfigParameter("Shazzam chunk size. Default: " + String.valueOf( SHAZZAM_CHUNK_SIZE_DEFAULT ), "mid.shazzam.chunk_size", READ_WRITE, VISIBLE, LISTED);
	/**
	 * String.valueOf turns the int default into text, so the label ends in 'Default: 1'. The
	 * concatenation runs once, during class initialization, and the result is fixed in fLabel.
	 */
	public static final MIDConfigParameter  SHAZZAM_REGULATOR_INTERVAL            = new MIDConfigParameter("Shazzam regulator interval (ms): Default: " + String.valueOf( SHAZZAM_REGULATOR_INTERVAL_MS_DEFAULT ), "mid.shazzam.regulator.interval_ms", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The property name here is the same literal as SHAZZAM_REG_PKT_PER_INTERVAL_CONF_NAME, so a
	 * lookup through that constant reaches this object.
	 */
	public static final MIDConfigParameter  SHAZZAM_REGULATOR_PACKETS_PER_INTERVAL	= new MIDConfigParameter("Shazzam regulator packets per interval. Default: " + String.valueOf( SHAZZAM_REGULATOR_MAX_PACKETS_DEFAULT), "mid.shazzam.regulator.packets_per_interval", READ_WRITE, VISIBLE, LISTED);
	
	// DNS Probing Settings
  public static final MIDConfigParameter	DNS_REVERSE_USE_LEGACY                  = new MIDConfigParameter("Toggle reverse DNS probe implementation to lookup hostname from IP. Set to true to use the legacy implementation. Default: false", "mid.probe.use_legacy_reverse_dns", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * Both legacy DNS toggles are UNLISTED; the DNS scanning settings that follow are listed.
   */
  public static final MIDConfigParameter	DNS_FORWARD_USE_LEGACY                  = new MIDConfigParameter("Toggle forward DNS probe implementation to lookup IP from hostname. Set to true to use the legacy implementation. Default: false", "mid.probe.use_legacy_forward_dns", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * The label defaults describe one packet per 10 ms interval. Taken together with the next label,
   * that comes to 100 packets per second.
   */
  public static final MIDConfigParameter	DNS_SCAN_REGULATOR_INTERVAL             = new MIDConfigParameter("DNS scanning regulator interval (ms). Default: 10", "mid.dns_scan.regulator.interval_ms", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	DNS_SCAN_REGULATOR_PACKETS_PER_INTERVAL = new MIDConfigParameter("DNS scanning regulator packets per interval. Default: 1", "mid.dns_scan.regulator.packets_per_interval", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	DNS_SCAN_DEFAULT_NAME_SERVERS           = new MIDConfigParameter("DNS scanning default name servers. Default: none", "mid.dns_scan.default_name_servers", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	DNS_SCAN_ADDITIONAL_NAME_SERVERS        = new MIDConfigParameter("DNS scanning additional name servers. Default: none", "mid.dns_scan.additional_name_servers", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	DNS_SCAN_LOAD_BALANCING                 = new MIDConfigParameter("DNS scanning load balancing enable. Default: false", "mid.dns_scan.load_balancing_enable", READ_WRITE, VISIBLE, LISTED);

  // SSH Probing Settings
  public static final MIDConfigParameter	SSH_LOCAL                	= new MIDConfigParameter("Process commands against localhost via SSH rather than console. Default: false", "mid.ssh.local", READ_WRITE, VISIBLE, LISTED);
  /**
   * This numeric default is public for callers. The next parameter's label states the same 5000 as
   * literal text instead of reading this field, so the two must be kept equal by hand. The height
   * pair below works the same way with 255.
   */
  public static final int                 SSH_TERMINAL_WIDTH_DEFAULT = 5000;
  public static final MIDConfigParameter	SSH_TERMINAL_WIDTH       = new MIDConfigParameter("The width of the pseudo terminal in mid server. Default: 5000", "mid.ssh.terminal.width", READ_WRITE, VISIBLE, LISTED);
  public static final int                 SSH_TERMINAL_HEIGHT_DEFAULT = 255;
  public static final MIDConfigParameter	SSH_TERMINAL_HEIGHT       = new MIDConfigParameter("The height of the pseudo terminal in mid server. Default: 255", "mid.ssh.terminal.height", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is UNLISTED, while the other SSH settings around it are listed.
   */
  public static final MIDConfigParameter	SSH_DISABLE_PRIVILEGE_CHECK   = new MIDConfigParameter("Disable the privilege check for SSHCommand. Default: false", "mid.ssh.disable_privilege_check", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter  SSH_USE_KEYBOARD_INTERACTIVE  = new MIDConfigParameter("Use keyboard-interactive authentication for SSH. Default: false", "mid.ssh.use_keyboard_interactive", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  SSH_SET_PATH                  = new MIDConfigParameter("Decide if the PATH environment variable should be set for SSH commands. Default: true", "mid.ssh.set_path", READ_WRITE, VISIBLE, LISTED);
  /**
   * For the SSH settings here, only the labels state units. The socket and channel timeouts of
   * 120000 ms are two minutes each.
   */
  public static final MIDConfigParameter  SSH_MAX_RETRIES               = new MIDConfigParameter("The maximum amount of times to retry an SSH operation after a time-out. Default: 1", "mid.ssh.max_retries", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  SSH_PATH_OVERRIDE             = new MIDConfigParameter("Set the PATH environment variable for SSH commands. Default: none", "mid.ssh.path_override", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	SSH_SOCKET_TIMEOUT             = new MIDConfigParameter("Timeout in ms for SSH socket read. Default: 120000", "mid.ssh.socket_timeout", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter	SSH_CHANNEL_TIMEOUT             = new MIDConfigParameter("Timeout in ms for SSH channel activity. Default: 120000", "mid.ssh.channel_timeout", READ_WRITE, VISIBLE, LISTED);
  /**
   * The session timeout of 300000 ms is five minutes. This line also declares
   * DEFAULT_SSH_MAX_COMMAND_BYTE_SIZE = 1000, the ceiling named in the next label, which writes
   * 1000 as text rather than reading the field.
   */
  public static final MIDConfigParameter  SSH_SESSION_TIMEOUT             = new MIDConfigParameter("Time in ms an SSH session remains in cache. Default: 300000", "mid.ssh.session_timeout", READ_WRITE, VISIBLE, LISTED);  public static final int                 DEFAULT_SSH_MAX_COMMAND_BYTE_SIZE = 1000;
  /**
   * The cap that the label describes is not applied here. This class stores only the label text
   * and never compares values against DEFAULT_SSH_MAX_COMMAND_BYTE_SIZE.
   */
  public static final MIDConfigParameter  SSH_MAX_COMMAND_BYTE_SIZE              = new MIDConfigParameter("Max size of the SNC SSH command before it is run in a file. Default: 1000. Any value larger than the default is quietly ignored, and default is used instead.", "mid.ssh.max_command_byte_size", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter	SSH_ALTERNATE_RM	    		        = new MIDConfigParameter("Sets a different remove file command to replace the default '/bin/rm -f'. Default: none", "mid.ssh.alt_rm", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	SSH_SUPPRESS_HISTORY                = new MIDConfigParameter("Suppress history file generation for SSH. Default: false", "mid.ssh.suppress_history", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	SSH_DEBUG_LOGGING                   = new MIDConfigParameter("Enable debug logging for SSH. Default: false", "mid.ssh.debug", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter	USE_SNC								= new MIDConfigParameter("Enable SNC SSH. Default: true for new instances with Eureka (or later); false for any prior existing instances", "mid.ssh.use_snc", READ_WRITE, VISIBLE, LISTED);
	/**
	 * 300000 ms in this label is five minutes. The long-command timeout below is measured in
	 * minutes instead, and its label gives 0 as meaning no timeout.
	 */
	public static final MIDConfigParameter  SSH_COMMAND_TIMEOUT_MS              = new MIDConfigParameter("Timeout for SSH command execution (ms). Default: 300000", "mid.ssh.command_timeout_ms", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter  SSH_LONG_COMMAND_TIMEOUT_MINS       = new MIDConfigParameter("Timeout for SSH command execution (minutes). Default: 0 (no timeout)", "mid.ssh.command_long_timeout_mins", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter  SSH_INITIAL_DELAY_MS                = new MIDConfigParameter("Delay sending any SSH commands to a server after connecting. Default: 0", "mid.ssh.initial_delay_ms", READ_WRITE, VISIBLE, LISTED);
  public static final int                 SSH_MIN_DH_GROUP_LENGTH_DEFAULT     = 1024;
  /**
   * Concatenating an int onto a String needs no String.valueOf, so the label becomes 'Min size of
   * DH group in bits. Default: 1024'. The constant stays declared above because the initializer
   * reads it.
   */
  public static final MIDConfigParameter  SSH_MIN_DH_GROUP_LENGTH             = new MIDConfigParameter("Min size of DH group in bits. Default: " + SSH_MIN_DH_GROUP_LENGTH_DEFAULT, "mid.ssh.dh_group_length_min", READ_WRITE, VISIBLE, LISTED);
	public static final int                 SSH_MAX_DH_GROUP_LENGTH_DEFAULT     = 8192;
  /**
   * Same pattern with 8192. The two DH group bounds are separate entries, and nothing here checks
   * that the minimum stays below the maximum.
   */
  public static final MIDConfigParameter  SSH_MAX_DH_GROUP_LENGTH             = new MIDConfigParameter("Max size of DH group in bits. Default: " + SSH_MAX_DH_GROUP_LENGTH_DEFAULT, "mid.ssh.dh_group_length_max", READ_WRITE, VISIBLE, LISTED);
  /**
   * Per the label, the ratio is a percentage of the thread count with a floor of 25. For example,
   * 150 with 20 threads would give 30, and with 10 threads 15 would be raised to 25. None of this
   * arithmetic happens in this class.
   */
  public static final MIDConfigParameter  SSH_POOL_THREAD_RATIO               = new MIDConfigParameter("Ratio of ssh session pool capacity to mid thread number in percentage. Default: 150. Pool capacity will be at least 25.", "mid.ssh.pool_thread_ratio", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is UNLISTED. The label describes comma-separated name:value pairs such as a:1,b:2,
   * but this class never splits or validates the value.
   */
  public static final MIDConfigParameter  SSH_CONFIG_PROPS                    = new MIDConfigParameter("Comma-separated name:value pair of SNC SSH config props to set. Default: none", "mid.ssh.config_props", READ_WRITE, VISIBLE, UNLISTED);
	
	// SNMP probing
	public static final MIDConfigParameter  SNMP_AUTO_PUBLIC                    = new MIDConfigParameter("Enable automatic inclusion of SNMP public community string. Default: true", "mid.snmp.enable_auto_public", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * The request timeout of 1500 ms and the session timeout of 500 ms are independent read-write
	 * entries with separate property names.
	 */
	public static final MIDConfigParameter  SNMP_REQUEST_TIMEOUT                = new MIDConfigParameter("Timeout to wait for a response for each OID request (ms). Default: 1500", "mid.snmp.request.timeout", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter  SNMP_SESSION_TIMEOUT                = new MIDConfigParameter("Inactivity timeout for an established session - after the first response is received (ms). Default: 500", "mid.snmp.session.timeout", READ_WRITE, VISIBLE, LISTED);
	
	// SSH Provider
  public static final MIDConfigParameter  SSH_SUDO_PRESERVE_ENVIRONMENT  = new MIDConfigParameter("Enable (or disable) sudo to preserve environment (-E) for SSH. Default: false", "mid.ssh.sudo_preserve_environment", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is UNLISTED. The label lists pbrun, pfexec and sudo as supported, but the registry
   * has no set of allowed values and checks none.
   */
  public static final MIDConfigParameter  SSH_PRIVILEGED_COMMANDS        = new MIDConfigParameter("Comma-separated list of sudo alternatives. Currently supporting pbrun, pfexec, sudo. Default: sudo", "mid.ssh.privileged_commands", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * This default is both public for callers and appended to the next label, which therefore ends
   * in 'Default: ksh,sh,bash'.
   */
  public static final String              SSH_SHELLS_SUPPORTED_DEFAULT       = "ksh,sh,bash";
  public static final MIDConfigParameter  SSH_SHELLS_SUPPORTED           = new MIDConfigParameter("Comma-separated list of Bourne-compatible shells permitted to run scripts on target machines. Default: " + SSH_SHELLS_SUPPORTED_DEFAULT, "mid.ssh.shells_supported", READ_WRITE, VISIBLE, LISTED);
  /**
   * Like SSH_CONNECTIONS_PER_HOST, the label gives a default for each SSH library, and only as
   * text.
   */
  public static final MIDConfigParameter  SSH_DISCARD_LRC_ERROR          = new MIDConfigParameter("Discard long running command error output, emulating legacy behavior. Default: j2ssh - true, sncssh - false", "mid.ssh.discard_lrc_error", READ_WRITE, VISIBLE, LISTED);

	// Discovery Engine Settings
  public static final MIDConfigParameter  USE_POWERSHELL                  = new MIDConfigParameter("Powershell for Windows discovery enable. Default: true", "mid.use_powershell", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is UNLISTED, like the Put File retry entries that follow; USE_POWERSHELL above is
   * listed.
   */
  public static final MIDConfigParameter  PREFER_POWERSHELL               = new MIDConfigParameter("Use PowerShell over other providers. Default: true", "mid.sa.prefer_powershell", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter  PUT_FILE_NUMBER_OF_RETRIES      = new MIDConfigParameter("When using the Put File operation in patterns, how many times to retry the operation if failed. Default: 0", "mid.sa.wmi.retry_put_file_count", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * Only the labels give units: milliseconds here, and a plain count in the retry entry above.
   */
  public static final MIDConfigParameter  PUT_FILE_WAIT_BETWEEN_TRIES     = new MIDConfigParameter("When using the Put File operation in patterns, how much time (in milliseconds) to wait between tries. Default: 2000ms", "mid.sa.wmi.retry_put_file_wait", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * This property name starts with sa.mid. rather than mid.sa. like its neighbours. byName needs
   * the exact string, because HashMap lookup and isNamed compare whole strings, case included.
   */
  public static final MIDConfigParameter  CHANGE_FILE_PERMISSION_AFTER_PUT_FILE = new MIDConfigParameter("After a pattern puts a file on a target, whether or not to change the file permission. Default: true", "sa.mid.change_file_permission_after_put", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * The label describes a multiplier. With this default of 2.0, the WMI_TIMEOUT label default of
	 * 60000 ms would become 120000 ms.
	 */
	public static final MIDConfigParameter  PATTERN_WMI_TIMEOUT_EXTEND_FACTOR = new MIDConfigParameter("When running long WMI queries in a pattern (like a long registry query), the timeout will be multiplied by this value. Default: 2.0", "mid.sa.extended_timeout_factor", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter  POWERSHELL_ENFORCE_UTF8         = new MIDConfigParameter("Enable/Disable the enforcement of UTF-8 for command output. Default: true", "mid.powershell.enforce_utf8", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter  POWERSHELL_USE_SECURE_TEMP_FOLDER   
                                                                                = new MIDConfigParameter("Enable/Disable the use of secure temp folders on target servers for Windows Discovery. Default: true", "mid.powershell.use_secure_temp_folder", READ_WRITE, VISIBLE, LISTED);
	/**
	 * This entry is UNLISTED, while the other two secure-temp and UTF-8 PowerShell entries around
	 * it are listed.
	 */
	public static final MIDConfigParameter  POWERSHELL_LOCAL_MID_SERVICE_CREDENTIAL_FALLBACK   
	                                                                            = new MIDConfigParameter("Enable/Disable automatically falling back to the MID server service user credential if all other credentials fail. Default: true", "mid.powershell.local_mid_service_credential_fallback", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter  POWERSHELL_JEA_ENDPOINT             = new MIDConfigParameter("JEA configuration name (endpoint) on remote servers that MID will connect to. Default: \"\"", "mid.powershell.jea.endpoint", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The two parameter-passing switches have opposite label defaults: false for commands and true
	 * for scripts.
	 */
	public static final MIDConfigParameter  POWERSHELL_COMMAND_PARAMETER_PASSING = new MIDConfigParameter("Enable/Disable PowerShell parameter passing via command line. Default: false", "mid.powershell.command.parameter_passing", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter  POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING = new MIDConfigParameter("Enable/Disable PowerShell script parameter passing via command line. Default: true", "mid.powershell.command.script.parameter_passing", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * In the Java literal, admin$\\temp holds a single backslash, so the label shows admin$\temp.
	 */
	public static final MIDConfigParameter POWERSHELL_TARGET_BASE_DIR   =
                        new MIDConfigParameter("Base directory on target to store and retrieve the output file from PowerShell probes. Default: admin$\\temp",
                            "mid.powershell.target_base_dir", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * This constant feeds the label of POWERSHELL_API_MAX_SESSION_POOL_SIZE on the next line.
	 * String.format with %d renders it as 'Default: 25'.
	 */
	public static final int                DEFAULT_POWERSHELL_API_MAX_CONNECTION_POOL_SIZE = 25;
	public static final MIDConfigParameter POWERSHELL_API_MAX_SESSION_POOL_SIZE          =
			new MIDConfigParameter(String.format("Maximum number of sessions allowed in the session pool. Default: %d", DEFAULT_POWERSHELL_API_MAX_CONNECTION_POOL_SIZE),
					"mid.powershell_api.session_pool.max_size", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * The label gives megabytes as the unit, with a default of 10; only the label carries that
	 * unit.
	 */
	public static final MIDConfigParameter PROCESS_FLOW_LOG_LISTENER_MAX_IN_MEMORY_SIZE          =
			new MIDConfigParameter("Maximum number of megabytes allowed to keep log messages in memory. Default: 10 MB",
					"mid.process_flow.log_listener.max_size", READ_WRITE, VISIBLE, LISTED);
	/**
	 * 10000 events per plan is text in the label; there is no numeric constant for it.
	 */
	public static final MIDConfigParameter PROCESS_FLOW_OUTBOUND_USAGE_METRICS_MAX_EVENTS_PER_PLAN          =
			new MIDConfigParameter("Maximum number of outbound usage metrics events per plan to keep in memory. Default: 10000",
					"mid.process_flow.outbound_usage_metrics.max_events_per_plan", READ_WRITE, VISIBLE, LISTED);

	public static final int                DEFAULT_POWERSHELL_API_MAX_SESSIONS_PER_TARGET	=	3;
	/**
	 * String.format with %d fills in DEFAULT_POWERSHELL_API_MAX_SESSIONS_PER_TARGET, so the label
	 * ends in 'Default: 3'. That is below the pool-wide default of 25 above.
	 */
	public static final MIDConfigParameter POWERSHELL_API_MAX_SESSIONS_PER_TARGET          =
	                                                                                             
      new MIDConfigParameter(String.format("Maximum number of sessions allowed in the pool per target. Default: %d", DEFAULT_POWERSHELL_API_MAX_SESSIONS_PER_TARGET),
                                            "mid.powershell_api.session_pool.target.max_size", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * The label names WMI and WinRM as the choices. The registry stores no values, so nothing here
	 * rejects any other value.
	 */
	public static final MIDConfigParameter WINDOWS_MANAGEMENT_PROTOCOL                     =
	                                                                                             
      new MIDConfigParameter("Set the protocol MID servers use to communicate with remote Windows hosts. Possible choices: WMI, WinRM. Default: WMI",
                                                "mid.windows.management_protocol", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * use_ssl, the https port and working_mode are three independent entries, and nothing in this
	 * class keeps them consistent with one another.
	 */
	public static final MIDConfigParameter POWERSHELL_API_WINRM_USE_SSL                    =
	                                                                                             
      new MIDConfigParameter("Use SSL with WinRM. Default: false",
                                     "mid.powershell_api.winrm.use_ssl", READ_WRITE, VISIBLE, LISTED);
    
    /**
     * Port 5985 in this label and 5986 in the https-port label match the http and https choices
     * named in the working-mode label.
     */
    public static final MIDConfigParameter POWERSHELL_API_WINRM_REMOTE_PORT                =
                                                                                             
      new MIDConfigParameter("Set the port WinRM will use to connect to remote hosts. Default: 5985",
                                     "mid.powershell_api.winrm.remote_port", READ_WRITE, VISIBLE, LISTED);
    
	public static final MIDConfigParameter POWERSHELL_API_WINRM_REMOTE_HTTPS_PORT             =
	                                                                                             
      new MIDConfigParameter("Set the https port WinRM will use to connect to remote hosts. Default: 5986",
                                     "mid.powershell_api.winrm.remote_https_port", READ_WRITE, VISIBLE, LISTED);
	  
    public static final MIDConfigParameter POWERSHELL_API_WINRM_SKIP_SSL_CERT_CHECK        =
                                                                                             
      new MIDConfigParameter("Skip SSL certificate check with WinRM. Default: false",
                                     "mid.powershell_api.winrm.skip_ssl_cert_check", READ_WRITE, VISIBLE, LISTED);
    
    /**
     * The label's default is several switches in one string, and this class never splits it.
     */
    public static final MIDConfigParameter POWERSHELL_API_WINRM_SKIP_SSL_CERT_CHECK_OPTIONS   =
                                                                                                 
	  new MIDConfigParameter("Options used to skip SSL certificate check with WinRM. Default: -SkipCACheck -SkipCNCheck -SkipRevocationCheck",
                                                            "mid.powershell_api.winrm.skip_ssl_cert_check_options", READ_WRITE, VISIBLE, LISTED);
    
    public static final MIDConfigParameter POWERSHELL_API_WINRM_ADDITIONAL_SESSION_OPTIONS =
                                                                                                 
      new MIDConfigParameter("Additional WinRM PSSession options.",
                                          "mid.powershell_api.winrm.additional_pssesion_options", READ_WRITE, VISIBLE, LISTED);
    
    public static final MIDConfigParameter POWERSHELL_API_WINRM_WINRM_WORKING_MODE         =
                                                                                             
      new MIDConfigParameter("Set the WinRM Working Mode. Possible choices: http, https. Default: http",
                                 "mid.powershell_api.winrm.working_mode", READ_WRITE, VISIBLE, LISTED);
	  
    public static final MIDConfigParameter POWERSHELL_API_WINRM_ALWAYS_TASKKILL            =
                                                                                             
	  new MIDConfigParameter("Always send TaskKill command to close PowerShell process. Enable only when there are unexpected PowerShell processes remaining when used with WinRM. Default: false",
                  "mid.powershell_api.winrm.always_taskkill", READ_WRITE, VISIBLE, LISTED);
    
	/**
	 * This entry defaults to true per its label. The WMI reverse-DNS validation below defaults to
	 * false and has its own typed constant.
	 */
	public static final MIDConfigParameter POWERSHELL_API_WINRM_USE_REVERSE_DNS_LOOKUP       = 
	                                                                                              
      new MIDConfigParameter("Use reverse DNS lookup for hostname when IP is not in the list of TrustedHosts for WinRM. Default: true",
                  "mid.powershell_api.winrm.use_reverse_dns_lookup", READ_WRITE, VISIBLE, LISTED);
	  
    /**
     * Appending a boolean to a String gives its text form, so the label ends in 'Default: false'.
     * The constant is also public for callers that want the typed value.
     */
    public static final boolean            DEFAULT_POWERSHELL_API_WMI_VALIDATE_REVERSE_DNS_LOOKUP    = false;
    public static final MIDConfigParameter POWERSHELL_API_WMI_VALIDATE_REVERSE_DNS_LOOKUP            = 
                                                          
     new MIDConfigParameter("Validate reverse DNS lookup for the IP for WMI. Default: " + DEFAULT_POWERSHELL_API_WMI_VALIDATE_REVERSE_DNS_LOOKUP,
        "mid.powershell_api.wmi.validate_reverse_dns_lookup", READ_WRITE, VISIBLE, LISTED);
    
    public static final int                DEFAULT_POWERSHELL_API_SESSION_TIMEOUT                    = 60;
    /**
     * %d renders the int as 'Default: 60'. The unit, seconds, appears only in the label.
     */
    public static final MIDConfigParameter POWERSHELL_API_SESSION_TIMEOUT            =
                                                   
		new MIDConfigParameter(String.format("Idle Powershell session timeout (seconds). Default: %d", DEFAULT_POWERSHELL_API_SESSION_TIMEOUT),
                                "mid.powershell_api.idle_session_timeout", READ_WRITE, VISIBLE, LISTED);

	/**
	 * This default is a long; concatenation gives 'Default: 300', which is five minutes.
	 */
	public static final long               DEFAULT_WINDOWS_PROBE_TIMEOUT_SECONDS                    = 300;
	public static final MIDConfigParameter WINDOWS_PROBE_TIMEOUT            =
		new MIDConfigParameter("Timeout for Windows probes (s). Default: " + DEFAULT_WINDOWS_PROBE_TIMEOUT_SECONDS,
										"mid.windows.probe_timeout", READ_WRITE, VISIBLE, LISTED);

	public static final MIDConfigParameter	PAYLOAD_BREAKING_CHUNKS	        = new MIDConfigParameter("Load balancer chunk size. Default: 200", "mid.hd.lb_chunk_size", READ_WRITE, VISIBLE, LISTED);
	
	// use windows credentials
	public static final MIDConfigParameter	USE_WINDOWS_CREDENTIALS	        = new MIDConfigParameter("Powershell use credentials table. Default: true", "mid.powershell.use_credentials", READ_WRITE, VISIBLE, LISTED);
	/**
	 * This property name begins mid.property., unlike the other PowerShell entries, so byName
	 * needs that full string.
	 */
	public static final MIDConfigParameter	POWERSHELL_LOG_INFO					  = new MIDConfigParameter("Switch to turn on/off the PowerShell debug messages. Default: false", "mid.property.powershell.log_info", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The label's 'none' is text only. This class holds no path or any other value for a
	 * parameter.
	 */
	public static final MIDConfigParameter POWERSHELL_PATH 						 =
	  new MIDConfigParameter("Path to Powershell executable. Default: none",
	   	                               "mid.powershell.path", READ_WRITE, VISIBLE, LISTED);

	// Script Libraries
	public static final MIDConfigParameter FILE_SCRIPT_INCLUDE_DIR	         = new MIDConfigParameter("File script include directory. If not specified, uses DB. Default: none", "file_script_include_dir",	 READ_ONLY, VISIBLE, LISTED);
	/**
	 * All five script include and probe template entries in these two blocks are READ_ONLY, so
	 * isReadOnly() returns true for each.
	 */
	public static final MIDConfigParameter FILE_SCRIPT_INCLUDE_CAPTURE       = new MIDConfigParameter("File script include capture. Default: false", "file_script_include_capture", READ_ONLY, VISIBLE, LISTED);

	// Template Directories
	public static final MIDConfigParameter FILE_PROBE_TEMPLATE_DIR	         = new MIDConfigParameter("File probe template directory. Default: none", "file_probe_template_dir",		READ_ONLY, VISIBLE, LISTED);
	public static final MIDConfigParameter FILE_PROBE_TEMPLATE_DEBUG	     = new MIDConfigParameter("File probe template debug. Default: false", "file_probe_template_debug",		READ_ONLY, VISIBLE, LISTED);
	public static final MIDConfigParameter FILE_PROBE_TEMPLATE_CAPTURE   	 = new MIDConfigParameter("File probe template capture. Default: false", "file_probe_template_capture",	READ_ONLY, VISIBLE, LISTED);

  // CIM browser stuff
  public static final MIDConfigParameter CIM_BATCH_SIZE                    = new MIDConfigParameter("The maximum amount of messages sent at once to a CIM server. Default: 1", "mid.cim.batch.size", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter CIM_DEBUG                         = new MIDConfigParameter("Enables debug logging for CIM / WBEM / SLP / SMI-S. Default: false", "mid.cim.debug", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter CIM_REQUEST_INTERVAL              = new MIDConfigParameter("Interval to wait between requests to the same CIMOM (ms). Default: 0", "mid.cim.request.interval", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label gives 0 as the switch-off value, so a 0 here means no limit rather than a cap of
   * zero connections.
   */
  public static final MIDConfigParameter CIM_HOST_CONNECTION_LIMIT         = new MIDConfigParameter("The maximum amount of simultaneous connections allowed per CIMOM. 0 disables. Default: 0", "mid.cim.host.connection.limit", READ_WRITE, VISIBLE, LISTED);
  /**
   * This entry is UNLISTED, while the other CIM entries above are listed.
   */
  public static final MIDConfigParameter CIM_VERSION                       = new MIDConfigParameter("Selects the CimIQL library to use for probing. Default: legacy", "mid.cim.version", READ_WRITE, VISIBLE, UNLISTED);

  // HTTP Classy Probe timeouts
  public static final int                DEFAULT_HTTP_CLASSY_REQUEST_TIMEOUT = 30000;
  /**
   * The compile-time int is appended directly, so the label ends in 'Default: 30000', which is 30
   * seconds.
   */
  public static final MIDConfigParameter HTTP_CLASSY_REQUEST_TIMEOUT       = new MIDConfigParameter("Timeout in milliseconds on http classy requests. Default: " + DEFAULT_HTTP_CLASSY_REQUEST_TIMEOUT, "mid.http_classy.request_timeout", READ_WRITE, VISIBLE, LISTED);

  // ECC Queue settings
  public static final MIDConfigParameter ECCQ_MONITOR_WINDOW               = new MIDConfigParameter("The amount of time to look-behind on the ECCQ when querying for more work (s). Default: 7200", "mid.eccq.monitor.window", READ_WRITE, VISIBLE, UNLISTED);

  // Max size of the monitor's sender_name cache.
  public static final int                DEFAULT_ECCQ_SENDER_NAME_CACHE_SIZE = 100000;
  /**
   * The pieces join with no added spaces, so the trailing spaces inside the literals produce 'The
   * maximum number of ECCQ file names to hold in memory. Default: 100000'.
   */
  public static final MIDConfigParameter ECCQ_SENDER_NAME_CACHE_SIZE = 
                                                       new MIDConfigParameter("The maximum number of ECCQ file names "
                                                                              + "to hold in memory. Default: " 
                                                                              + DEFAULT_ECCQ_SENDER_NAME_CACHE_SIZE,
                                                                              "mid.eccq.sender_name_cache_size", 
                                                                              READ_WRITE, VISIBLE, UNLISTED);
 
  /**
   * The formula in the label uses the defaults stated in other labels: 4 × 1 (interactive poll
   * time) × 10 (interactive threads) = 40. This class computes nothing from it.
   */
  public static final MIDConfigParameter MAX_INTERACTIVE_MESSAGES          = new MIDConfigParameter("The maximum amount of interactive messages to queue in memory for processing. Default: [4 * mid.poll.time.interactive * threads.interactive.max].", "mid.max.interactive.messages", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * With the label defaults of 5 for the standard poll time and 20 expedited threads, this reads 4
   * × 5 × 20 = 400.
   */
  public static final MIDConfigParameter MAX_EXPEDITED_MESSAGES            = new MIDConfigParameter("The maximum amount of expedited messages to queue in memory for processing. Default: [4 * mid.poll.time.standard * threads.expedited.max].",  "mid.max.expedited.messages", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * With the label defaults of 5 for the standard poll time and 25 standard threads, this reads 4
   * × 5 × 25 = 500.
   */
  public static final MIDConfigParameter MAX_MESSAGES                      = new MIDConfigParameter("The maximum amount of standard messages to queue in memory for processing. Default: [4 * mid.poll.time.standard * threads.max].",         "mid.max.messages", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * The sleep is given in seconds, 15 by default, and is UNLISTED like the three queue limits
   * above.
   */
  public static final MIDConfigParameter ECCQ_SKIPPED_MESSAGE_SLEEP_TIME   = new MIDConfigParameter("The amount of time (s) to sleep when message is skipped due to queue being full. Default: 15",                                            "mid.eccq.skipped_message_sleep_time", READ_WRITE, VISIBLE, UNLISTED);
  
	// SNMP
	public static final MIDConfigParameter USE_SNMP4J = new MIDConfigParameter("Use the Snmp4j library.  Default: true", "mid.snmp.use_snmp4j", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter USE_SNMP_V1_V2C = new MIDConfigParameter("Send SNMP v1 and v2c probes.  Default: true", "mid.snmp.use_snmp_v1_v2c", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The v1/v2c and v3 switches are separate entries, so both can be on, as both label defaults
	 * are.
	 */
	public static final MIDConfigParameter USE_SNMP_V3 = new MIDConfigParameter("Send SNMP v3 probes.  Default: true", "mid.snmp.use_snmp_v3", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter USE_SNMP_GETBULK = new MIDConfigParameter("Use SNMP get-bulk.  Default: true", "mid.snmp.use_getbulk", READ_WRITE, VISIBLE, LISTED);
  /**
   * The payload caps are in bytes: 5000000 here, 3000000 for pattern payloads and 20000000 for
   * ECCQ payloads below.
   */
  public static final MIDConfigParameter MAX_DISCOVERY_PAYLOAD_SIZE        = new MIDConfigParameter("Max length of a payload that a MID Server will return.  Default: 5000000 (bytes)", 
                                                                                                      "mid.discovery.max_payload_size", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter SNMP_OID_CUSTOM_PARSING_LOGIC_ENABLED = new MIDConfigParameter("Use custom parsing logic by MID Script include, Default: False ",
                                                                                                        "mid.em.snmp_oid.custom_parsing_logic.enabled", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter SNMP_OID_KEY_COUNTER_CUT_ENABLED      = new MIDConfigParameter("Manage OID counter cut off. Default: False ",
      "mid.em.snmp_oid_key_counter_cut.enabled", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * The three page limits, 500 CIs, 100 related items and 10000 relations, are separate UNLISTED
   * entries with no numeric constants.
   */
  public static final MIDConfigParameter MAX_CI_COUNT_PER_PAGE             = new MIDConfigParameter("Max CI count per page.  Default: 500", 
      "mid.discovery.max_ci_count_per_page", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter MAX_RELATED_COUNT_PER_PAGE        = new MIDConfigParameter("Max Related Items count per page.  Default: 100", 
      "mid.discovery.max_related_count_per_page", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter MAX_RELATIONS_PER_PAGE            = new MIDConfigParameter("Max relations per page.  Default: 10000", 
      "mid.discovery.max_relation_count_per_page", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter DISCOVERY_TYPES_NOT_ADDING_MISSING_HOSTS 
                                                                                        = new MIDConfigParameter("Discovery types in which hosts won't be added to multipages if missing in the payload.  Default: Empty", 
      "mid.discovery.multipage.discovery_types_not_adding_missing_hosts", READ_WRITE, VISIBLE, UNLISTED);

  public static final MIDConfigParameter MAX_PATTERN_PAYLOAD_SIZE          = new MIDConfigParameter("Max length of a pattern payload that a MID Server will return.  Default: 3000000 (bytes)", 
                                                                                                      "mid.discovery.max_pattern_payload_size", READ_WRITE, VISIBLE, UNLISTED);
 
  public static final MIDConfigParameter USE_JAVASCRIPT_SPLIT              = new MIDConfigParameter("Run using JavaSctip split. Default: false", 
                                                                                                      "mid.discovery.run_js_split", READ_WRITE, VISIBLE, UNLISTED);
	
  /**
   * This entry is UNLISTED and holds a retry count, 2 per the label, for reloads of the pattern
   * library.
   */
  public static final MIDConfigParameter PATTERN_LIBRARY_REMOTE_RETRIES               = 
                                           new MIDConfigParameter("Maximum number of retries for connecting to instance during reload of the Pattern Library. Default: 2", 
                                                                   "mid.ptl.remote.retry_count", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter MAX_ECCQ_PAYLOAD_SIZE              = new MIDConfigParameter("Max length of an ECCQ payload XML that a MID Server will send to the instance.  Default: 20000000 (bytes)", 
                                                                              "mid.eccq.max_payload_size", READ_WRITE, VISIBLE, UNLISTED);

  /**
   * The extension thread limit and queue size are listed, read-write entries under the ext. prefix
   * rather than mid.
   */
  public static final MIDConfigParameter EXTENSION_MAX_THREADS            = new MIDConfigParameter("MID Server Extension maximum number of threads. Default: 25", "ext.threads.max", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter EXTENSION_MAX_QUEUE_SIZE            = new MIDConfigParameter("MID Server Extension maximum queue size. Default: 500", "ext.queue.max", READ_WRITE, VISIBLE, LISTED);

  public static final MIDConfigParameter PRIORITY_INTERACTIVE_BATCH_SIZE   = new MIDConfigParameter("ECC cache's max files to process per pass for priority level INTERACTIVE. Default: 1000", "mid.priority.interactive.batch.size", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter PRIORITY_EXPEDITED_BATCH_SIZE   = new MIDConfigParameter("MID Server Extension maximum queue size. Default: 50", "mid.priority.expedited.batch.size", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter PRIORITY_DEFAULT_BATCH_SIZE   = new MIDConfigParameter("ECC cache's max files to process per pass for priority level INTERACTIVE. Default: 10", "mid.priority.default.batch.size", READ_WRITE, VISIBLE, UNLISTED);
  
  /**
   * This entry is UNLISTED; the label's true default is text only.
   */
  public static final MIDConfigParameter MULTIPROBE_SKIP_SUBSEQUENT_ON_ERROR= new MIDConfigParameter("During the execution of a MultiProbe, if an error is encountered for a member for a given topic, skip execution of the others.  Default: true", 
                          "mid.discovery.multiprobe.skip_others_on_error", READ_WRITE, VISIBLE, UNLISTED);
  
  /**
   * 500 ms in this label means half a second.
   */
  public static final MIDConfigParameter LOG_SCRIPT_EXECUTION_TIME_THRESHOLD_MS = new MIDConfigParameter("Log execution of MID script that exceeds the given time in miliseconds.  Default: 500", 
                          "mid.log_script_execution_time_threshold_ms", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * 1800000 ms in this label is 30 minutes.
   */
  public static final MIDConfigParameter ORCHESTRATOR_PAGINATION_TIMEOUT    = new MIDConfigParameter("Number of milliseconds to loop over pagination for. Default: 1800000", 
                          "mid.discovery.orchestrator.pagination.timeout", READ_WRITE, VISIBLE, UNLISTED);
  
  public static final MIDConfigParameter ENABLE_IDLE_CONNECTION_MONITOR     = new MIDConfigParameter("Enables HTTP Idle Connection Monitor. Default: true",
                          "mid.http.idle_connection_monitor.enabled", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * By the label defaults, the 30000 ms idle threshold below is six times this 5-second check
   * interval.
   */
  public static final MIDConfigParameter IDLE_CONNECTION_CHECK_INTERVAL_SECS  = new MIDConfigParameter("Idle connection monitor check interval (seconds). Default: 5",
                          "mid.http.idle_connection_monitor.check_interval", READ_WRITE, VISIBLE, LISTED);
  
  public static final MIDConfigParameter IDLE_CONNECTION_THRESHOLD_MS         = new MIDConfigParameter("Threshold where a connection is considered idle (ms). Default: 30000 (30s)",
                          "mid.http.idle_connection_monitor.idle_threshold", READ_WRITE, VISIBLE, LISTED);
  
  public static final MIDConfigParameter IDLE_CONNECTION_MONITOR_DEBUG      = new MIDConfigParameter("Enables debug logging for the Idle Connection Monitor. Default: false",
                          "mid.http.idle_connection_monitor.debug", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * This field is not final, so it is not a compile-time constant. The label below copies whatever
   * value it holds at class initialization, and a later assignment changes neither that label nor
   * the registered parameter.
   */
  public static boolean REUSE_JAVASCRIPT_CONTEXT_PER_PATTERN_STEP_DEFAULT = false;
  /**
   * The label reads the boolean above, giving '... Default: false'. The field must stay declared
   * first for that read to compile.
   */
  public static final MIDConfigParameter REUSE_JAVASCRIPT_CONTEXT_PER_PATTERN_STEP 
                                                              = new MIDConfigParameter("Reuse same Javascript context for "
                                                                  + "each pattern step; global variables carry over. Default: " 
                                                                  + REUSE_JAVASCRIPT_CONTEXT_PER_PATTERN_STEP_DEFAULT,
                                                                  "mid.sa.discovery.reuse_javascript_context_per_pattern_step",
                                                                  READ_WRITE, VISIBLE, UNLISTED);

  /**
   * Same non-final pattern as above, but true. Reassigning it later does not alter the label
   * already built from it.
   */
  public static boolean PATTERN_STRING_ATTRIBUTES_DEDUPLICATE_DEFAULT = true;
  /**
   * This entry is listed, unlike the context-reuse entry above, which is UNLISTED.
   */
  public static final MIDConfigParameter PATTERN_STRING_ATTRIBUTES_DEDUPLICATE
                                                              = new MIDConfigParameter("Reduce memory by deduplicating "
                                                                      + "pattern attributes containing strings. Default: " 
                                                                      + PATTERN_STRING_ATTRIBUTES_DEDUPLICATE_DEFAULT,
                                                                      "mid.sa.discovery.pattern_string_attributes.deduplicate",
                                                                      READ_WRITE, VISIBLE, LISTED);
  
  /**
   * The ServiceWatch WMI port, host and protocol are three separate read-write entries, with label
   * defaults of 8585, localhost and http.
   */
  public static final MIDConfigParameter WMI_PROCESS_PORT        = new MIDConfigParameter("ServiceWatch WMI port. Default: 8585", "mid.servicewatch.wmi.port", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter WMI_PROCESS_HOST           =
		  new MIDConfigParameter("ServiceWatch WMI Host. Default: localhost",
                                       "mid.servicewatch.wmi.host", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter WMI_PROCESS_PROTOCOL     =
		  new MIDConfigParameter("ServiceWatch WMI protocol. Default: http",
                      "mid.servicewatch.wmi.protocol", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter GET_FILE_ON_SHARED_DRIVE_FROM_COLLECTOR  =
		  new MIDConfigParameter("ServiceWatch WMI getFileOnSharedDriveFromCollector. Default: true",
		      "mid.servicewatch.wmi.get_file_on_shared_drive_from_collector", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter WMI_PROCESS_MUI             =
		      new MIDConfigParameter("Support for MUI (Multilangual UI) configuration. Default: false",
		                  "mid.servicewatch.wmi.mui", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter PING_SKIP              =
		      new MIDConfigParameter("Skip ping in case trace route do work. Default: false",
		                  "mid.servicewatch.ping.skip", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter WMI_PROCESS_LOAD_OWN_INSTANCE =
		      new MIDConfigParameter("MID server must load the instance of WMI from own directory, if it is down. Default: true",
                                     "mid.servicewatch.wmi.load_own_instance", READ_WRITE, VISIBLE, LISTED);
  public static  final MIDConfigParameter WMI_SERVICE_NAME                =
		      new MIDConfigParameter("WMI Collector service name. Default: ServiceNow WMI Collector",
                                     "mid.servicewatch.wmi_collector_service", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * 60000 ms is one minute. This entry is UNLISTED, unlike the ServiceWatch WMI entries above.
   */
  public static final MIDConfigParameter WMI_TIMEOUT                =new MIDConfigParameter(
		  "Number of milliseconds to wait for WMI response. Default: 60000", "mid.sa.wmi.timeout", READ_WRITE, VISIBLE, UNLISTED);
  /**
   * No default appears in this label; the value is described as Java class names, which this class
   * never loads.
   */
  public static final MIDConfigParameter COMMANDS_FOR_OS_FAMILY_PROPRIETARY = 
		  new MIDConfigParameter("Java class names of ServiceWatch commands that are executed for host with os family PROPRIETARY.", 
                                 "mid.servicewatch.commands.os_family_proprietary", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter COMMANDS_BASE_OS_CLASS_NAME = 
          new MIDConfigParameter("ServiceWatch commands base OS class name. Default: cmdb_ci_hardware",
                                 "mid.servicewatch.commands.base_os_class", READ_WRITE, VISIBLE, LISTED);
  /**
   * These two property names have no mid. prefix, and byName must be given them exactly as
   * written.
   */
  public static final MIDConfigParameter MAP_ACCURACY_ERRORS_CI_TYPES_TO_EXCLUDE =
          new MIDConfigParameter("Excluded CI types for missing inclusion connections map accuracy error.",
                  "map_accuracy_errors_ci_types_to_exclude", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter MAP_ACCURACY_ERRORS_ENDPOINT_TYPES_TO_EXCLUDE =
          new MIDConfigParameter("Excluded endpoint types for missing inclusion connections map accuracy error.",
                  "map_accuracy_errors_endpoint_types_to_exclude", READ_WRITE, VISIBLE, LISTED);

  public static final MIDConfigParameter XML_PARSING_NUM_OF_THREADS =
          new MIDConfigParameter("Number of simultaneous XML parsers for large files. Default: 2",
                  "mid.xml_parsing.num_of_parsers", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label defaults are 1000 KB as the lower bound here and 15000 KB as the maximum in the next
   * entry. Nothing in this class checks their order.
   */
  public static final MIDConfigParameter XML_MIN_FILE_SIZE_FOR_SYNC_PARSING_IN_KB =
          new MIDConfigParameter("Minimal file size for synchronized parsing (KB). Default: 1000",
                  "mid.xml_parsing.min_size_for_sync", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter XML_MAX_FILE_SIZE_IN_KB =
          new MIDConfigParameter("Maximal file size, that can be parsed (KB). Default: 15000",
                  "mid.xml_parsing.max_file_size", READ_WRITE, VISIBLE, LISTED);

  /**
   * Kept as a String, so concatenation gives 'Default: 1024' with no conversion, and callers
   * reading the constant get text, not a number.
   */
  public static final String PARSING_MAX_FIELD_SIZE_DEFAULT = "1024";
  /**
   * This matches the literal passed to PARSING_MAX_FIELD_SIZE below. The constructor call repeats
   * the string instead of reading this field.
   */
  public static final String PARSING_MAX_FIELD_SIZE_CONF_NAME = "mid.parsing.max_field_size";
  public static final MIDConfigParameter PARSING_MAX_FIELD_SIZE = 
		  new MIDConfigParameter("Maximal character length for parse result variables. Default: " + PARSING_MAX_FIELD_SIZE_DEFAULT,
                  "mid.parsing.max_field_size", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter USE_OLD_GROOVY_CACHE = 
          new MIDConfigParameter("Use old method for caching groovy scripts. Default: false",
                  "mid.use.old.groovy.cache", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * The SNMP proxy labels state no defaults and start in lower case. Nothing here depends on label
   * wording.
   */
  public static final MIDConfigParameter SNMP_PROXY_ENABLED = new MIDConfigParameter("is SNMP proxy enabled", "mid.snmp.proxy.enabled", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter SNMP_PROXY_FILE_PATH = new MIDConfigParameter("the path for file based translation", "mid.snmp.proxy.file_path", READ_WRITE, VISIBLE, LISTED); 
  public static final MIDConfigParameter SNMP_PROXY_REGEX = new MIDConfigParameter("the parsing regex for file based translation", "mid.snmp.proxy.file_parse_regex", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter SNMP_PROXY_SOURCE = new MIDConfigParameter("the source address position in file based translation", "mid.snmp.proxy.file_parse_source_group", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter SNMP_PROXY_TARGET = new MIDConfigParameter("the translated address position in file based translation", "mid.snmp.proxy.file_parse_target_group", READ_WRITE, VISIBLE, LISTED);

  /**
   * The FTP pool limits, 25 connections overall and 5 per target, and the idle time of 300000 ms
   * (five minutes), are all UNLISTED.
   */
  public static final MIDConfigParameter FTP_MAX_CONNECTION_POOL_SIZE = new MIDConfigParameter("Max size of the FTP Connection Pool. Default: 25", "mid.ftp.max_pool_size", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter FTP_MAX_CONNECTION_PER_TARGET = new MIDConfigParameter("Max number of the FTP Connections per target. Default: 5", "mid.ftp.max_per_target", READ_WRITE, VISIBLE, UNLISTED);
  public static final MIDConfigParameter FTP_MAX_CONNECTION_IDLE_TIME = new MIDConfigParameter("Max amount of time that a FTP connection can sit idle in the pool. Default: 300000 milliseconds", "mid.ftp.max_conn_idle_time", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * This entry is UNLISTED, with a label default of 10000 files for a directory listing.
	 */
	public static final MIDConfigParameter SFTP_LS_MAX_RESULT		= new MIDConfigParameter("Max number of files that can be returned in the filesystem list directory command, default: 10000", "mid.filesystem.max.ls", READ_WRITE, VISIBLE, UNLISTED);

	// Debug session cache settings
	public static final MIDConfigParameter DEBUG_SESSION_CACHE			= new MIDConfigParameter("Cache ssh providers in debug session. Default: true", "mid.servicewatch.debug_session_cache", READ_WRITE, VISIBLE, UNLISTED);
	/**
	 * This label states its default in minutes, while most timeouts here use milliseconds or
	 * seconds; the unit is text only.
	 */
	public static final MIDConfigParameter DEBUG_SESSION_CACHE_MAX_IDLE_TIME = new MIDConfigParameter("Maximum time ssh provider isn't used before removing from cache. Default: 5 minutes", "mid.servicewatch.debug_session_cache.max_idle_time", READ_WRITE, VISIBLE, UNLISTED);
	public static final MIDConfigParameter DEBUG_SESSION_MAX_CACHE_SIZE = new MIDConfigParameter("Maximun number of ssh providers held in cache. Default: 20", "mid.servicewatch.debug_session_cache.max_cache_size", READ_WRITE, VISIBLE, UNLISTED);

	// file tracking
	public static final MIDConfigParameter FILE_TRACKING_MAX_FILE_SIZE	= new MIDConfigParameter("Maximal file size for bringing tracked file content (B). Default: 500000", "mid.servicewatch.file_tracking.max_file_size", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The declaration spans two lines. By the label defaults, 50000 bytes here is one tenth of
	 * FILE_TRACKING_MAX_FILE_SIZE's 500000 above.
	 */
	public static final MIDConfigParameter FILE_TRACKING_MAX_FILE_SIZE_FOR_CONTENT_HASH_RECALC	
	                                                                    = new MIDConfigParameter("Minimal file size for comparison by length and last modification time (B). Default: 50000", "mid.servicewatch.file_tracking.max_file_size_for_content_hash_recalc", READ_WRITE, VISIBLE, LISTED);
	/**
	 * 50 files per CI is text in the label; there is no typed constant for it.
	 */
	public static final MIDConfigParameter FILE_TRACKING_MAX_FILES_PER_CI	= new MIDConfigParameter("Maximal number of tracked files per CI. Default: 50", "mid.servicewatch.file_tracking.max_files_per_ci", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter FILE_TRACKING_ALLOW_MISSING_PATTERN_VARIABLES = new MIDConfigParameter("Allow using attributes or temporary variables which were not populated by the pattern when resolving tracked file definitions. Default: false", "mid.file_tracking.allow_missing_pattern_variables", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label describes a comma-separated list, and this class never splits it.
   */
  public static final MIDConfigParameter FILE_TRACKING_PATH_FORBIDDEN_STRINGS = new MIDConfigParameter("Comma-separated list of strings to search for in tracked file paths. Once any string in this list is found in a tracked file path, the file is removed from further processing. Default: .", "mid.file_tracking.file_path_forbidden_strings", READ_WRITE, VISIBLE, LISTED);

	// Maximum number of concurrent connections per destination ip.
	public static final MIDConfigParameter MAX_CONCURRENT_CONNECTIONS = new MIDConfigParameter("The maximum number of concurrent tasks sent to an individual host by single MID. Default: 7", "mid.servicewatch.max_concurrent_connections", READ_WRITE, VISIBLE, LISTED);

	/**
	 * This entry is read-write and listed, with a false default given only in the label.
	 */
	public static final MIDConfigParameter GET_PORTS_USING_NETSTAT_SOLARIS	= new MIDConfigParameter("Run process detection for solaris using netstat. Default: false", "mid.servicewatch.process_detection_solaris.use_netstat", READ_WRITE, VISIBLE, LISTED);

  // Local run command process detection, whether to validate the response with regex
  public static final MIDConfigParameter LOCAL_RUN_COMMAND_VALIDATE_RESPONSE = new MIDConfigParameter("Use regex validation for local run command response. Default: true",
          "mid.servicewatch.local_run_command.use_regex_validation", READ_WRITE, VISIBLE, LISTED);

	/**
	 * These typed defaults feed the REST insert labels below through String.valueOf and are public
	 * for callers too.
	 */
	public static final int DEFAULT_REST_INSERT_BULK_SIZE = 500;
	public static final int DEFAULT_REST_INSERT_BASE_RETRY_DELAY = 60;
	/**
	 * A double: String.valueOf(1.5) gives '1.5', so REST_INSERT_RETRY_BACKOFF's label ends in
	 * 'Default: 1.5'.
	 */
	public static final double DEFAULT_REST_INSERT_RETRY_BACKOFF = 1.5;
	public static final int DEFAULT_REST_INSERT_MAX_RETRY_DELAY = 300;
	/**
	 * 1800 seconds is 30 minutes, the same figure EVENT_MAX_SEC_RETRY states in its label below.
	 */
	public static final int DEFAULT_REST_INSERT_MAX_SEC_RETRY = 1800;
	public static final MIDConfigParameter REST_INSERT_BULK_SIZE = new MIDConfigParameter("Bulk size for sending records . Default: " + String.valueOf( DEFAULT_REST_INSERT_BULK_SIZE ), "mid.rest.record_insert.bulk_size", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter REST_INSERT_BASE_RETRY_DELAY = new MIDConfigParameter("Number of seconds the MID Server should wait before re-trying to send records to the instance after a failure. Default: " + String.valueOf( DEFAULT_REST_INSERT_BASE_RETRY_DELAY ), "mid.rest.record_insert.base_retry_delay", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter REST_INSERT_RETRY_BACKOFF = new MIDConfigParameter("Rate at which retry delay back's off towards max delay after each failure. Default: " + String.valueOf( DEFAULT_REST_INSERT_RETRY_BACKOFF ), "mid.rest.record_insert.retry_backoff", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter REST_INSERT_MAX_RETRY_DELAY = new MIDConfigParameter("Maximum number of seconds delay between retries when trying to send records to the instance. Default: " + String.valueOf( DEFAULT_REST_INSERT_MAX_RETRY_DELAY ), "mid.rest.record_insert.max_retry_delay", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter REST_INSERT_MAX_SEC_RETRY = new MIDConfigParameter("The maximum number of seconds MID retries sending records passed to the REST API. Default: " + String.valueOf( DEFAULT_REST_INSERT_MAX_SEC_RETRY ), "mid.rest.record_insert.max_retry_time", READ_WRITE, VISIBLE, LISTED);

	/**
	 * By these defaults, the throttle allows 60 requests per 60-second window, one per second on
	 * average.
	 */
	public static final int REST_DEFAULT_THROTTLE_WINDOW_LENGTH = 60;
	public static final int REST_DEFAULT_THROTTLE_MAX_TRAFFIC = 60;
	/**
	 * String.valueOf renders the window length as 'Default: 60'.
	 */
	public static final MIDConfigParameter REST_THROTTLE_WINDOW_LENGTH = new MIDConfigParameter("The length of the throttle window in seconds. Default: " + String.valueOf(REST_DEFAULT_THROTTLE_WINDOW_LENGTH), "mid.rest.record_insert.throttle.window_length", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter REST_THROTTLE_MAX_TRAFFIC = new MIDConfigParameter("Max number of requests sent to instance over the window length. Default: " + String.valueOf( REST_DEFAULT_THROTTLE_MAX_TRAFFIC ), "mid.rest.record_insert.throttle.max_traffic", READ_WRITE, VISIBLE, LISTED);

	public static final MIDConfigParameter EVENT_BULK_SIZE = new MIDConfigParameter("Bulk size for sending events . Default: 500", "mid.probe.event.bulk_size", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter EVENT_WAIT_TIME = new MIDConfigParameter("Waiting period on empty queue for sending events. Default: 1000", "mid.probe.event.wait_time", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter EVENT_SEND_ENABLED = new MIDConfigParameter("Whether or not sending events is enabled. Default: true", "mid.probe.event.send.enabled", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The label's 100,000 includes a comma as text; no number is parsed from it.
	 */
	public static final MIDConfigParameter EVENT_QUEUE_MAX_DEPTH = new MIDConfigParameter("The maximum size of events queue allowed before events will be rejected. Default: 100,000", "mid.probe.event.queue.max_size", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter EVENT_USE_BULK = new MIDConfigParameter("If true then bulk of events will be sent to the server instead of single event sending. Default: true", "mid.probe.event.queue.use_bulk", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The endpoint path is stored only as label text; the property itself names where a caller can
	 * set another path.
	 */
	public static final MIDConfigParameter EVENT_ENDPOINT_URL = new MIDConfigParameter("API path (encoded) within instance URL to send events from MID Server to instance. Default: 'api/global/em/jsonv2'", "mid.probe.event.endpoint.url", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter EVENT_MAX_SEC_RETRY = new MIDConfigParameter("The maximum number of seconds MID retries sending events. Default: 1800", "mid.probe.event.max.retry_time", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter EVENT_SENDER_COMPRESS_DATA = new MIDConfigParameter("If true then bulk of events will be compressed before sending to the server. Default: true", "mid.probe.event.queue.compress", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter SUPPRESS_WHITESPACES_AT_DESCRIPTION = new MIDConfigParameter("Policy to prevent whitespace in event description field (all, leave_as_is, keep_newline). Default: all", "mid.probe.event.suppress.whitespaces", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter EVENT_SEND_RETRY_BY_DEFAULT = new MIDConfigParameter("If true, retry to send event on any exception. Default: false", "mid.probe.event.retry.default", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label gives node,snmpTrapOID,ifIndex,enterprise as an example list; this class neither
   * splits nor checks it.
   */
  public static final MIDConfigParameter EVENT_SNMP_KEY_OIDS = new MIDConfigParameter("List of OIDs and event fields to set event's message key. Default: . Examlpe: node,snmpTrapOID,ifIndex,enterprise", "mid.snmp.event.oid.keys", READ_WRITE, VISIBLE, LISTED);

  // EM settings
  public static final MIDConfigParameter  METRIC_TO_CI_MAPPINGS_LIMIT    = new MIDConfigParameter("Limit of number of active metric to ci mappings . Default: 200,000", "mid.em.metric.metric_to_ci_map_limit", READ_WRITE, VISIBLE, LISTED);
  /**
   * 7200 seconds is two hours here, and the maximum in the next entry, 21600 seconds, is six
   * hours.
   */
  public static final MIDConfigParameter  METRIC_BINDING_TIMEOUT_SECONDS      = new MIDConfigParameter("Number of seconds to wait before resending unhandled event. Default: 7200", "mid.em.metric_binding_timeout_seconds", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  METRIC_BINDING_TIMEOUT_MAX_SECONDS  = new MIDConfigParameter("Max number of seconds to wait before resending unhandled event. Default: 21600", "mid.em.metric_binding_timeout_max_seconds", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  METRIC_MAX_ELAPSED_TIME_BEFORE_REFRESH  = new MIDConfigParameter("Max number of seconds before refreshing the metric source type cache in memory. Default: 60", "mid.em.metric_max_elapsed_time_before_refresh", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  METRIC_MAX_SQL_STRING_LENGTH_FOR_TYPES  = new MIDConfigParameter("Max length of string (composed of types) used for SQL command. Default: 30000", "mid.em.matric_max_sql_string_length_for_types", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label says 0 disables reporting and that a restart is needed. This class only records that
   * text.
   */
  public static final MIDConfigParameter  STATSTICS_REPORT_PERIOD_SEC  = new MIDConfigParameter("Period (sec) between statistics reports to Instance. Use 0 to disable reporting. Restart is need. Default: 60", "mid.em.statistics_report_perioon_sec", READ_WRITE, VISIBLE, LISTED);  
  public static final MIDConfigParameter  METRIC_CONNECTOR_MAX_RUN_TIME_SECONDS  = new MIDConfigParameter("Max number of seconds to collect metrics in every cycle. Default: 300", "mid.em.metric_connector_max_run_time_seconds", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  METRIC_CONNECTOR_HISTORY_MIN  = new MIDConfigParameter("Number of minutes to go back in history to retrieve metrics. Default: 180", "mid.em.metric_connector_history_min", READ_WRITE, VISIBLE, LISTED);
  /**
   * The label lists the accepted forms, including metrics:<filter> and events:<filter>; this class
   * does not parse them.
   */
  public static final MIDConfigParameter  METRIC_EVENT_LOGGING  = new MIDConfigParameter("Metric/Event Log Level: none(Default),all,events,metrics,metrics:<filter>,events:<filter>", "mid.em.metric_event_logging", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  METRIC_CONNECTOR_LATE_ARRIVALS_DELAY  = new MIDConfigParameter("Number of seconds of delay when collecting metrics. Default: 30", "mid.em.metric_connector_late_arrivals_delay", READ_WRITE, VISIBLE, LISTED);

  public static final MIDConfigParameter  MID_OI_CACHE_REMOVE_EXPIRED_DATA_DELAY   = new MIDConfigParameter("Number of seconds of delay do check cache expired records . Default: 180", "mid.oi.cache_remove_expired_data_delay", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_ACC_METRIC_CACHE_EXPIRATION = new MIDConfigParameter("Number of seconds to hold cache records of disconnected agent . Default: 180", "mid.acc.metric_cache_expiration", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_OI_USE_LEGACY_BATCHER = new MIDConfigParameter("This parameter is define to switch between new and legacy Batcher in OI. Default: false",
  		"mid.oi.use_legacy_batcher", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_IO_NUM_OF_BATCHER_TASKS = new MIDConfigParameter("This parameter is define the number of Batcher tasks in OI. Default: 2",
  		"mid.oi.num_of_batcher_tasks", READ_WRITE, VISIBLE, LISTED);
  /**
   * Appended through String.valueOf, so the label ends in 'Default: 800000'.
   */
  public static final int MID_OI_METRIC_SERIES_QUEUE_SIZE_DEFAULT = 800000;
  public static final MIDConfigParameter  MID_OI_METRIC_SERIES_QUEUE_SIZE = new MIDConfigParameter("This parameter is define the max size of Metrics Series Queue in OI. Default: "+String.valueOf(MID_OI_METRIC_SERIES_QUEUE_SIZE_DEFAULT),
  		"mid.oi.metric_series_queue_size", READ_WRITE, VISIBLE, LISTED);
  /**
   * The batch size of 84000 metrics is appended the same way as the queue size above.
   */
  public static final int MID_IO_METRIC_BATCH_SIZE_DEFAULT = 84000;
  public static final MIDConfigParameter  MID_IO_METRIC_BATCH_SIZE = new MIDConfigParameter("This parameter is define the number metrics per single batch in OI. Default: "+String.valueOf(MID_IO_METRIC_BATCH_SIZE_DEFAULT),
  		"mid.oi.metric_batch_size", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_IO_METRIC_SEND_INTERVAL_SEC = new MIDConfigParameter("This parameter is define the Batcher task send interval. Default: 10",
  		"mid.oi.metric_send_interval_sec", READ_WRITE, VISIBLE, LISTED);
  /**
   * A 100 ms check interval per this default, versus a 10-second send interval in the entry above.
   */
  public static final int MID_IO_METRIC_QUEUE_CHECK_INTERVAL_MILLI_DEFAULT = 100;
  public static final MIDConfigParameter  MID_IO_METRIC_QUEUE_CHECK_INTERVAL_MILLI = new MIDConfigParameter("This parameter defines the Batcher task to check if the queue has metrics. Default: "+String.valueOf(MID_IO_METRIC_QUEUE_CHECK_INTERVAL_MILLI_DEFAULT),
  		"mid.oi.metric_queue_check_interval_milli", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_IO_BATCHER_REST_API_RETRY_COUNT = new MIDConfigParameter("This parameter defines the Batcher Rest API retry count. Default: 2",
  		"mid.oi.batcher_rest_api_retry_count", READ_WRITE, VISIBLE, LISTED);
  public static final MIDConfigParameter  MID_IO_BATCHER_REST_API_TIMEOUT_MILLI = new MIDConfigParameter("This parameter defines the Batcher Rest API timeout. Default: 30000",
  		"mid.oi.batcher_rest_api_timeout_milli", READ_WRITE, VISIBLE, LISTED);
  /**
   * 1800 seconds is 30 minutes.
   */
  public static final int MID_IO_METRIC_REGISTRATION_TIMEOUT_DEFAULT = 1800;
  public static final MIDConfigParameter  MID_IO_METRIC_REGISTRATION_TIMEOUT = new MIDConfigParameter("This parameter defines the Metric registration timeout in seconds. Default: "+String.valueOf(MID_IO_METRIC_REGISTRATION_TIMEOUT_DEFAULT),
  		"mid.oi.metric_registration_timeout", READ_WRITE, VISIBLE, LISTED);
  
  public static final MIDConfigParameter CLOUD_REQUEST_TIMEOUT             = new MIDConfigParameter("Timeout in milliseconds on cloud requests. Default: 30000", "mid.sa.cloud.request_timeout", READ_WRITE, VISIBLE, LISTED);
  /**
   * The declaration spans two lines; the label states 60 minutes.
   */
  public static final MIDConfigParameter  CLOUD_REQUEST_AWS_TEMP_CREDENTIALS_VALIDITY_TIME  
                                                                           = new MIDConfigParameter("AWS credentials validity time in minutes. Default: 60", "mid.sa.cloud.aws.credentials_validity_time", READ_WRITE, VISIBLE, LISTED);

  public static final int DEFAULT_PATTERN_ATTRIBUTE_FILE_AGE_LIMIT = 3600;
  /**
   * The int default is appended directly, so the label ends in 'Default: 3600', one hour. This
   * entry is UNLISTED.
   */
  public static final MIDConfigParameter  SA_ATTRIBUTE_FILE_AGE_LIMIT  = new MIDConfigParameter("Minimum time (in seconds) since last modified time for pattern debugger's DB files to be removed by a monitor. Default: " + DEFAULT_PATTERN_ATTRIBUTE_FILE_AGE_LIMIT,
                                                                                                     "mid.sa.discovery.attribute_file_age_limit", READ_WRITE, VISIBLE, UNLISTED);
	
  //MID Server thresholds
	public static final MIDConfigParameter MID_THRESHOLD_MEAN_CPU_PERCENT  =
			
    new MIDConfigParameter("MID threshold mean cpu used %. Default: 95", "mid.threshold.mean_cpu.percent", READ_WRITE, VISIBLE, LISTED);
	/**
	 * The CPU and memory thresholds each come as a percent entry and a span entry; the label
	 * equates a span of 3 with 30 minutes.
	 */
	public static final MIDConfigParameter MID_THRESHOLD_MEAN_CPU_PERCENT_AGGREGATE_INTERVAL_SPAN = 
	
	  new MIDConfigParameter("MID threshold mean cpu used % aggregate interval span. Default: 3 (30 minutes)", "mid.threshold.mean_cpu.aggregate_interval_span", READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter MID_THRESHOLD_MEAN_MAX_MEMORY_PERCENT =
	
	  new MIDConfigParameter("MID threshold mean max memory used %. Default: 95", "mid.threshold.mean_max_memory.percent", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter MID_THRESHOLD_MEAN_MAX_MEMORY_PERCENT_AGGREGATE_INTERVAL_SPAN =
	
	  new MIDConfigParameter("MID threshold mean max memory used % aggregate interval span. Default: 3 (30 minutes)", "mid.threshold.mean_max_memory.aggregate_interval_span", READ_WRITE, VISIBLE, LISTED);

  // Credential-less Discovery
  public static final MIDConfigParameter MID_CREDENTIALLESS_DISCOVERY_OS_DETECTION_ENABLE =
      
    new MIDConfigParameter("MID credential-less discovery os detection enable", "mid.discovery.credentialless.os_detection.enable", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * Like the OS detection entry above, this label states no default.
   */
  public static final MIDConfigParameter MID_CREDENTIALLESS_DISCOVERY_RAW_PACKET_PRIVILEGES_ENABLE =
      
      new MIDConfigParameter("MID credential-less discovery raw packet privileges enable", "mid.discovery.credentialless.raw_packet_privileges.enable", READ_WRITE, VISIBLE, LISTED);
  
  public static final MIDConfigParameter MID_AWS_IAM_INSTANCE_PROFILE_NAME =
      new MIDConfigParameter("IAM Instance Profile Name to use for AWS calls",
        "mid.aws.instance_profile_name", READ_WRITE, VISIBLE, LISTED);
  
  public static final  MIDConfigParameter FILTER_IP_ROUTES = new MIDConfigParameter("Filter IP Route Output. Default: true", "mid.probe.filter_ip_route_output", READ_WRITE, VISIBLE, LISTED);
  
	/**
	 * 200 objects per page per the label; CAPI_USE_TOKEN_OVERRIDE below shares the mid.capi.
	 * prefix.
	 */
	public static final MIDConfigParameter CAPI_CHUNK_SIZE = new MIDConfigParameter("Number of objects to be returned per page for a Cloud API Response. Default: 200", "mid.capi.chunk_size", READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter KEEP_HOST_SYS_ID = 
	    new MIDConfigParameter("Keep only the sys ID in application pattern. Default: true", "mid.hd.keep_host_sys_id", READ_WRITE, VISIBLE, LISTED);

	public static final MIDConfigParameter MID_ADME_MAX_RESULT_SIZE = new MIDConfigParameter("Max size of adme result to pull from target to MID server. Default: 4 MB",
			"mid.adme.max_result_size", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * The label gives seconds as the unit, with a default of 180.
	 */
	public static final MIDConfigParameter DISTRIBUTED_CLUSTER_DEFAULT_TIMEOUT = new MIDConfigParameter("MID distributed cluster global timeout in seconds. Default: 180 seconds",
	    "mid.distributed.cluster.global.timeout", READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter DISTRIBUTED_CLUSTER_MAX_STRIPED_THREADPOLL_THREADS = new MIDConfigParameter("MID distributed cluster striped threadpool size.",
	    "mid.distributed.cluster.striped.threadpool.size", READ_WRITE, VISIBLE, LISTED);
	
  /**
   * The label lists none, info, debug and trace as the values.
   */
  public static final MIDConfigParameter DISTRIBUTED_CLUSTER_LOG_LEVEL = new MIDConfigParameter("MID distributed cluster log level. Default: none(Default),info,debug,trace",
      "mid.distributed.cluster.log.level", READ_WRITE, VISIBLE, LISTED);
  
  /**
   * The unit, MB, is in the label; 5120MB is 5 GB.
   */
  public static final MIDConfigParameter DISTRIBUTED_CLUSTER_NODE_MAX_OFF_HEAP_MEMORY = new MIDConfigParameter("MID distributed cluster node max off heap memory in MBs. Default: 5120MB",
      "mid.distributed.cluster.node.max.off.heap.memory", READ_WRITE, VISIBLE, LISTED);

	/**
	 * Both zip extraction limits are HIDDEN and UNLISTED. 500 MB here, and 5000 entries on the
	 * next line, are text only.
	 */
	public static final MIDConfigParameter MAX_ZIP_EXTRACT_FILE_SIZE   =  new MIDConfigParameter("Maximum size (in bytes) of extracted files from zip files during MID upgrade. Default: 500 MB", "mid.max.extract.file.size", READ_WRITE, HIDDEN, UNLISTED);
	public static final MIDConfigParameter MAX_ZIP_EXTRACT_ENTRY_NUMBER =  new MIDConfigParameter("Maximum number of extracted entries from zip files during MID upgrade. Default: 5000", "mid.max.extract.entry.number", READ_WRITE, HIDDEN, UNLISTED); // No MID GUI exposure

	public static final MIDConfigParameter CAPI_USE_TOKEN_OVERRIDE = new MIDConfigParameter("Use a override script to generate STS tokens for AWS. Default: false. ", "mid.capi.use_token_override", READ_WRITE, VISIBLE, LISTED);

	/**
	 * This field is not final, so it can be reassigned. The object first created still stays in
	 * fByName, so byName would keep returning that original instance.
	 */
	public static  MIDConfigParameter CONNECTION_ENVIRONMENT_CACHE_MAX_SIZE = new MIDConfigParameter("Max size of Connection Environment cache on MID. Default: 10000", "mid.com.snc.process_flow.integration.connection_environment_cache_max_size", READ_WRITE, VISIBLE, LISTED);

	public static  MIDConfigParameter CONNECTION_INFO_CACHE_MAX_SIZE = new MIDConfigParameter("Max size of Connection Info cache on MID. Default: 10000", "mid.com.snc.process_flow.integration.connection_info_cache_max_size", READ_WRITE, VISIBLE, LISTED);

	public static  MIDConfigParameter INTEGRATION_HUB_MID_CACHING_ENABLED = new MIDConfigParameter("Enable IntegrationHub to use Connection Info and Environment caching on MID. Default: false", "mid.com.snc.process_flow.integration.integration_hub_mid_caching_enabled", READ_WRITE, VISIBLE, LISTED);

	/**
	 * The same non-final field pattern applies to the truststore path.
	 */
	public static  MIDConfigParameter TRUSTSTORE_PATH = new MIDConfigParameter("Path to the truststore to be used by the MID server for TLS transactions. Default: the JRE truststore bundled with the MID server", "mid.https.truststore.path", READ_WRITE, VISIBLE, LISTED);

	/**
	 * This non-final String is not used by the TRUSTSTORE_PASSWORD label on the next line, which
	 * states no default.
	 */
	public static String TRUSTSTORE_PASSWORD_DEFAULT = "changeit";
	/**
	 * This entry is HIDDEN and listed, and read-write unlike the instance and proxy passwords.
	 */
	public static final MIDConfigParameter TRUSTSTORE_PASSWORD = new MIDConfigParameter("Truststore password. Required for https connections", "mid.https.truststore.password", READ_WRITE, HIDDEN, LISTED);

	/**
	 * This entry is READ_ONLY and UNLISTED, with a true default given only in the label.
	 */
	public static final MIDConfigParameter MID_AMB_TRUSTALL =
                        new MIDConfigParameter("Whether AMB will trust all certificates when there is no trust store. Default: true", 
                                                          "mid.amb.trust_all", READ_ONLY, VISIBLE, UNLISTED);

	/**
	 * This is not final, so the next label copies its value at class initialization: 'Default:
	 * migrate_delta'. Later assignments leave that label unchanged.
	 */
	public static String TRUSTSTORE_MIGRATION_STRATEGY_DEFAULT = "migrate_delta";
	public static final MIDConfigParameter TRUSTSTORE_MIGRATION_STRATEGY = new MIDConfigParameter("Strategy for selecting TrustStore certificates to migrate during JRE upgrade. Currently supports values of 'migrate_delta', 'migrate_non_ca', and 'do_not_migrate'. Default: " + TRUSTSTORE_MIGRATION_STRATEGY_DEFAULT,
                                            "mid.truststore.migration.strategy", READ_WRITE, VISIBLE, LISTED);
	
	/**
	 * These two labels read the Shazzam int defaults declared at the top, giving 'Default: 5' here
	 * and 'Default: 500' on the next line.
	 */
	public static final MIDConfigParameter SHAZZAM_THREADS = new MIDConfigParameter("Number of concurrent threads used by Shazzam. Default: " + SHAZZAM_THREADS_DEFAULT, "mid.shazzam.threads", READ_WRITE, VISIBLE, LISTED);
	public static final MIDConfigParameter SHAZZAM_MAX_SCANNERS_PER_THREAD = new MIDConfigParameter("Number of concurrent scanners processed by each Shazzam thread. Default: " + SHAZZAM_MAX_SCANNERS_PER_THREAD_DEFAULT, "mid.shazzam.max_scanners_per_thread", READ_WRITE, VISIBLE, LISTED);
	
        /**
         * All four bootstrap entries in this group are READ_ONLY, HIDDEN and UNLISTED, so every
         * flag getter returns the opposite of the usual visible, listed entry.
         */
        public static final MIDConfigParameter  BOOTSTRAP_DEFAULT_CHECK_CERT_CHAIN     = new MIDConfigParameter("Should the bootstrap certificate policy check the certificate chain", 
            "mid.ssl.bootstrap.default.check_cert_chain", READ_ONLY, HIDDEN, UNLISTED);
        
        public static final MIDConfigParameter  BOOTSTRAP_DEFAULT_CHECK_CERT_HOSTNAME  = new MIDConfigParameter("Should the bootstrap certificate policy check the certificate hostname", 
             "mid.ssl.bootstrap.default.check_cert_hostname", READ_ONLY, HIDDEN, UNLISTED);
        
        public static final MIDConfigParameter  BOOTSTRAP_DEFAULT_CHECK_CERT_OCSP_REVOKE =  new MIDConfigParameter("Should the bootstrap certificate policy check the certificate revokation", 
            "mid.ssl.bootstrap.default.check_cert_revocation", READ_ONLY, HIDDEN, UNLISTED);
        
        public static final MIDConfigParameter  BOOTSTRAP_DEFAULT_TARGET_ENDPOINT      = new MIDConfigParameter("What target should the boostrap policy apply to", 
            "mid.ssl.bootstrap.default.target_endpoint", READ_ONLY, HIDDEN, UNLISTED);
        
        /**
         * This entry is read-write and UNLISTED. The label describes comma-separated wildcard
         * patterns, which this class never matches.
         */
        public static final MIDConfigParameter  MID_VALIDATION_ENDPOINTS               = new MIDConfigParameter("wildcard url patterns {comma separated} that will be checked against cert revocation / hostname validation and such ", 
            "mid.security.validation.endpoints", READ_WRITE, VISIBLE, UNLISTED);

        public static final MIDConfigParameter  TLS_CERTIFICATE_DEBUG                  = 
                   new MIDConfigParameter("TLS Certificate logging. Default: FALSE", 
                                                "mid.tlspolicy.debug", READ_WRITE, VISIBLE, LISTED);

	
  /**
   * This entry is UNLISTED, with a false default given only in the label.
   */
  public static final MIDConfigParameter FORCE_SIGAR_CPU_MONITORING = new MIDConfigParameter("Force MID to use SIGAR for CPU monitoring regardless of JRE version and OS.  Default: false", 
	                                          "mid.monitoring.force_sigar_cpu_monitoring", READ_WRITE, VISIBLE, UNLISTED);

	  /**
	   * The label notes that a restart is required; this class records that only as text.
	   */
	  public static final MIDConfigParameter  LIMIT_RESOURCE_USAGE                = new MIDConfigParameter(
                "Whether probe execution will be delayed until resources are available. Requires restart. Default: true",
	           "mid.probe.wait.resources", READ_WRITE, VISIBLE, LISTED);

      public static final MIDConfigParameter  BLOCKED_IP_LOGGING_ENABLED                 = new MIDConfigParameter(
              "Log outgoing Blocked IPS. Default true",
              "mid.ip.blocking.logging.enabled", READ_WRITE, VISIBLE, LISTED);

      /**
       * The label gives the period in seconds, 60 by default.
       */
      public static final MIDConfigParameter  BLOCKED_IP_LOGGING_PERIOD                 = new MIDConfigParameter(
              "Blocked IP log time period for unique events in seconds. Default 60",
              "mid.ip.blocking.logging.period", READ_WRITE, VISIBLE, LISTED);

    /**
     * The default and maximum are public longs and are also spliced into the label as 'Default
     * 500, Max 5000'. This class enforces no bound.
     */
    public static final long                PLAN_RETRY_INTERVAL_DEFAULT              = 500;
    public static final long                PLAN_RETRY_INTERVAL_MAX                  = 5000;
    /**
     * The pieces build 'Time in miliseconds to wait between trying to fetch or update the current
     * flow plan. Default 500, Max 5000'.
     */
    public static final MIDConfigParameter  PLAN_RETRY_INTERVAL                      = new MIDConfigParameter(
                "Time in miliseconds to wait between trying to fetch or update the current flow plan. Default "
                        + PLAN_RETRY_INTERVAL_DEFAULT
                        + ", Max " + PLAN_RETRY_INTERVAL_MAX,
               "mid.plan.lock.retry.interval", READ_WRITE, VISIBLE, LISTED);

    /**
     * As with the interval, the bounds are typed constants, and the label below reads 'Default 5,
     * Max 20'.
     */
    public static final int                 PLAN_RETRY_ATTEMPTS_DEFAULT              = 5;
    public static final int                 PLAN_RETRY_ATTEMPTS_MAX                  = 20;
    public static final MIDConfigParameter  PLAN_RETRY_ATTEMPTS                      = new MIDConfigParameter(
	            "Number of attempts to fetch or update the current flow plan. Default " + PLAN_RETRY_ATTEMPTS_DEFAULT
	                    + ", Max " + PLAN_RETRY_ATTEMPTS_MAX,
	           "mid.plan.lock.retry.attempts", READ_WRITE, VISIBLE, LISTED);

    /**
     * Boolean.toString(false) gives 'false', so the next label ends in 'Default: false'.
     */
    public static final boolean             COMMAND_AUDIT_ENABLED_DEFAULT = false;
    public static final MIDConfigParameter  COMMAND_AUDIT_ENABLED                         = new MIDConfigParameter(
            "Enables command audit logging. Default: " + Boolean.toString(COMMAND_AUDIT_ENABLED_DEFAULT),
                "mid.log.command_audit.enable", READ_WRITE, VISIBLE, UNLISTED);
    /**
     * Integer.toString renders 600, and the label adds ' seconds.', which is ten minutes.
     */
    public static final int                 COMMAND_AUDIT_MONITOR_PERIOD_DEFAULT = 600;
    public static final MIDConfigParameter  COMMAND_AUDIT_MONITOR_PERIOD                  = new MIDConfigParameter(
            "Specifies time period between transfers to the instance. Default: " + Integer.toString(COMMAND_AUDIT_MONITOR_PERIOD_DEFAULT) + " seconds.",
                "mid.log.command_audit.transfer_period", READ_WRITE, VISIBLE, UNLISTED);
    /**
     * The buffer size and page size defaults, 100000 and 2000, are separate typed constants, each
     * appended to its own label.
     */
    public static final int                 COMMAND_AUDIT_BUFFER_SIZE_DEFAULT = 100000;
    public static final MIDConfigParameter  COMMAND_AUDIT_BUFFER_SIZE                     = new MIDConfigParameter(
            "Specifies the maximum size of the audit buffer. Default: " + Integer.toString(COMMAND_AUDIT_BUFFER_SIZE_DEFAULT),
                "mid.log.command_audit.buffer_size", READ_WRITE, VISIBLE, UNLISTED);
    public static final int                 COMMAND_AUDIT_BUFFER_PAGE_SIZE_DEFAULT = 2000;
    public static final MIDConfigParameter  COMMAND_AUDIT_BUFFER_PAGE_SIZE                = new MIDConfigParameter(
            "Number of audit records contained on each command audit buffer page. Default: " + Integer.toString(COMMAND_AUDIT_BUFFER_PAGE_SIZE_DEFAULT),
                "mid.log.command_audit.page_size", READ_WRITE, VISIBLE, UNLISTED);
    /**
     * The label names drop_newest and drop_oldest as the choices, but this class stores no value
     * and rejects nothing.
     */
    public static final String              COMMAND_AUDIT_SIZE_CONTROL_DEFAULT = "drop_newest";
    public static final MIDConfigParameter  COMMAND_AUDIT_SIZE_CONTROL                    = new MIDConfigParameter(
            "Strategy for inserting elements into a full audit buffer. Currently supports values of 'drop_newest' and 'drop_oldest'. Default: " + COMMAND_AUDIT_SIZE_CONTROL_DEFAULT,
                "mid.log.command_audit.size_control_strategy", READ_WRITE, VISIBLE, UNLISTED);
    
	/**
	 * The property name comes from METRIC_TRACER_NODE_NAME at the top, so this entry and the
	 * string constant always agree. The five entries below follow the same pattern with their own
	 * *_NAME strings.
	 */
	public static final MIDConfigParameter METRIC_TRACER_NODE=new MIDConfigParameter(
            "Log metrics on this node. Default: none",
            METRIC_TRACER_NODE_NAME,
            READ_WRITE, VISIBLE, LISTED);
    
	public static final MIDConfigParameter METRIC_TRACER_METRIC_TYPE=new MIDConfigParameter(
            "Log metrics of this metric type. Default: none",
            METRIC_TRACER_METRIC_TYPE_NAME,
            READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter METRIC_TRACER_CI_SYS_ID=new MIDConfigParameter(
            "Log metrics of CI with this sys_id. Default: none",
            METRIC_TRACER_CI_SYS_ID_NAME,
            READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter METRIC_TRACER_METRIC_TYPE_SYS_ID=new MIDConfigParameter(
            "Log metrics of metric type with this sys_id. Default: none",
            METRIC_TRACER_METRIC_TYPE_SYS_ID_NAME,
            READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter METRIC_TRACER_RESOURCE_ID=new MIDConfigParameter(
            "Log metrics with this resource id. Default: none",
            METRIC_TRACER_RESOURCE_ID_NAME,
            READ_WRITE, VISIBLE, LISTED);
	
	public static final MIDConfigParameter METRIC_TRACER_RESOURCE=new MIDConfigParameter(
            "Log metrics with this resource. Default: none",
            METRIC_TRACER_RESOURCE_NAME,
            READ_WRITE, VISIBLE, LISTED);

	/**
	 * This field has no initializer on purpose. Static initializers run in textual order, so every
	 * constructor above has already run init() when this line is reached. Adding '= new HashMap()'
	 * here would replace the filled map with an empty one after all registrations. The raw Map
	 * holds name-to-parameter entries.
	 */
	private static Map fByName;
	/**
	 * The property name, set once in the constructor. It is the map key, the value of getName()
	 * and toString(), and what isDefined passes to GlideProperties.
	 */
	private String  fName; 
	private String  fLabel; 
	private boolean  fHidden; 
	private boolean  fReadOnly; 
	private boolean  fListed; 
	/**
	 * Null unless this object was built with an alias or named as one. For the one linked pair,
	 * each object's field points at the other.
	 */
	private MIDConfigParameter fAlias; 
	
	/**
	 * Delegates with a null alias, so init() registers the object and skips the back-link.
	 */
	private MIDConfigParameter(String label, String name, boolean readOnly, boolean hidden, boolean listed) {
		this(label,name,readOnly,hidden,listed,null); 
	} 
	
	/**
	 * init() runs last because it reads fName for the map key and fAlias for the back-link.
	 * Calling it before the assignments would register the object under a null key and link
	 * nothing.
	 */
	private MIDConfigParameter(String label, String name, boolean readOnly, boolean hidden, boolean listed, MIDConfigParameter alias) {
		fLabel = label; 
		fName = name;
		fHidden = hidden;
		fReadOnly = readOnly; 
		fAlias = alias; 
		fListed = listed; 
		init(); 
	} 
	
	/**
	 * The registry holds no values: this delegates to GlideProperties.isDefined with the property
	 * name, so the answer comes entirely from that library.
	 */
	public boolean isDefined() {
		return GlideProperties.isDefined(fName); 
	} 
	
	/**
	 * The lookup key is the property string, not the Java field name. For example,
	 * byName("mid.poll.time") returns MID_POLL_TIME, and byName("MID_POLL_TIME") returns null
	 * because no entry has that key.
	 */
	@GlideScriptable 
	static public MIDConfigParameter byName(String name) {
		// The cast is needed because fByName is a raw Map. HashMap.get returns null for any name
		// that was never registered.
		return (MIDConfigParameter)fByName.get(name);
	} 
	
	/**
	 * Returns a new ArrayList, so adding to or removing from it leaves the registry untouched.
	 * Element order follows HashMap iteration, not declaration order.
	 */
	static public ArrayList getAll() {
		return new ArrayList(fByName.values()); 
	} 
	
	public boolean isHidden() {
		return fHidden;
	} 
	
	public String getName() {
		return fName;
	} 

	/**
	 * Compares with String.equals, so the match is case-sensitive and a null argument returns
	 * false.
	 */
	public boolean isNamed(String name) {
		return fName.equals(name);
	} 
	
	@GlideScriptable 
	public boolean isReadOnly() {
		return fReadOnly;
	} 

	@GlideScriptable 
	public boolean isListed() {
		return fListed;
	} 

	/**
	 * Returns true for both members of the linked pair, because init() points each one at the
	 * other; there is no separate flag for which one is the original.
	 */
	public boolean isAlias() {
		return fAlias != null;
	} 

	public MIDConfigParameter getAlias() {
		return fAlias; 
	} 
	
	public String getLabel() {
		return fLabel; 
	} 
	
	/**
	 * String concatenation with a parameter prints its property name; for example, "" +
	 * MID_POLL_TIME gives "mid.poll.time".
	 */
	public String toString() { 
		return getName(); 
	} 
	
	// Registers this parameter by name and links a given alias back to it
	private void init() {
		// Lazy creation is required because this method first runs while fByName still holds its
		// default null, during initialization of the first constant.
		if (fByName == null) 
			fByName = new HashMap();

		// HashMap.put replaces any earlier entry with the same name, so if two parameters shared a
		// name, byName and getAll would see only the later one.
		fByName.put(fName, this); 
		// Most parameters stop here; only a six-argument construction reaches the back-link below.
		if (fAlias == null) 
			return; 
		
		// This overwrites whatever alias the target held before, so an object keeps only one link,
		// and the newest constructor that names it wins. For the one pair in this class, this
		// produces the mutual link that isAlias and getAlias report.
		fAlias.fAlias = this; 
	} 
	
} // MIDConfigParameter
