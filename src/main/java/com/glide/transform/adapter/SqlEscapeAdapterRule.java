/*
 * Escapes the current string value for SQL, using a dialect-specific token that SQLTokenFactory
 * returns for the "database" configuration entry. A "type" entry of "ID" selects identifier
 * escaping; any other value, or no entry, selects value escaping. Every failure, including an
 * unknown database name, is logged and rethrown as an AdapterRuleException that names the escape
 * kind.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.transform.sql.ISQLToken;
import com.glide.transform.sql.SQLTokenFactory;
import com.glide.util.Log;

import java.util.Map;

@AdapterRuleId(id = "0f75276db7773300cbfe8c78ee11a9cc")
public class SqlEscapeAdapterRule extends AdapterRule implements IFlowAdapterRule {
    private static final String DATABASE = "database";
    private static final String ESCAPE_TYPE = "type";
    private static final String SQL_ID = "ID";
    private String fDatabaseType;
    private String fEscapeType;

    public SqlEscapeAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
        // Both entries are cast to String, so a configuration value of another type throws
        // ClassCastException at construction.
        fDatabaseType = (String) configParameter.get(DATABASE);
        fEscapeType = (String) configParameter.get(ESCAPE_TYPE);
    }

    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.ESCAPESQL;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        return null;
    }

    private static ISQLToken getDBToken(String dbType) {
        // valueOf throws for a null or unrecognised name; since the lookup runs inside evaluate0's
        // try block, that becomes an AdapterRuleException.
        return SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.valueOf(dbType));
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
        try {
            // Comparing as SQL_ID.equals(...) keeps a null escape type on the value-escaping
            // branch instead of throwing.
            String escapedText = SQL_ID.equals(fEscapeType) ? getDBToken(fDatabaseType).escapeIdentifier(result.getStringValue())
                    : getDBToken(fDatabaseType).escapeValue(result.getStringValue());

            // Logs the text before and after escaping at debug level.
            Log.debug(String.format("SQL token \"%s\" is escaped to \"%s\"", result.getStringValue(), escapedText));
            result.setValue(escapedText);
        } catch (Exception ex) {
            Log.error(String.format("Error while escaping \"%s\" as SQL %s", result.getStringValue(),
                    SQL_ID.equals(fEscapeType) ? "Identifier" : "Value"), ex);
            throw new AdapterRuleException(String.format("Error while escaping value as SQL %s: ",
                    SQL_ID.equals(fEscapeType) ? "Identifier" : "Value"), ex);
        }
        return result;
    }

}
