/*
 * Fixed vocabularies for outbound usage tracking and licensing usage reporting. Two key enums map
 * each constant through typeValue() to a lowercase field name. An artifact-type enum pairs each
 * type with the table its records live in. RequestType lists the kinds of outbound calls.
 */
package com.glide.outbound_tracking;

public class OutboundUsageAnalyticsConstants {

  public enum OutboundUsageKey {
    APP_SCOPE("app_scope"),
    DOMAIN("domain"),
    ORIGIN_TYPE("origin_type"),
    REQUEST_TYPE("request_type"),
    ORIGIN_ID("origin_id"),
    USE_MID("use_mid");

    private String fTypeValue;

    OutboundUsageKey(String typeValue) {
      fTypeValue = typeValue;
    }

    public String typeValue() {
      return fTypeValue;
    }
  }

  public enum IHLicensingUsageKey {
    CALLER_SCOPE("caller_scope"),
    CALLER_SCOPE_NAME("caller_scope_name"),
    ARTIFACT("artifact"),
    ARTIFACT_TYPE("artifact_type"),
    ARTIFACT_TABLE("artifact_table"),
    CALLING_SOURCE("calling_source"),
    ORIGINATING_SCOPE("originating_scope");

    private String fTypeValue;

    IHLicensingUsageKey(String typeValue) {
      fTypeValue = typeValue;
    }

    public String typeValue() {
      return fTypeValue;
    }
  }

  /**
   * FLOW and SUBFLOW both map to sys_hub_flow, so getTable() alone cannot tell them apart; only
   * typeValue() does.
   */
  public enum IHLicensingArtifactType {
    ACTION("action", "sys_hub_action_type_definition"),
    FLOW("flow", "sys_hub_flow"),
    SUBFLOW("subflow", "sys_hub_flow"),
    REMOTE_TABLE("remote_table", "sys_db_object");

    private String fTypeValue;
    private String fTableValue;

    IHLicensingArtifactType(String typeValue, String tableValue) {
      fTypeValue = typeValue;
      fTableValue = tableValue;
    }

    public String typeValue() {
      return fTypeValue;
    }

    public String getTable() {
      return fTableValue;
    }
  }

  private static final String SYS_HUB_ACTION_TYPE_DEFINITION = "sys_hub_action_type_definition";
  private static final String SYS_HUB_FLOW = "sys_hub_flow";
  private static final String SYS_DB_OBJECT = "sys_db_object";

  public static final String CUSTOM_PROTOCOL = "custom.procotol";

  /**
   * This enum carries no custom string, so its text form is the constant name itself; for example,
   * REST.toString() gives "REST".
   */
  public enum RequestType {
    HTTP,
    REST,
    SOAP,
    JDBC,
    POWERSHELL,
    SSH,
    LDAP,
    SYSLOG,
    FEATURE,
    SFTP,
    JAVA,
  }
}
