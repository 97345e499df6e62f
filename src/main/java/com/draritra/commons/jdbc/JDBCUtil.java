/*
 * Decides which java.sql.Types codes count as binary columns, taking them from a property when one
 * is set.
 */
package com.draritra.commons.jdbc;

import com.glide.util.GlideProperties;
import com.glide.util.StringUtil;
import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.Set;

public class JDBCUtil {
    
    static final String GLIDE_IMPORT_JDBC_BINARY_TYPES = "glide.import.jdbc.binary.types";
    private static final Set<String> DEFAULT_BINARY_TYPES = Sets.newHashSet(
        String.valueOf(Types.BINARY),
        String.valueOf(Types.VARBINARY),
        String.valueOf(Types.LONGVARBINARY),
        String.valueOf(Types.BLOB));

    /**
     * Elements are type codes as strings, e.g. "-2" for Types.BINARY. A nil property falls back to
     * the four defaults; otherwise only the property's values count.
     */
    public static Set<String> getBinaryTypes() {
        String types = GlideProperties.get(GLIDE_IMPORT_JDBC_BINARY_TYPES, null);
        if (StringUtil.nil(types))
            return DEFAULT_BINARY_TYPES;
        return Sets.newHashSet(StringUtil.split(types));
    }

}
