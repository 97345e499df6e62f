package com.glide.util;

/**
 * Add Debug Log Property to the list here with Feature name which
 * will automatically be used as prefix in log statement.
 *
 * Use the Property enum when the logger is created, e.g.
 *
 * DebugLogProperty.REST_OUTBOUND_DEBUG_PROPERTY
 *
 */

public enum DebugLogProperty {
    /**
     * The first argument is the log prefix and the second is the property key. DebugLogger looks
     * up the key through toString, so renaming a key changes which property enables debugging.
     */
    REST_OUTBOUND_DEBUG_PROPERTY("REST Msg Outbound", "glide.rest.outbound.debug"),
    SOAP_OUTBOUND_DEBUG_PROPERTY("SOAP Msg Outbound", "glide.soap.outbound.debug"),

    EXPORT_DEBUG_PROPERTY("Export API", "glide.export.debug"),
    EXPORT_SET_DEBUG_PROPERTY("EXPORT SET", "glide.export_set.debug"),
    REST_DEBUG_PROPERTY("REST API", "glide.rest.debug"),
    IMPORT_DEBUG_PROPERTY("Import API", "glide.import.debug"),
    /**
     * Shares its feature label with IMPORT_DEBUG_PROPERTY, so both write the same log prefix.
     */
    JDBC_STEP_DEBUG_PROPERTY("Import API", "glide.jdbc_step.debug"),
    XLSX_IMPORT_DEBUG_PROPERTY("XLSX Import", "glide.xlsx.import.debug"),
    EXCEL_EXPORT_DEBUG_PROPERTY("Excel Export", "glide.excel.export.debug"),
    LDAP_DEBUG_PROPERTY("LDAP API", "glide.ldap.debug"),
    REST_CORS_DEBUG_PROPERTY("REST CORS", "glide.rest.cors.debug"),
    REST_RATE_LIMIT_DEBUG_PROPERTY("REST Rate Limit", "glide.rest.rate_limit.debug"),
    API_STATS_DEBUG_PROPERTY("API Stats", "glide.api.stats.debug"),
    OUTBOUND_HTTP_LOG_DEBUG_PROPERTY("OUTBOUND HTTP LOG", "glide.outbound_http.debug"),
    GLIDE_GRAPHQL_DEBUG_PROPERTY("GraphQL API", "glide.graphql.debug"),
    OUTBOUND_USAGE_ANALYTICS_DEBUG_PROPERTY("OUTBOUND USAGE ANALYTICS", "glide.outbound_usage_analytics.debug"),
    OAUTH_DEBUG_PROPERTY("OAUTH", "com.draritra.platform.security.oauth.debug"),
    TRANSACTION_DEBUG_PROPERTY("Transaction LOG", "glide.transaction.debug"),
	XMLPARSER_DEBUG_PROPERTY("XMLPARSER", "glide.flow_designer.xmlparser.debug"),
	JSONPARSER_DEBUG_PROPERTY("JSONPARSER", "glide.flow_designer.jsonparser.debug"),
	APPSEE_DEBUG_PROPERTY("APPSEE Analytics Log", "glide.as.analytics.debug"),
	IH_REMOTE_PROCESS_SYNC_DEBUG_PROPERTY("Remote Process Sync", "glide.hub.process.sync.debug");

    private String value;
    private String feature;

    /**
     * Returns feature name to add in the logs for this feature
     */
    public String getFeature() {
        return feature;
    }

    DebugLogProperty(String feature, String value) {
        this.value = value;
        this.feature = feature;
    }

    /**
     * Returns the property key rather than the constant name. DebugLogger depends on this for
     * lookups.
     */
    @Override
    public String toString() {
        return value;
    }

}
