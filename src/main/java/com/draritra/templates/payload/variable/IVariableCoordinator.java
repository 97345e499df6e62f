/*
 * Tracks scan variables for a payload: get-or-create lookups by value, optional type and column,
 * lists by type, value lookup, payload hydration and named counters.
 */
package com.draritra.templates.payload.variable;

import java.util.List;

public interface IVariableCoordinator {
    ScanVariable getOrCreateVariable(String value);
    ScanVariable getOrCreateVariable(ScanVariableType type, String value);
    ScanVariable getOrCreateVariable(String columnName, ScanVariableType type, String value);
    List<ScanVariable> getVariablesByType(ScanVariableType type);
    String getValue(String s);

    String hydratePayload(String payload);

    int getNextCounter(String counterName);
}
