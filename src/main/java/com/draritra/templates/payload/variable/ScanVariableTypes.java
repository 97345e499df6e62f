/*
 * Defines the fixed set of scan variable types, each with a sys id and a sys name. Every sys id is
 * read once, when the class loads, from a GlideProperty that carries a built-in default. Since the
 * results are stored in static finals, later property changes are not seen by these types.
 */
package com.draritra.templates.payload.variable;

import com.glide.util.GlideProperty;

public class ScanVariableTypes {
    /**
     * These id fields sit above the public types because Java runs static initializers in textual
     * order: the types below read them, and moving the types above would build them with null ids.
     */
    private static final String SCOPE_NAME_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_scope_name_sys_id", "1b715e665bee101001fb0c370581c7c8").getValue();
    private static final String TABLE_NAME_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_table_name_sys_id", "70fc42ea5b2e101001fb0c370581c78e").getValue();
    private static final String USER_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_normal_sys_id", "e72dcae25b6e101001fb0c370581c7b9").getValue();
    private static final String REFERENCE_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_reference_sys_id", "242d82a65bea101001fb0c370581c7ea").getValue();
    private static final String UNIQUE_CONSTRAINT_SYS_ID = new GlideProperty("sys_app_scan_variable_type_unique_constraint_sys_id", "aaaab4175b03101001fb0c370581c7f4").getValue();
    private static final String EXTERNAL_COLUMN_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_external_column_sys_id", "499e78975b031010995daf623781c752").getValue();
    private static final String USER_ROLE_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_type_user_role_sys_id", "892d4dd30f0310108c9c5019c4767e4f").getValue();
    private static final String SCOPED_NAME_TYPE_SYS_ID = new GlideProperty("sys_app_scan_variable_scoped_name_sys_id", "cb2df31a5b24201083f30f216581c7d3").getValue();

    /**
     * Predefined types set only an id and a name, so their scope and template script are null and
     * their run-script flag is false.
     */
    public static final ScanVariableType SCOPE_NAME = new ScanVariableType.Builder()
            .withSysId(SCOPE_NAME_TYPE_SYS_ID)
            .withSysName("scope_name")
            .build();

    public static final ScanVariableType TABLE_NAME = new ScanVariableType.Builder()
            .withSysId(TABLE_NAME_TYPE_SYS_ID)
            .withSysName("table_name")
            .build();

    /**
     * This type's sys name is "sys_id", not "reference"; lookups by sys name must use that string.
     */
    public static final ScanVariableType REFERENCE = new ScanVariableType.Builder()
            .withSysId(REFERENCE_TYPE_SYS_ID)
            .withSysName("sys_id")
            .build();

    public static final ScanVariableType USER = new ScanVariableType.Builder()
            .withSysId(USER_TYPE_SYS_ID)
            .withSysName("user")
            .build();

    public static final ScanVariableType UNIQUE_CONSTRAINT = new ScanVariableType.Builder()
            .withSysId(UNIQUE_CONSTRAINT_SYS_ID)
            .withSysName("unique_constraint")
            .build();

    public static final ScanVariableType EXTERNAL_COLUMN = new ScanVariableType.Builder()
            .withSysId(EXTERNAL_COLUMN_TYPE_SYS_ID)
            .withSysName("external_column")
            .build();

    public static final ScanVariableType USER_ROLE = new ScanVariableType.Builder()
            .withSysId(USER_ROLE_TYPE_SYS_ID)
            .withSysName("user_role")
            .build();

    public static final ScanVariableType SCOPED_NAME = new ScanVariableType.Builder()
            .withSysId(SCOPED_NAME_TYPE_SYS_ID)
            .withSysName("scoped_name")
            .build();

}
