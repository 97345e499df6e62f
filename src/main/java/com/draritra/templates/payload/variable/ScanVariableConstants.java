/*
 * String key constants gathered in one class; it has no state or behavior of its own.
 */
package com.draritra.templates.payload.variable;

public class ScanVariableConstants {
    public static final String APPLICATION_NAME = "application_name";
    public static final String APP_SYS_ID = "app_sys_id";
    public static final String SCOPE_NAME = "scope_name";
    public static final String TEMPLATE_ID = "template_id";
}
