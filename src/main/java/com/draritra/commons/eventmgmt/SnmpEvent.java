/*
 * Event subclass that adds only constant key names for SNMP trap parameters.
 */
package com.draritra.commons.eventmgmt;

public class SnmpEvent extends Event {
  public static final String GENERIC_TRAP_VAR = "generic_trap";
  public static final String SPECIFIC_TRAP_VAR = "specific_trap";
  public static final String TIMESTAMP = "timestamp";
}
