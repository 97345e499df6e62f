/*
 * Looks up the SOAP_TableACLs for a table given by name.
 */
package com.glide.communications;

public interface ISOAPACLGetter {
    SOAP_TableACLs getTableACLs(String tableName);
}
