/*
 * Loads one payload, identified by the two ids, using shared scan variables, and reports a
 * LoaderResult.
 */
package com.draritra.templates.payload.loader;

import com.draritra.templates.payload.variable.IVariableCoordinator;

public interface IPayloadLoader {
    LoaderResult loadPayload(String payloadTrxId, String payLoadSysId, IVariableCoordinator variables);
}
